/*
 * Implements PlatformAdapter for tests with a fixed token, transport mode and update mode. It
 * records every info and severe log line in one list and every broadcast in another. Tests pass it
 * to the code under test and then watch those lists with waitFor or logged; both are copy-on-write
 * because the code under test writes them from its own threads. Dev mode is always reported as on.
 */
package eu.mc.sync.test;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A platform for tests: the settings it is given, and what was logged and broadcast. */
public class TestPlatform implements PlatformAdapter {
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final String token;
    private final String transportMode;
    private final String updateMode;

    public TestPlatform(String token, String transportMode, String updateMode) {
        this.token = token;
        this.transportMode = transportMode;
        this.updateMode = updateMode;
    }

    /** Waits up to the given time for the condition; true when it came. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns true
        // even with millis 0; with 50 ms sleeps a false result can come up to about one sleep
        // after the limit.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    public boolean logged(String part) {
        // Substring match over both log levels, since they share one list.
        return logs.stream().anyMatch(line -> line.contains(part));
    }

    @Override
    public void logInfo(String message) {
        logs.add(message);
    }

    @Override
    public void logSevere(String message) {
        logs.add(message);
    }

    @Override
    public void broadcast(String message) {
        broadcasts.add(message);
    }

    @Override
    public String getApiToken() {
        return token;
    }

    @Override
    public boolean getDevMode() {
        return true;
    }

    @Override
    public String getTransportMode() {
        return transportMode;
    }

    @Override
    public String getUpdateMode() {
        return updateMode;
    }
}
