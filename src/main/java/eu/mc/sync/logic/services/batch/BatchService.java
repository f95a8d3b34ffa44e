package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchService {

    /**
     * Both the first run and the period are 3 seconds, so an event waits up to about 3 seconds
     * before its first send.
     */
    static final int FLUSH_INTERVAL_SECONDS = 3;
    // Loses the oldest events first if the API stays unavailable; an
    // uncapped queue would end in an OutOfMemoryError.
    static final int MAX_QUEUED = 500;
    // Attempts per batch before it is given up.
    static final int MAX_ATTEMPTS = 5;
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    private final DiscordApi api;
    private final PlatformAdapter platform;

    /**
     * Callers can enqueue from any thread; only the batch thread drains it.
     */
    private final ConcurrentLinkedQueue<InteractionTO> messageQueue = new ConcurrentLinkedQueue<>();
    // A ConcurrentLinkedQueue has no constant-time size().
    private final AtomicInteger queueSize = new AtomicInteger();
    private final ScheduledExecutorService batchScheduler;
    /**
     * Retry delays start at 3 seconds and are capped at 2 minutes; settle() resets them, so each
     * new batch starts from 3 seconds.
     */
    private final BackoffPolicy backoff = new BackoffPolicy(
            TimeUnit.SECONDS.toMillis(3), TimeUnit.MINUTES.toMillis(2));

    // Ticks and the shutdown flush run one after another on the single batch thread.
    private volatile PendingBatch pending;
    private volatile boolean warnedAboutOverflow;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        startBatchScheduler();
    }

    public void queueInteraction(InteractionTO interaction) {
        messageQueue.offer(interaction);
        // The counter is raised after offer, so it can briefly lag the queue; the trim loop also
        // stops when poll returns null, which keeps it from spinning on a mismatch.
        queueSize.incrementAndGet();
        trimQueue();
    }

    private void startBatchScheduler() {
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Only ever deliver one batch -- until it is settled the next one stays in
     * the queue. From here there are only outcomes: delivered, given up or
     * waiting for a retry.
     */
    void tick() {
        try {
            // While a batch is waiting for a retry, new events pile up in the queue and are not
            // sent, which keeps delivery in order.
            if (pending != null) {
                if (pending.isDue(System.currentTimeMillis())) {
                    send(pending);
                }
                return;
            }
            sendNextBatch();
        } catch (RuntimeException e) {
            platform.logSevere("Unerwarteter Fehler beim Senden an Discord: " + e.getMessage());
        }
    }

    private void sendNextBatch() {
        List<InteractionTO> batch = drainQueue();
        if (batch.isEmpty()) {
            return;
        }
        // The batch ID is made once and kept across retries, so the API can recognise a repeated
        // delivery of the same batch.
        send(new PendingBatch(batch, UUID.randomUUID().toString()));
    }

    private void send(PendingBatch batch) {
        // The attempt is counted before sending, so the fifth failed send gives up instead of
        // waiting a sixth time.
        batch.recordAttempt();
        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());
        if (outcome == SendOutcome.DELIVERED) {
            settle();
            return;
        }
        if (outcome == SendOutcome.DISCARD) {
            // Not worth retrying; the batch is dropped.
            settle();
            return;
        }
        if (batch.attempts() >= MAX_ATTEMPTS) {
            platform.logSevere("MC-Sync: " + batch.size() + " Ereignisse nach "
                    + batch.attempts() + " Versuchen aufgegeben.");
            settle();
            return;
        }
        // Retries happen on later ticks, so the actual wait is rounded up to the next 3-second
        // tick.
        batch.retryAfter(backoff.nextDelayMillis(), System.currentTimeMillis());
        pending = batch;
    }

    private void settle() {
        pending = null;
        backoff.reset();
    }

    private List<InteractionTO> drainQueue() {
        List<InteractionTO> batch = new ArrayList<>();
        InteractionTO message;
        while ((message = messageQueue.poll()) != null) {
            queueSize.decrementAndGet();
            batch.add(message);
        }
        return batch;
    }

    private void trimQueue() {
        int dropped = 0;
        // The oldest entries are dropped first, down to 500; a batch already drained into pending
        // is never trimmed.
        while (queueSize.get() > MAX_QUEUED && messageQueue.poll() != null) {
            queueSize.decrementAndGet();
            dropped++;
        }
        // The warning is logged once per instance, even if the queue overflows again after
        // recovering.
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("MC-Sync: Die Verbindung zur API steht seit laengerem nicht. "
                    + "Aeltere Ereignisse werden verworfen, damit der Speicher nicht volllaeuft.");
        }
    }

    /**
     * One last attempt, so a plugin reload or server restart does not lose the
     * newest events.
     */
    public void shutdown() {
        // The constructor always sets the scheduler, so this guard can only matter if the field is
        // reached before construction finishes.
        if (batchScheduler == null) {
            return;
        }
        // Goes into the pool's queue behind a tick that may still be running,
        // so the attempts never overlap.
        batchScheduler.execute(new Runnable() {
            public void run() {
                flushBeforeShutdown();
            }
        });
        batchScheduler.shutdown();
        try {
            if (!batchScheduler.awaitTermination(SHUTDOWN_FLUSH_SECONDS, TimeUnit.SECONDS)) {
                // The shutdown must not hang forever on an unresponsive API.
                platform.logSevere("MC-Sync: Der letzte Stapel ging nicht mehr hinaus — die API antwortet nicht.");
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Losing a final message is preferable to blocking the server shutdown.
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void flushBeforeShutdown() {
        // Sends the pending batch first, without waiting for its retry delay, so older events
        // still go out before newer ones; the outcome is ignored because there is no later chance.
        PendingBatch open = pending;
        if (open != null) {
            pending = null;
            api.sendInteractionBatch(open.interactions(), open.batchId());
        }
        List<InteractionTO> remaining = drainQueue();
        if (!remaining.isEmpty()) {
            api.sendInteractionBatch(remaining, UUID.randomUUID().toString());
        }
    }

    private static final class BatchThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-batch");
            // A daemon thread keeps the JVM from staying alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        }
    }
}
