/*
 * Checks for a newer MC-Sync and, in install mode, fetches and stages it. checkInBackground reads
 * the configured UpdateMode and, unless it is OFF, runs check on a daemon thread. check compares
 * the BuildInfo version with ModrinthCatalog's newest release. NOTIFY only logs an announcement.
 * INSTALL downloads the jar and gives it to UpdateInstaller together with the detected
 * UpdateLocation, then logs the resulting Result. Lookup failures are logged only in dev mode,
 * while install failures are always logged as severe.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;

/**
 * Prueft, ob es ein neueres MC-Sync gibt, und spielt es bei Bedarf ein.
 *
 * <p>Die Pruefung laeuft in einem eigenen Daemon-Faden.</p>
 */
public final class UpdateService {

    private final PlatformAdapter platform;
    private final ModrinthCatalog catalog;
    private final UpdateInstaller installer;

    /**
     * The public constructor builds its own catalog and installer; the package-private one below
     * lets callers supply them instead.
     */
    public UpdateService(PlatformAdapter platform, Gson gson) {
        this(platform, new ModrinthCatalog(gson), new UpdateInstaller());
    }

    UpdateService(PlatformAdapter platform, ModrinthCatalog catalog, UpdateInstaller installer) {
        this.platform = platform;
        this.catalog = catalog;
        this.installer = installer;
    }

    /**
     * Startet die Pruefung im Hintergrund, falls sie nicht abgeschaltet ist.
     */
    public void checkInBackground() {
        // A missing or unknown setting parses to NOTIFY, so only an explicit off skips the check.
        final UpdateMode mode = UpdateMode.parse(platform.getUpdateMode());
        if (!mode.checksForUpdates()) {
            return;
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                check(mode);
            }
        }, "mc-sync-update");
        // Being a daemon, the worker never keeps the JVM alive, even while a request is still
        // waiting on its timeouts.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs synchronously on the calling thread; checkInBackground is what moves it off the caller.
     */
    void check(UpdateMode mode) {
        BuildInfo info = BuildInfo.get();
        ModVersion installed = ModVersion.parse(info.getModVersion());
        if (installed == null) {
            logIfDevMode("Eigene Version nicht lesbar (" + info.getModVersion() + "), keine Pruefung.");
            return;
        }

        AvailableUpdate update;
        try {
            update = catalog.findLatest(info.getLoader(), info.getMinecraftVersion());
        } catch (IOException e) {
            // Fehler bei der Abfrage nur im Entwicklermodus melden.
            logIfDevMode("Nach Aktualisierungen konnte nicht gesehen werden: " + e.getMessage());
            return;
        }

        // Only a strictly newer release goes on, e.g. installed 1.2.0 against 1.2.0 or 1.1.9 logs
        // up to date.
        if (update == null || !update.getVersion().isNewerThan(installed)) {
            logIfDevMode("MC-Sync ist aktuell (" + installed + ")");
            return;
        }

        if (!mode.installs()) {
            announce(installed, update);
            return;
        }

        installQuietly(installed, update);
    }

    private void announce(ModVersion installed, AvailableUpdate update) {
        platform.logInfo("MC-Sync " + update.getVersion() + " ist verfuegbar "
                + "(installiert: " + installed + "). "
                + "Zum selbsttaetigen Einspielen update.mode auf install setzen.");
    }

    private void installQuietly(ModVersion installed, AvailableUpdate update) {
        UpdateLocation location = UpdateLocation.detect();
        // Without a detected, writable place to stage the jar, nothing is downloaded and only a
        // manual hint is logged.
        if (location == null || !location.isWritable()) {
            // Ohne bekannten, beschreibbaren Ort nur auf den Austausch von Hand hinweisen.
            platform.logInfo("MC-Sync " + update.getVersion() + " ist verfuegbar "
                    + "(installiert: " + installed + "), laesst sich hier aber nicht "
                    + "selbst einspielen. Bitte das Jar von Hand austauschen.");
            return;
        }

        try {
            byte[] jar = catalog.download(update);
            // The installer's outcome is reported; any IOException, from download or install, is
            // caught below.
            UpdateInstaller.Result result = installer.install(update, jar, location);
            report(result, installed, update);
        } catch (IOException e) {
            // Ein fehlgeschlagener Download wird gemeldet, die installierte Version bleibt.
            platform.logSevere("MC-Sync " + update.getVersion() + " konnte nicht eingespielt werden: "
                    + e.getMessage() + " Es bleibt bei " + installed + ".");
        }
    }

    private void report(UpdateInstaller.Result result, ModVersion installed, AvailableUpdate update) {
        // Any Result other than the three named cases logs nothing.
        switch (result) {
            case STAGED:
                platform.logInfo("MC-Sync " + update.getVersion() + " wurde heruntergeladen"
                        + " und liegt bereit. Beim naechsten Serverstart ist sie aktiv"
                        + " (installiert: " + installed + ").");
                break;
            case ALREADY_STAGED:
                logIfDevMode("MC-Sync " + update.getVersion() + " liegt bereits bereit.");
                break;
            // This case is logged as severe, so it shows outside dev mode, unlike ALREADY_STAGED.
            case OLD_JAR_LOCKED:
                platform.logSevere("MC-Sync " + update.getVersion() + " wurde heruntergeladen,"
                        + " aber das laufende Jar liess sich nicht entfernen \u2014 unter Windows"
                        + " haelt die laufende JVM es fest. Es wurde nichts geaendert; bitte das"
                        + " Jar bei gestopptem Server austauschen.");
                break;
            default:
                break;
        }
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
