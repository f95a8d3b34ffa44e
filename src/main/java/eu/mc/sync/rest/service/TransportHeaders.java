package eu.mc.sync.rest.service;

/**
 * Header names of the transport protocol.
 *
 * X-MCSync-Protocol   - protocol version of the responder, forward-compatible
 * X-MCSync-Poll-After - seconds until the next fetch/poll, set by the backend
 * X-MCSync-Batch-Id   - identifier of a send group, set on requests
 * Last-Event-ID       - resume cursor for the stream after a reconnect (wire name mandated by the SSE spec)
 */
public final class TransportHeaders {
    /**
     * An older backend may omit this header; then the protocol version stays at what was seen
     * before.
     */
    public static final String PROTOCOL = "X-MCSync-Protocol";
    public static final String POLL_AFTER = "X-MCSync-Poll-After";
    public static final String BATCH_ID = "X-MCSync-Batch-Id";
    /**
     * The capitalisation follows the SSE spec and is kept as it is.
     */
    public static final String LAST_EVENT_ID = "Last-Event-ID";

    private TransportHeaders() {
    }
}
