package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.MessageService;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the message fetching on its own daemon thread, each run choosing the delay before the next.
 */
public class SchedulerService {

    /** One run; the result is the number of seconds until the next one. */
    public interface SelfSchedulingTask {
        int runAndSuggestDelaySeconds();
    }

    private final PlatformAdapter platform;
    /**
     * With a single thread, runs never overlap. Because the thread is a daemon, it does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mc-sync-poll");
        thread.setDaemon(true);
        return thread;
    });

    public SchedulerService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /** The first run starts at once. */
    public void startMessageFetching(SelfSchedulingTask task) {
        schedule(task, 0);
    }

    public void shutdown() {
        // shutdownNow interrupts a run in progress. The schedule() call that follows is rejected,
        // which ends the chain.
        executor.shutdownNow();
    }

    private void schedule(SelfSchedulingTask task, int delaySeconds) {
        try {
            // The next run is scheduled only after this one ends. The delay therefore counts from
            // the end of a run, not at a fixed rate.
            executor.schedule(() -> schedule(task, runOnce(task)), delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Shut down in the meantime: no further run.
        }
    }

    private int runOnce(SelfSchedulingTask task) {
        try {
            // A delay of zero or less from the task starts the next run at once.
            return task.runAndSuggestDelaySeconds();
        } catch (RuntimeException e) {
            // A failed run must not end the fetching; the next one comes at the usual rate.
            platform.logSevere("Unerwarteter Fehler beim Abrufen der Nachrichten: " + e.getMessage());
            return MessageService.DEFAULT_POLL_SECONDS;
        }
    }
}
