/*
 * Holds one server-sent-event connection. open() asks HttpConnectionService for a stream
 * connection that resumes at the cursor's last event id, then maps the HTTP status to a
 * SessionOutcome. readUntilClosed then feeds the body line by line through SseParser and passes
 * each complete payload to handle. handle moves the shared StreamCursor and routes hello events to
 * ApiCapabilities and message events to the dispatcher. Call open() before reading; close() may
 * come from another thread at any time.
 */
package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Eine Verbindung zum Ereignisstrom, von ihrem Aufbau bis zu ihrem Ende.
 */
public final class StreamSession {

    private static final String ENDPOINT = ApiEndpoints.STREAM;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final StreamCursor cursor;

    /** Die offene Verbindung, gebraucht damit {@link #close()} sie von aussen abbrechen kann. */
    private volatile HttpURLConnection connection;

    public StreamSession(
            PlatformAdapter platform,
            Gson gson,
            HttpConnectionService connections,
            HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher,
            StreamCursor cursor) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.cursor = cursor;
    }

    /**
     * Oeffnet die Verbindung und sagt, was dabei herauskam.
     */
    public SessionOutcome open() throws IOException {
        // The connection is stored before the status is read, so close() can reach it while
        // getResponseCode() is still waiting; the cursor's id lets the server resume after the
        // last event seen.
        connection = connections.createStreamConnection(url(), cursor.lastEventId());
        int responseCode = connection.getResponseCode();
        SessionOutcome outcome = SessionOutcome.of(responseCode);
        if (outcome != SessionOutcome.CONNECTED) {
            logRejection(responseCode, outcome);
        }
        return outcome;
    }

    /**
     * Liest den Strom, bis er endet oder {@code keepReading} nicht mehr zustimmt.
     */
    public void readUntilClosed(BooleanSupplier keepReading) throws IOException {
        // Needs the connection stored by open(); after close() the field is null. The body is
        // decoded as UTF-8 whatever the headers say.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8));
        try {
            SseParser parser = new SseParser();
            String line;
            // keepReading is asked only between lines, never while readLine() blocks, so a stop
            // request takes effect on the next line or when close() cuts the connection.
            while (keepReading.getAsBoolean() && (line = reader.readLine()) != null) {
                // feed returns null for lines that complete no payload yet; only non-null results
                // are handled.
                String payload = parser.feed(line);
                if (payload != null) {
                    handle(payload);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Bricht die Verbindung von aussen ab.
     *
     * <p>Darf mehrfach aufgerufen werden.</p>
     */
    public void close() {
        // Taking the field into a local and clearing it first makes a repeated call find null and
        // skip disconnect.
        HttpURLConnection open = connection;
        connection = null;
        if (open != null) {
            open.disconnect();
        }
    }

    // --- Intern ----------------------------------------------------------------

    private void handle(String payload) {
        StreamEventTO event;
        try {
            // A malformed payload is logged and skipped, so one bad event does not end the read
            // loop.
            event = gson.fromJson(payload, StreamEventTO.class);
        } catch (JsonParseException e) {
            // Unlesbare Ereignisse werden gemeldet und uebersprungen.
            platform.logSevere("Unlesbares Ereignis aus dem Strom: " + e.getMessage());
            return;
        }
        // Gson yields null for an empty or blank payload; such input is dropped without touching
        // the cursor.
        if (event == null) {
            return;
        }

        // Die Position wird vor dem Auswerten des Ereignisses gemerkt.
        cursor.remember(event.getSeq());

        // The seq was stored above, so hello and unknown event types move the cursor just as
        // messages do.
        if (event.isHello()) {
            ApiCapabilities.observeHeartbeat(event.getHeartbeatSeconds());
            logIfDevMode("Ereignisstrom begruesst, Protokoll " + event.getProtocol());
            return;
        }
        if (event.isMessage()) {
            dispatcher.dispatch(event.toDiscordMessage());
        }
    }

    private void logRejection(int responseCode, SessionOutcome outcome) {
        // Der Fehlerkoerper wird in jedem Fall ausgelesen.
        String body = responseReader.drainError(connection);
        if (outcome == SessionOutcome.UNAUTHORIZED) {
            // Ohne gueltiges Token immer melden.
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else if (outcome == SessionOutcome.UNSUPPORTED) {
            // Der Server bietet keinen Strom an; das nur im Entwicklermodus melden.
            logIfDevMode("Ereignisstrom steht hier nicht zur Verfuegung (HTTP " + responseCode
                    + "). Nachrichten werden wie bisher abgefragt.");
        } else {
            // Every other rejected status is only visible in dev mode, with the drained error body
            // appended.
            logIfDevMode("Ereignisstrom abgelehnt: HTTP " + responseCode + " " + body);
        }
    }

    private URL url() throws IOException {
        try {
            // Any conversion failure is rethrown as IOException, so open() has one checked failure
            // type.
            return new URI(ENDPOINT).toURL();
        } catch (Exception e) {
            throw new IOException("Ungueltige Stromadresse: " + ENDPOINT, e);
        }
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
