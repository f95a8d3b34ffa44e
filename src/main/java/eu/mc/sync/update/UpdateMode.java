package eu.mc.sync.update;

import java.util.Locale;

/**
 * Was MC-Sync bei neuen Versionen tun soll.
 *
 * <p><b>Standard ist {@link #NOTIFY}.</b></p>
 */
public enum UpdateMode {

    /** Nach nichts suchen, keine Verbindung nach Modrinth. */
    OFF,

    /** Nur melden, dass etwas ansteht. Standard. */
    NOTIFY,

    /** Das neue Jar herunterladen und zur Installation bereitlegen. */
    INSTALL;

    /**
     * Liest die Stellung aus der Konfiguration.
     *
     * <p>Ein fehlender oder unbekannter Wert faellt auf {@link #NOTIFY}.</p>
     */
    public static UpdateMode parse(String value) {
        if (value == null) {
            return NOTIFY;
        }
        // Matching ignores case and surrounding spaces, so " Install " selects INSTALL.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (UpdateMode mode : values()) {
            if (mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return mode;
            }
        }
        // An unknown word, such as a typo, silently becomes NOTIFY rather than OFF or INSTALL.
        return NOTIFY;
    }

    public boolean checksForUpdates() {
        return this != OFF;
    }

    public boolean installs() {
        return this == INSTALL;
    }
}
