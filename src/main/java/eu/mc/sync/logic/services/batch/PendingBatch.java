package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.List;

/**
 * A batch on its way out: its events, its id across retries, how often it was tried and when
 * the next try is due.
 */
final class PendingBatch {
    private final List<InteractionTO> interactions;
    private final String batchId;
    private int attempts;
    /**
     * This starts at 0, so a new batch is due at once.
     */
    private long dueAtMillis;

    PendingBatch(List<InteractionTO> interactions, String batchId) {
        this.interactions = interactions;
        this.batchId = batchId;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }

    String batchId() {
        return batchId;
    }

    int size() {
        return interactions.size();
    }

    int attempts() {
        return attempts;
    }

    void recordAttempt() {
        attempts++;
    }

    /**
     * The caller passes in one clock reading. For example, now 10000 and delay 2000 make the batch
     * due from 12000 on.
     */
    void retryAfter(long delayMillis, long now) {
        dueAtMillis = now + delayMillis;
    }

    boolean isDue(long now) {
        return now >= dueAtMillis;
    }
}
