package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.BooleanSupplier;

/**
 * Keeps the event stream connected in a dedicated background thread.
 *
 * The loop reconnects with the first retry after one second, backing off
 * exponentially up to one minute. A connection that lasted at least thirty
 * seconds counts as successful and resets the backoff, so occasional
 * reconnects on a flaky line do not accumulate into a long delay.
 */
public class StreamService {

    private static final long INITIAL_RETRY_MS = 1_000;
    private static final long MAX_RETRY_MS = 60_000;
    private static final long STABLE_CONNECTION_MS = 30_000;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;

    /**
     * Delays start at 1 s and are capped at 60 s.
     */
    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    /**
     * The cursor outlives each session, so a reconnect can resume where the previous one stopped.
     */
    private final StreamCursor cursor = new StreamCursor();

    private volatile StreamState state = StreamState.DISABLED;
    private volatile boolean running = false;
    private volatile StreamSession session;
    private volatile Thread worker;

    public StreamService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                         HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
    }

    /**
     * Starts the background thread keeping the stream open. Calling this
     * while the stream runs has no effect.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        state = StreamState.CONNECTING;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "mc-sync-stream");
        // Daemon, so a stream that is never stopped does not hold the JVM open.
        worker.setDaemon(true);
        worker.start();
    }

    /** Closes the open session and ends the background thread. */
    public synchronized void stop() {
        running = false;
        state = StreamState.DISABLED;
        // Closing the session unblocks a read in progress, which a thread interrupt alone may not
        // do.
        StreamSession open = session;
        if (open != null) {
            open.close();
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /** @return the current connection state, for diagnostics. */
    public StreamState getState() {
        return state;
    }

    /** @return true while an event stream session is open. */
    public boolean isConnected() {
        return state == StreamState.CONNECTED;
    }

    /**
     * @return true while the stream can still come up. False once the backend
     *         has permanently rejected it (unsupported or unauthorized).
     */
    public boolean isViable() {
        return state != StreamState.UNSUPPORTED && state != StreamState.UNAUTHORIZED;
    }

    private void loop() {
        while (running && !isReplaced()) {
            long startedAt = System.currentTimeMillis();
            try {
                runSession();
            } catch (InterruptedIOException e) {
                // Interrupted or timed out while reading.
                logIfDevMode("Ereignisstrom unterbrochen: " + e.getMessage());
            } catch (IOException e) {
                logIfDevMode("Ereignisstrom abgerissen: " + e.getMessage());
            } catch (RuntimeException e) {
                platform.logSevere("Unerwarteter Fehler im Ereignisstrom: " + e.getMessage());
            } finally {
                endSession(startedAt);
            }

            // A permanent rejection ends the loop without retrying.
            if (!running || isReplaced() || !isViable()) {
                break;
            }

            // An interrupt from stop during the wait ends the loop right away.
            if (!sleep(backoff.nextDelayMillis())) {
                break;
            }
        }

        // Keeps UNSUPPORTED and UNAUTHORIZED visible after the thread ends; any other state
        // becomes DISABLED, unless a newer worker owns it by now.
        if (isViable() && !isReplaced()) {
            state = StreamState.DISABLED;
        }
    }

    private void runSession() throws IOException {
        StreamSession current = new StreamSession(platform, gson, connections, responseReader, dispatcher, cursor);
        // Published before opening so stop can close a session that is still connecting.
        session = current;

        SessionOutcome outcome = current.open();
        if (outcome != SessionOutcome.CONNECTED) {
            state = stateFor(outcome);
            return;
        }

        state = StreamState.CONNECTED;
        logIfDevMode("Ereignisstrom steht (" + ApiEndpoints.STREAM + ")");
        current.readUntilClosed(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Checked while reading so a stop, or a newer worker, ends the session even without
                // a close.
                return running && !isReplaced();
            }
        });
    }

    private void endSession(long startedAt) {
        // The session and state belong to a newer worker once one has started.
        if (isReplaced()) {
            return;
        }
        // Must run before the state is set back to CONNECTING below, otherwise a stable connection
        // would never reset the backoff.
        if (state == StreamState.CONNECTED
                && System.currentTimeMillis() - startedAt >= STABLE_CONNECTION_MS) {
            backoff.reset();
        }
        StreamSession open = session;
        session = null;
        if (open != null) {
            open.close();
        }
        if (state == StreamState.CONNECTED) {
            state = StreamState.CONNECTING;
        }
    }

    /** @return true once stop, then start, has handed the stream to another thread. */
    private boolean isReplaced() {
        Thread current = worker;
        return current != null && current != Thread.currentThread();
    }

    private StreamState stateFor(SessionOutcome outcome) {
        switch (outcome) {
            case UNAUTHORIZED:
                // Sets the shared flag, which also stops polling and sending.
                ApiErrorState.markAuthenticationFailed();
                return StreamState.UNAUTHORIZED;
            case UNSUPPORTED:
                return StreamState.UNSUPPORTED;
            default:
                return StreamState.CONNECTING;
        }
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread still shows it was interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
