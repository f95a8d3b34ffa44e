package eu.mc.sync.rest.stream;

/**
 * The seq of the newest event received, kept across sessions so a reconnect resumes after it.
 */
public final class StreamCursor {
    /**
     * A Long so that null can mean no event yet. volatile so a later session reads the newest
     * value.
     */
    private volatile Long lastSeq;

    /** A null seq, as a heartbeat carries, changes nothing. */
    public void remember(Long seq) {
        if (seq != null) {
            lastSeq = seq;
        }
    }

    /** @return the seq as text for Last-Event-ID, or null before the first event */
    public String lastEventId() {
        Long seq = lastSeq;
        return seq == null ? null : seq.toString();
    }
}
