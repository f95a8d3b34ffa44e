package eu.mc.sync.logic.services.general;

/**
 * Exponential backoff: the first delay is the initial one, each further one doubles, up to the
 * maximum. Not thread-safe; each owner uses it from one thread.
 */
public class BackoffPolicy {
    private final long initialMillis;
    private final long maxMillis;
    private long nextMillis;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.nextMillis = initialMillis;
    }

    public long nextDelayMillis() {
        long delay = nextMillis;
        // With 1000 and 8000 the delays are 1000, 2000, 4000, 8000, 8000, because the cap stops
        // further doubling.
        nextMillis = Math.min(maxMillis, nextMillis * 2);
        return delay;
    }

    public void reset() {
        nextMillis = initialMillis;
    }
}
