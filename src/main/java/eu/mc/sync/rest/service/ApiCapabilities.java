package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * Protocol negotiation against a possibly older backend. Versions are
 * forward-compatible: a newer plugin against an older backend simply never
 * sees the capabilities of that version.
 */
public final class ApiCapabilities {

    /** Protocol version that allows gzip-compressed request bodies. */
    static final int PROTOCOL_WITH_COMPRESSION = 2;
    /** Assumed keepalive interval until the server announces one. */
    static final int DEFAULT_HEARTBEAT_SECONDS = 25;

    /** Keepalives the backend may miss before a stream counts as dead. */
    static final int MISSED_HEARTBEATS_TOLERATED = 2;
    /** Seconds on top of the expected keepalive gap for timing jitter. */
    static final int SLACK_SECONDS = 20;
    /** Floor for the stream read timeout at any announced keepalive interval. */
    static final int MIN_STREAM_READ_TIMEOUT_MS = 30_000;
    /** Ceiling for the stream read timeout with large keepalive intervals. */
    static final int MAX_STREAM_READ_TIMEOUT_MS = 300_000;

    private static volatile int protocolVersion;
    private static volatile boolean compressedRequestsRejected = false;
    private static volatile int heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;

    private ApiCapabilities() {
    }

    /** Records the newest protocol version any response carried. */
    public static void observe(HttpURLConnection connection) {
        var header = connection.getHeaderField(TransportHeaders.PROTOCOL);
        if (header == null) {
            return;
        }
        try {
            var seen = Integer.parseInt(header.trim());
            // Only ever raises the version, so one response without the newer header cannot
            // downgrade what a later one announced.
            if (seen > protocolVersion) {
                protocolVersion = seen;
            }
        } catch (NumberFormatException ignored) {
            // A malformed header changes nothing.
        }
    }

    /** True once the backend speaks a protocol that accepts compressed bodies. */
    public static boolean allowsCompressedRequests() {
        // A refusal overrides any announced version until reset is called.
        return !compressedRequestsRejected && protocolVersion >= PROTOCOL_WITH_COMPRESSION;
    }

    /** Stops compressing for the rest of this process once a backend refused it. */
    public static void disableCompressedRequests() {
        compressedRequestsRejected = true;
    }

    /** Records the keepalive interval announced by the stream. */
    public static void observeHeartbeat(Integer seconds) {
        // Null, zero and negative values are ignored and keep the previous interval.
        if (seconds != null && seconds > 0) {
            heartbeatSeconds = seconds;
        }
    }

    /**
     * The stream read timeout derived from the announced keepalive interval:
     * the backend may miss two heartbeats plus some slack, and only a longer
     * gap means the connection is dead. Clamped between 30 s and 5 min.
     */
    public static int streamReadTimeoutMillis() {
        // Example: an announced 25 s gives (25 * 2 + 20) * 1000 = 70000 ms; the long math keeps
        // huge announced intervals from overflowing before the clamp.
        var fromHeartbeat = ((long) heartbeatSeconds * MISSED_HEARTBEATS_TOLERATED + SLACK_SECONDS) * 1000L;
        // Any interval below 5 s lands on the 30 s floor; any above 140 s lands on the 5 min
        // ceiling.
        return (int) Math.max(MIN_STREAM_READ_TIMEOUT_MS, Math.min(MAX_STREAM_READ_TIMEOUT_MS, fromHeartbeat));
    }

    public static int getProtocolVersion() {
        return protocolVersion;
    }

    /** Resets every observation. */
    public static void reset() {
        // Zero means no version seen yet, which is below every version that enables compression.
        protocolVersion = 0;
        compressedRequestsRejected = false;
        heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;
    }
}
