package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Service responsible for fetching Discord messages and broadcasting them to the server.
 */
public class MessageService {

    /** Poll interval assumed while the server has not announced one. */
    public static final int DEFAULT_POLL_SECONDS = 5;

    /**
     * Oldest `created` first: equal timestamps keep the order in which the
     * backend delivered them.
     */
    private static final Comparator<DiscordMessageTO> OLDEST_FIRST = new Comparator<>() {
        @Override
        public int compare(DiscordMessageTO first, DiscordMessageTO second) {
            // Messages with no timestamp come after all others, in the order the backend put
            // them, as List.sort is stable.
            if (first.getCreated() == null || second.getCreated() == null) {
                return Boolean.compare(first.getCreated() == null, second.getCreated() == null);
            }
            return first.getCreated().compareTo(second.getCreated());
        }
    };

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
    }

    /**
     * Fetches Discord messages and broadcasts them to the server in the
     * order they were posted on Discord.
     *
     * @return the poll interval the backend asked for, in seconds
     */
    public int broadcastMessagesFromDiscord() {
        Fetch fetch = fetchDiscordMessages();
        // Sorts in place; parseMessages always returns a mutable list, so this does not fail on an
        // empty result.
        Collections.sort(fetch.messages, OLDEST_FIRST);
        for (DiscordMessageTO message : fetch.messages) {
            dispatcher.dispatch(message);
        }
        // On errors this is still the backend's announced interval, or the default when no
        // response was received.
        return fetch.pollAfterSeconds;
    }

    /**
     * Fetches Discord messages from the server.
     *
     * @return all received messages, plus the poll interval the response announced
     */
    private Fetch fetchDiscordMessages() {
        // After a 401 no request is made and the default interval is returned.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Fetch.nothing();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGE).toURL();
            connection = connections.createGetConnection(url);

            logRequestIfDevMode(url);

            return processMessageResponse(connection);
        } catch (Exception e) {
            platform.logSevere("Error while fetching messages: " + e.getMessage());
            return Fetch.nothing();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Processes the response from the server when fetching messages.
     */
    private Fetch processMessageResponse(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        // Read before the status check, so failing responses can still slow the poll rate down.
        int pollAfter = PollInterval.fromResponse(connection);

        if (responseCode >= 200 && responseCode < 300) {
            return new Fetch(parseMessages(connection), pollAfter);
        }

        String body = responseReader.drainError(connection);

        // Log authentication errors
        if (responseCode == 401) {
            // Marks the shared flag, which also stops the sending of interactions.
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Error while fetching messages: " + responseCode + " " + body);
        }
        
        return new Fetch(new ArrayList<>(), pollAfter);
    }

    /**
     * Parses the messages from the response body.
     */
    private List<DiscordMessageTO> parseMessages(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        Type listType = new TypeToken<List<DiscordMessageTO>>(){}.getType();
        List<DiscordMessageTO> messages = gson.fromJson(body, listType);
        // A body of "null" or an empty one parses to null, which is turned into an empty list.
        return messages != null ? messages : new ArrayList<>();
    }

    /**
     * Logs the request URL if development mode is enabled.
     */
    private void logRequestIfDevMode(URL url) {
        if (platform.getDevMode()) {
            platform.logInfo("Sending GET request to: " + url.toString());
        }
    }

    /** Result of one fetch: the received messages plus the announced poll interval. */
    private static final class Fetch {
        private final List<DiscordMessageTO> messages;
        private final int pollAfterSeconds;

        private Fetch(List<DiscordMessageTO> messages, int pollAfterSeconds) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
        }

        private static Fetch nothing() {
            return new Fetch(new ArrayList<>(), DEFAULT_POLL_SECONDS);
        }
    }
}
