package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Service responsible for sending Minecraft chat messages ("interactions") to the Discord API.
 */
public class InteractionBatchService {

    /** Request bodies smaller than this are sent uncompressed. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public InteractionBatchService(PlatformAdapter platform, Gson gson,
                                   HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    /**
     * Sends a batch of interactions to the Discord API.
     *
     * @param interactions the interactions to send
     * @param batchId      unique id for this batch
     * @return the outcome of the send attempt
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // Nothing to send counts as delivered, so the caller drops the empty batch instead of
        // retrying it.
        if (interactions == null || interactions.isEmpty()) {
            return SendOutcome.DELIVERED;
        }

        // Checked first: the poll's 401 for the placeholder token sets the flag below before the
        // first batch goes out, and would otherwise hide this more telling log.
        if (!isApiTokenValid()) {
            return SendOutcome.DISCARD;
        }

        // After one 401, every later batch is discarded without a request until the flag is
        // cleared.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return SendOutcome.DISCARD;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGES).toURL();
            connection = connections.createPostConnection(url);
            // One id for the whole batch, so each retry of the same batch carries the same id.
            connection.setRequestProperty(TransportHeaders.BATCH_ID, batchId);

            boolean compressed = sendInteractionData(connection, interactions);
            return handleResponse(connection, interactions.size(), compressed);

        } catch (Exception e) {
            platform.logSevere("Error while sending interactions to Discord: " + e.getMessage());
            // Any exception, including network and serialization failures, keeps the batch for
            // another try.
            return SendOutcome.RETRY_LATER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks if the API token is properly configured.
     * 
     * @return true if the API token is configured, false otherwise
     */
    private boolean isApiTokenValid() {
        String apiToken = platform.getApiToken();
        // The placeholder token counts as not configured, just like a null or blank one.
        if (apiToken == null || apiToken.trim().isEmpty() || "YOUR_API_TOKEN".equals(apiToken)) {
            platform.logSevere("Cannot send interactions to Discord: API token is not configured. Please set a valid API token in the configuration file.");
            return false;
        }
        return true;
    }

    /**
     * Writes the interactions as a JSON request body, gzip-compressed when the
     * body is large enough and the backend accepts compressed requests.
     *
     * @return true if the body was sent compressed
     */
    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions) throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);

        // Example: a 900-byte body goes out plain even when the backend allows gzip; a 1024-byte
        // one is compressed.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES
                && ApiCapabilities.allowsCompressedRequests();

        // Chunked while compressing, because the gzip size is unknown upfront.
        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Must be set before the output stream is opened; a fixed length would not match the
            // gzip size.
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setFixedLengthStreamingMode(body.length);
        }

        // Log request details if in development mode
        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: " + ApiEndpoints.MESSAGES);
            platform.logInfo("Batch size: " + interactions.size() + " interactions"
                    + (compress ? " (gzip)" : ""));
            platform.logInfo("JSON payload: " + jsonPayload);
        }

        // Send data
        try (var out = connection.getOutputStream()) {
            if (compress) {
                var gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // finish writes the gzip trailer before the outer stream closes; without it the
                // body would be truncated.
                gzip.finish();
            } else {
                out.write(body, 0, body.length);
            }
        }

        return compress;
    }

    /**
     * Handles the response from the server.
     */
    private SendOutcome handleResponse(HttpURLConnection connection, int batchSize, boolean compressed) throws Exception {
        int responseCode = connection.getResponseCode();
        // Reads the protocol header on every response, failures included, so later batches learn
        // the version.
        ApiCapabilities.observe(connection);

        if (responseCode >= 200 && responseCode < 300) {
            // The body is read even though it is not used, so the connection can be reused.
            responseReader.read(connection); // drain the body for keep-alive
            if (platform.getDevMode()) {
                platform.logInfo("Successfully sent " + batchSize + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        String body = responseReader.drainError(connection);

        // Checked before the generic 4xx handling so a refused compressed body is retried plain
        // instead of dropped.
        if (compressed && (responseCode == 400 || responseCode == 415)) {
            // The backend does not accept compressed bodies despite its
            // announced version: stop compressing for good, keep the lines.
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: Komprimierte Anfragen kommen nicht durch (HTTP "
                    + responseCode + "). Es wird ab jetzt unkomprimiert gesendet.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
            return SendOutcome.DISCARD;
        }

        if (responseCode == 403) {
            // Forbidden - not enough permissions
            platform.logSevere("Error while sending interactions to Discord: Access forbidden (403 Forbidden)");
            return SendOutcome.DISCARD;
        }

        // Must be checked before the 4xx fallback at the end, which would discard the batch.
        if (responseCode == 429) {
            platform.logSevere("Error while sending interactions to Discord: rate limited (429). Retrying later.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode >= 500) {
            platform.logSevere("Error while sending interactions to Discord: HTTP " + responseCode + ". Retrying later.");
            return SendOutcome.RETRY_LATER;
        }

        // Any other status, such as an unhandled 4xx, drops the batch.
        platform.logSevere("Error while sending interactions to Discord: HTTP " + responseCode + " " + body);
        return SendOutcome.DISCARD;
    }
}
