package eu.mc.sync.rest.service;

/**
 * One flag for the whole process: after a 401 anywhere, polling, sending and the stream stop
 * until the server is restarted with a valid token.
 */
public final class ApiErrorState {
    /**
     * The field is volatile so a flag set on one thread is seen on every other. Nothing resets it.
     */
    private static volatile boolean authenticationFailed;

    private ApiErrorState() {
    }

    public static boolean hasAuthenticationFailed() {
        return authenticationFailed;
    }

    public static void markAuthenticationFailed() {
        authenticationFailed = true;
    }
}
