/*
 * Loads key/value settings from a properties file, or on first start writes one with defaults and
 * an explanatory header, then serves getters over the loaded Properties. Read errors are reported
 * through the caller's callback instead of thrown, leaving an empty or partly filled set so the
 * getters fall back to their defaults. Only the token getter also consults an environment
 * variable.
 */
package eu.mc.sync.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Minimal file-based configuration.
 *
 * Creates the properties file with default values on first start.
 */
public final class FileConfig {

    /**
     * These keys match the config paths read by BukkitPlatformAdapter.
     */
    private static final String TOKEN_KEY = "api.token";
    private static final String DEV_MODE_KEY = "dev.mode";
    private static final String TRANSPORT_MODE_KEY = "transport.mode";
    private static final String UPDATE_MODE_KEY = "update.mode";
    private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";
    private static final String TRANSPORT_MODE_DEFAULT = "auto";
    private static final String UPDATE_MODE_DEFAULT = "notify";

    private final Properties properties;

    private FileConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * onError receives a message on any IOException, including failure to create the directories
     * or write the new file; the returned config then holds whatever was set before the failure,
     * so a failed write still serves the in-memory defaults.
     */
    public static FileConfig loadOrCreate(Path file, Consumer<String> onError) {
        Properties properties = new Properties();
        try {
            if (Files.exists(file)) {
                try (BufferedReader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                Files.createDirectories(file.getParent());
                properties.setProperty(TOKEN_KEY, TOKEN_PLACEHOLDER);
                properties.setProperty(DEV_MODE_KEY, "false");
                properties.setProperty(TRANSPORT_MODE_KEY, TRANSPORT_MODE_DEFAULT);
                properties.setProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT);
                try (BufferedWriter writer = Files.newBufferedWriter(file)) {
                    // store writes the comment text as # lines ahead of the keys, and each line
                    // separator starts a new comment line.
                    properties.store(writer, "MC-Sync configuration. Get your token at https://sync-portal.example/invite by running /chat-sync add."
                            + System.lineSeparator()
                            + "transport.mode: " + TRANSPORT_MODE_DEFAULT
                            + " keeps an open connection so messages from Discord arrive instantly; poll asks the API"
                            + " every few seconds instead. Use poll only if your network drops long-lived connections."
                            + System.lineSeparator()
                            + "update.mode: " + UPDATE_MODE_DEFAULT
                            + " only says so in the log; install downloads the newest build for this loader and"
                            + " Minecraft version and puts it in place for the next restart; off never looks."
                            + " Updates stay within this Minecraft version.");
                }
            }
        } catch (IOException e) {
            onError.accept("Could not read " + file + ": " + e.getMessage());
        }
        return new FileConfig(properties);
    }

    public String getApiToken() {
        // The placeholder written on first start counts as unset, so an untouched file falls
        // through to the environment; for example "YOUR_API_TOKEN" or "  " both lead to
        // MC_SYNC_TOKEN, and if that is unset, to an empty string.
        String token = properties.getProperty(TOKEN_KEY, "").trim();
        if (!token.isEmpty() && !TOKEN_PLACEHOLDER.equals(token)) {
            return token;
        }
        // Fall back to the MC_SYNC_TOKEN environment variable.
        String fromEnvironment = System.getenv("MC_SYNC_TOKEN");
        return fromEnvironment == null ? "" : fromEnvironment.trim();
    }

    public boolean isDevMode() {
        // parseBoolean yields true only for a case-insensitive "true"; any other text, such as
        // "yes", reads as false.
        return Boolean.parseBoolean(properties.getProperty(DEV_MODE_KEY, "false"));
    }

    /**
     * How messages from Discord are received; defaults to "auto" when unset
     * or blank.
     */
    public String getTransportMode() {
        // Trimming makes " poll " read as "poll", and a blank value falls back to the default.
        String mode = properties.getProperty(TRANSPORT_MODE_KEY, TRANSPORT_MODE_DEFAULT).trim();
        return mode.isEmpty() ? TRANSPORT_MODE_DEFAULT : mode;
    }

    /**
     * What to do when a newer build is published; defaults to "notify" when
     * unset or blank.
     */
    public String getUpdateMode() {
        String mode = properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();
        return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
    }
}
