package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What this build is: its version, loader and Minecraft version, written into
 * mc-sync-build.properties by the build.
 */
public final class BuildInfo {
    private static final String RESOURCE = "/mc-sync-build.properties";
    /**
     * Loaded once when the class is initialised, so the resource is read at most once and every
     * get() returns this instance.
     */
    private static final BuildInfo INSTANCE = load();

    private final String modVersion;
    private final String loader;
    private final String minecraftVersion;

    /**
     * Each getter returns null when the resource is missing or unreadable or lacks the key, as
     * Properties.getProperty does.
     */
    private BuildInfo(Properties properties) {
        this.modVersion = properties.getProperty("version");
        this.loader = properties.getProperty("loader");
        this.minecraftVersion = properties.getProperty("minecraft");
    }

    public static BuildInfo get() {
        return INSTANCE;
    }

    public String getModVersion() {
        return modVersion;
    }

    public String getLoader() {
        return loader;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    private static BuildInfo load() {
        Properties properties = new Properties();
        // The leading slash makes the path absolute rather than relative to this class's package.
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            // A missing resource leaves the properties empty instead of failing class
            // initialisation.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Left empty: the version is then unreadable and the update check is skipped.
        }
        return new BuildInfo(properties);
    }
}
