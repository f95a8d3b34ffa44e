package eu.mc.sync.update;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Eine Versionsnummer aus Zahlen mit Punkten, etwa 1.10.2.
 */
public final class ModVersion {

    private final int[] parts;

    private ModVersion(int[] parts) {
        this.parts = parts;
    }

    /**
     * @return die Version, oder {@code null} wenn der Text keine solche ist
     */
    public static ModVersion parse(String text) {
        // The pattern admits only digits and dots, so "1.2-beta" or "v1.2" give null.
        if (text == null || !text.trim().matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        try {
            // Digits that pass the pattern can still overflow int, for example "99999999999", and
            // that case is caught below.
            return new ModVersion(Arrays.stream(text.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            // Zu grosse Zahlen.
            return null;
        }
    }

    /** Stelle fuer Stelle verglichen; eine fehlende Stelle zaehlt als 0, also 1.0 wie 1.0.0. */
    public boolean isNewerThan(ModVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                // The parts compare as numbers, so 1.10 is newer than 1.9. Equal versions give
                // false.
                return mine > theirs;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.stream(parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
