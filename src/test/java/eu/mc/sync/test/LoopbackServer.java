/*
 * Provides an HTTP server on the loopback address for tests. Each request, on any path, is stored
 * as a Request with its method, URI, headers and fully read body, then answered from a queue of
 * scripted replies. When the queue is empty the most recent reply is repeated; before anything is
 * queued that is 200 with "[]". Tests read requests directly from the public list and close the
 * server through try-with-resources.
 */
package eu.mc.sync.test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * A loopback HTTP server for tests: records each request and answers it with the next queued
 * reply, or again with the last one once the queue is empty.
 */
public final class LoopbackServer implements AutoCloseable {

    /**
     * header returns only the first value of a name; text unzips a gzipped body and decodes the
     * result as UTF-8.
     */
    public record Request(String method, String path, Headers headers, byte[] body) {
        public String header(String name) {
            return headers.getFirst(name);
        }

        public boolean gzipped() {
            // The match is exact, so any other spelling of the encoding counts as not gzipped.
            return "gzip".equals(header("Content-Encoding"));
        }

        public String text() throws IOException {
            byte[] plain = gzipped() ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body;
            return new String(plain, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String body, String[] headers) {
    }

    /**
     * Copy-on-write because handler threads add to it while the test thread reads and clears it.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because handler threads replace it while others read it.
     */
    private volatile Reply last = new Reply(200, "[]", new String[0]);
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        // A cached pool lets several exchanges run at once instead of one after another on the
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues a reply; headers come as name, value pairs. */
    public LoopbackServer reply(int status, String body, String... headers) {
        replies.add(new Reply(status, body, headers));
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
        Reply next = replies.poll();
        // A reply taken from the queue becomes the repeated one, so after reply(503).reply(200)
        // the third and every later request also get 200.
        Reply reply = next != null ? (last = next) : last;
        // Headers are read as name and value pairs; a trailing name without a value is ignored,
        // and set replaces any earlier header with that name.
        for (int i = 0; i + 1 < reply.headers().length; i += 2) {
            exchange.getResponseHeaders().set(reply.headers()[i], reply.headers()[i + 1]);
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body while 0 would mean a chunked body of unknown length, so
        // an empty body must map to -1.
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
