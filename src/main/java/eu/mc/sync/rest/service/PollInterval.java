package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * The poll interval a response asks for in X-MCSync-Poll-After.
 */
public final class PollInterval {

    private PollInterval() {
    }

    /** @return the announced seconds, or the default when missing or not a positive number */
    public static int fromResponse(HttpURLConnection connection) {
        String header = connection.getHeaderField(TransportHeaders.POLL_AFTER);
        if (header != null) {
            try {
                int seconds = Integer.parseInt(header.trim());
                // Zero and negative values fall back to the default. For example, "0" or "-5" give
                // the default, while " 30 " gives 30 after trim.
                if (seconds > 0) {
                    return seconds;
                }
            } catch (NumberFormatException ignored) {
                // Falls through to the default.
            }
        }
        return MessageService.DEFAULT_POLL_SECONDS;
    }
}
