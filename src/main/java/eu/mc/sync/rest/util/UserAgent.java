package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The User-Agent of every request: MC-Sync/&lt;version&gt;.
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String value() {
        // Built on every call from the BuildInfo that was loaded once.
        return "MC-Sync/" + BuildInfo.get().getModVersion();
    }
}
