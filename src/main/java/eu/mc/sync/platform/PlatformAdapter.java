package eu.mc.sync.platform;

/**
 * Platform adapter interface for platform-specific functionality.
 * This interface abstracts platform-specific operations so that the logic module
 * can be used across different platforms.
 */
public interface PlatformAdapter {
    /**
     * Logs an informational message using the appropriate platform logger.
     * 
     * @param message the message to log
     */
    void logInfo(String message);
    
    /**
     * Logs an error message using the appropriate platform logger.
     * 
     * @param message the message to log
     */
    void logSevere(String message);
    
    /**
     * Broadcasts a message to all players on the platform.
     * 
     * @param message the message to broadcast
     */
    void broadcast(String message);
    
    /**
     * Gets the API token from the platform-specific configuration.
     * 
     * @return the API token, or null if not configured
     */
    String getApiToken();
    
    /**
     * Gets the development mode status from the platform-specific configuration.
     * In development mode, additional debug logging is enabled.
     * 
     * @return true if development mode is enabled, false otherwise
     */
    boolean getDevMode();

    /**
     * Requested transport. Defaults to "auto".
     *
     * @return the requested transport mode
     */
    default String getTransportMode() {
        // Any value other than the default is read by code outside this interface; adapters that
        // do not override this method always request "auto".
        return "auto";
    }

    /**
     * What to do when a newer release is noticed. Defaults to "notify".
     *
     * @return the requested update mode
     */
    default String getUpdateMode() {
        // Adapters that do not override this method always answer "notify", so a newer release is
        // only reported.
        return "notify";
    }
}
