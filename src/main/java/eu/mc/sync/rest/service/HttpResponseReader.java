package eu.mc.sync.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads response bodies as UTF-8 text.
 */
public class HttpResponseReader {

    public String read(HttpURLConnection connection) throws IOException {
        // For error statuses getInputStream throws IOException; drainError reads those bodies.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The error body, or "" when there is none or it cannot be read; never throws. */
    public String drainError(HttpURLConnection connection) {
        try (InputStream in = connection.getErrorStream()) {
            // getErrorStream returns null when the request did not fail or sent no body.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
