// Stand-in for the chat backend that MC-Sync talks to (POST /v1/messages, GET /v1/message,
// GET /v1/stream): a small working replacement on 127.0.0.1, not the real service. What goes on
// to Discord is printed; each line typed on its console is a message from Discord.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class ChatBackend {
    static final int HEARTBEAT_SECONDS = 15;
    static final int POLL_AFTER_SECONDS = 5;

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private final String token;
    private final PrintStream out;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> batchIds = ConcurrentHashMap.newKeySet();
    // Guarded by this: the messages from Discord, and the newest seq handed out by poll or stream.
    private final List<JsonObject> messages = new ArrayList<>();
    // Seqs go on growing across restarts, as a stored backend's would.
    private long nextSeq = System.currentTimeMillis();
    private long handedOut = nextSeq - 1;

    public ChatBackend(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/messages", exchange -> serve(exchange, "POST", this::receive));
        server.createContext("/v1/message", exchange -> serve(exchange, "GET", this::poll));
        server.createContext("/v1/stream", exchange -> serve(exchange, "GET", this::stream));
        server.setExecutor(executor);
        server.start();
    }

    /** java -cp bukkit-standin.jar standin.ChatBackend PORT TOKEN */
    public static void main(String[] args) throws IOException {
        ChatBackend backend = new ChatBackend(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("Chat backend stand-in on http://127.0.0.1:" + args[0]
                + "/v1 - each line typed here is a message from Discord.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            backend.say(line);
        }
    }

    /** A message written on Discord. */
    public synchronized void say(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("seq", nextSeq++);
        message.addProperty("message", text);
        message.addProperty("created", LocalDateTime.now().toString());
        messages.add(message);
        notifyAll();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange, String method, Handler handler) {
        try {
            exchange.getResponseHeaders().set("X-MCSync-Protocol", "2");
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"invalid token\"}");
            } else if (!exchange.getRequestMethod().equals(method)) {
                reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else {
                handler.handle(exchange);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private void receive(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        JsonArray batch;
        try {
            batch = JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            reply(exchange, 400, "{\"error\":\"not a JSON array\"}");
            return;
        }
        // A batch sent again under the same id was taken already.
        String batchId = exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id");
        if (batchId == null || batchIds.add(batchId)) {
            for (JsonElement element : batch) {
                JsonObject interaction = element.getAsJsonObject();
                out.println("[discord] " + text(interaction, "type") + " " + text(interaction, "player")
                        + ": " + text(interaction, "message"));
            }
        }
        reply(exchange, 200, "{}");
    }

    private void poll(HttpExchange exchange) throws IOException {
        JsonArray fresh = new JsonArray();
        synchronized (this) {
            for (JsonObject message : after(handedOut)) {
                JsonObject plain = new JsonObject();
                plain.add("message", message.get("message"));
                plain.add("created", message.get("created"));
                fresh.add(plain);
                handedOut = message.get("seq").getAsLong();
            }
        }
        exchange.getResponseHeaders().set("X-MCSync-Poll-After", String.valueOf(POLL_AFTER_SECONDS));
        reply(exchange, 200, fresh.toString());
    }

    private void stream(HttpExchange exchange) throws IOException {
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        long cursor;
        synchronized (this) {
            cursor = lastEventId != null ? Long.parseLong(lastEventId.trim()) : handedOut;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        frame(body, "{\"type\":\"hello\",\"protocol\":2,\"heartbeatSeconds\":" + HEARTBEAT_SECONDS + "}");
        while (true) {
            List<JsonObject> next;
            synchronized (this) {
                next = after(cursor);
                if (next.isEmpty()) {
                    try {
                        wait(HEARTBEAT_SECONDS * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    next = after(cursor);
                }
                for (JsonObject message : next) {
                    cursor = message.get("seq").getAsLong();
                    handedOut = Math.max(handedOut, cursor);
                }
            }
            if (next.isEmpty()) {
                frame(body, "{\"type\":\"heartbeat\"}");
            }
            for (JsonObject message : next) {
                frame(body, message.toString());
            }
        }
    }

    private List<JsonObject> after(long seq) {
        List<JsonObject> newer = new ArrayList<>();
        for (JsonObject message : messages) {
            if (message.get("seq").getAsLong() > seq) {
                newer.add(message);
            }
        }
        return newer;
    }

    private static void frame(OutputStream body, String json) throws IOException {
        body.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        body.flush();
    }

    private static String text(JsonObject object, String field) {
        JsonElement element = object.get(field);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
