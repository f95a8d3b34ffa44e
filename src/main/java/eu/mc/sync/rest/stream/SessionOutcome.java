package eu.mc.sync.rest.stream;

/**
 * What opening a stream session came to, by the response status.
 */
public enum SessionOutcome {
    CONNECTED,
    UNAUTHORIZED,
    UNSUPPORTED,
    /** Anything else, such as a server error: worth another try later. */
    RETRY;

    public static SessionOutcome of(int status) {
        if (status >= 200 && status < 300) {
            return CONNECTED;
        }
        // 403 is treated like 401, so a refused token is UNAUTHORIZED either way.
        if (status == 401 || status == 403) {
            return UNAUTHORIZED;
        }
        // These statuses mean the endpoint or the method is not there.
        if (status == 404 || status == 405 || status == 501) {
            return UNSUPPORTED;
        }
        return RETRY;
    }
}
