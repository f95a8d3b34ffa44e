/*
 * Builds the backend endpoint URLs once, when the class loads, by appending fixed paths to the
 * mcsync.api.url system property or a default base.
 */
package eu.mc.sync.rest.service;

/**
 * The fixed endpoints of the backend.
 */
public final class ApiEndpoints {
    public static final String BASE_URL = System.getProperty("mcsync.api.url", "https://api.chatbridge.example/v1");
    public static final String MESSAGE = BASE_URL + "/message";
    public static final String MESSAGES = BASE_URL + "/messages";
    public static final String STREAM = BASE_URL + "/stream";

    private ApiEndpoints() {
    }
}
