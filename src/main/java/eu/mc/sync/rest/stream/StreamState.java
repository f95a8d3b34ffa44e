package eu.mc.sync.rest.stream;

/**
 * Where the event stream stands.
 */
public enum StreamState {
    DISABLED,
    CONNECTING,
    CONNECTED,
    /** The backend offers no stream; it is not asked again. */
    UNSUPPORTED,
    /** The backend refused the token; it is not asked again. */
    UNAUTHORIZED
}
