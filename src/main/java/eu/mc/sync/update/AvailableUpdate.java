/*
 * Holds one release as immutable values. UpdateInstaller compares the checksum against the
 * downloaded bytes and against any file already in place, and it resolves the file name inside the
 * running jar's folder.
 */
package eu.mc.sync.update;

/**
 * Ein Release, das Modrinth anbietet: Version, Dateiname, Adresse und SHA-512 der Datei.
 */
public final class AvailableUpdate {

    private final ModVersion version;
    private final String fileName;
    private final String downloadUrl;
    private final String sha512;

    public AvailableUpdate(ModVersion version, String fileName, String downloadUrl, String sha512) {
        this.version = version;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.sha512 = sha512;
    }

    public ModVersion getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** Kleingeschrieben, als Hex. */
    public String getSha512() {
        return sha512;
    }
}
