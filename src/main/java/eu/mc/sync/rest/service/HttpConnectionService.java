/*
 * Builds HttpURLConnection objects for the backend's three kinds of request: a JSON GET, a JSON
 * POST and the event stream. Each one first goes through open, which sets the method, the bearer
 * token from the platform, the user agent and both timeouts. The public methods then add their own
 * Accept and body headers. The connection is returned before it connects, so callers still write
 * any body and read the response themselves.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the backend, each with the token and the user agent.
 */
public class HttpConnectionService {

    /**
     * Both timeouts are in milliseconds and must stay positive, because HttpURLConnection treats
     * zero as waiting forever.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public HttpURLConnection createGetConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** For a JSON request body. */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Without doOutput, getOutputStream would refuse to hand out a stream for writing the JSON
        // body.
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * For the event stream; its read timeout follows the announced heartbeat.
     *
     * @param lastEventId where to resume, or null for a fresh start
     */
    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        // The header is only sent once the cursor has seen an event, so a first session asks for
        // no resume point.
        if (lastEventId != null) {
            connection.setRequestProperty(TransportHeaders.LAST_EVENT_ID, lastEventId);
        }
        // This replaces the read timeout that open set, so it has to come after open, or the
        // stream would fall back to the shorter limit.
        connection.setReadTimeout(ApiCapabilities.streamReadTimeoutMillis());
        return connection;
    }

    private HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // The token is read from the platform each time a connection is opened, not once when this
        // service is built.
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }
}
