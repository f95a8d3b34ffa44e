package eu.mc.sync.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Legt ein heruntergeladenes Jar neben das laufende und nimmt das laufende weg, damit der
 * naechste Serverstart das neue laedt.
 */
public class UpdateInstaller {

    public enum Result {
        /** Das neue Jar liegt bereit, das alte ist entfernt. */
        STAGED,
        /** Genau diese Datei lag schon bereit. */
        ALREADY_STAGED,
        /** Das laufende Jar liess sich nicht entfernen; es wurde nichts geaendert. */
        OLD_JAR_LOCKED
    }

    /**
     * @throws IOException wenn die Pruefsumme nicht stimmt (dann bleibt alles, wie es war) oder
     *                     das Schreiben fehlschlaegt
     */
    public Result install(AvailableUpdate update, byte[] jar, UpdateLocation location) throws IOException {
        // This check comes before anything is written, so a bad download leaves the folder
        // untouched.
        if (!sha512(jar).equals(update.getSha512())) {
            throw new IOException("Die Pruefsumme der heruntergeladenen Datei stimmt nicht.");
        }
        Path target = location.folder().resolve(update.getFileName());
        // Matching the content and not just the name lets a same-named but different file be
        // overwritten.
        if (Files.isRegularFile(target) && sha512(Files.readAllBytes(target)).equals(update.getSha512())) {
            return Result.ALREADY_STAGED;
        }
        // The new file is written before the delete, so a write failure leaves the running jar in
        // place.
        Files.write(target, jar);
        try {
            Files.delete(location.jar());
        } catch (IOException e) {
            // Zwei Jars im Ordner wuerden beide geladen; also das neue wieder weg.
            Files.deleteIfExists(target);
            return Result.OLD_JAR_LOCKED;
        }
        return Result.STAGED;
    }

    private static String sha512(byte[] bytes) {
        try {
            // HexFormat.of() gives lower-case hex, the form getSha512 holds.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 fehlt in dieser JVM", e);
        }
    }
}
