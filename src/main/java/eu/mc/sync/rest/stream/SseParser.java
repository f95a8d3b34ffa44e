package eu.mc.sync.rest.stream;

/**
 * Assembles server-sent events line by line; only their data is kept.
 */
final class SseParser {
    private final StringBuilder data = new StringBuilder();
    private boolean hasData;

    /**
     * @return the event's data lines joined with newlines at the blank line that ends it,
     *         else null
     */
    String feed(String line) {
        // A blank line with no data before it, for example after only comments, yields no event.
        if (line.isEmpty()) {
            if (!hasData) {
                return null;
            }
            String payload = data.toString();
            data.setLength(0);
            hasData = false;
            return payload;
        }
        if (line.startsWith("data:")) {
            // "data:" is 5 characters long. The lines "data: a" and "data:b" give "a\nb".
            String value = line.substring(5);
            if (hasData) {
                data.append('\n');
            }
            // One space after the colon belongs to the field syntax, not to the data.
            data.append(value.startsWith(" ") ? value.substring(1) : value);
            hasData = true;
        }
        // Comments (":") and other fields (event, id, retry) are skipped.
        return null;
    }
}
