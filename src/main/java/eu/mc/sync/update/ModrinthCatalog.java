/*
 * Finds and fetches mod releases from the Modrinth v2 API. findLatest requests the project's
 * versions filtered by loader and game version as a JSON array. It turns each entry into an
 * AvailableUpdate through toUpdate and its helpers, and keeps the highest ModVersion. download
 * fetches the chosen file's bytes with a size cap. Both requests go through open(), which sets the
 * method, headers, timeouts and redirect handling, and both disconnect when done.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.rest.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Befragt Modrinth nach dem neuesten Release des Mods und holt die Datei.
 */
public final class ModrinthCatalog {

    static final String PROJECT_SLUG = "minecraft-sync";
    /**
     * Read once when the class loads; setting the system property mcsync.modrinth.url points every
     * request at another base address.
     */
    static final String API_BASE = System.getProperty("mcsync.modrinth.url", "https://api.modrinth.com/v2");
    private static final String RELEASE = "release";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /** Obergrenze fuer die Groesse einer heruntergeladenen Datei. */
    static final int MAX_JAR_BYTES = 32 * 1024 * 1024;

    private final Gson gson;

    public ModrinthCatalog(Gson gson) {
        this.gson = gson;
    }

    /**
     * Sucht den neuesten Release fuer diese Loader- und Minecraft-Version.
     *
     * <p>Die Reihenfolge der Antwort wird nicht vorausgesetzt; die Versionen
     * werden selbst verglichen.</p>
     *
     * @return der neueste Release, oder {@code null} wenn es keinen gibt
     */
    public AvailableUpdate findLatest(String loader, String minecraftVersion)
            throws IOException {
        // Modrinth expects JSON arrays in these query parameters, e.g. loader fabric becomes
        // loaders=%5B%22fabric%22%5D after URL encoding.
        String url = API_BASE + "/project/" + PROJECT_SLUG + "/version"
                + "?loaders=" + encodeJsonArray(loader)
                + "&game_versions=" + encodeJsonArray(minecraftVersion);

        JsonArray versions = readArray(url);

        AvailableUpdate newest = null;
        for (JsonElement element : versions) {
            AvailableUpdate candidate = toUpdate(element);
            if (candidate == null) {
                continue;
            }
            // isNewerThan is strict, so of two entries with equal versions the first one seen is
            // kept; entries rejected by toUpdate never compete.
            if (newest == null || candidate.getVersion().isNewerThan(newest.getVersion())) {
                newest = candidate;
            }
        }
        return newest;
    }

    /**
     * Holt den Inhalt einer Version.
     *
     * @throws IOException bei einem Fehlerstatus, einem Lesefehler oder einer zu grossen Antwort
     */
    public byte[] download(AvailableUpdate update) throws IOException {
        HttpURLConnection connection = open(update.getDownloadUrl());
        try {
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; redirects are followed inside the connection, so this is
            // the final status.
            if (responseCode != 200) {
                throw new IOException("Modrinth antwortete beim Herunterladen mit HTTP " + responseCode);
            }
            // readAll closes the stream and enforces MAX_JAR_BYTES; disconnect follows in finally
            // even when the size check throws.
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    // --- Intern ----------------------------------------------------------------

    private JsonArray readArray(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("Modrinth antwortete mit HTTP " + responseCode);
            }
            InputStreamReader reader = new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                // A body that is not valid JSON surfaces as IOException below, so callers handle
                // one exception type for network and format errors.
                return gson.fromJson(reader, JsonArray.class);
            } catch (JsonParseException e) {
                throw new IOException("Modrinth antwortete unlesbar: " + e.getMessage(), e);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Wandelt eine Modrinth-Version in unser Angebot.
     *
     * <p>Nur Releases mit lesbarer Version und einer Datei mit Adresse, Namen
     * und Pruefsumme. Alles andere wird uebersprungen.</p>
     */
    static AvailableUpdate toUpdate(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject version = element.getAsJsonObject();

        // Alphas und Betas werden nicht beruecksichtigt.
        if (!RELEASE.equals(stringOrNull(version, "version_type"))) {
            return null;
        }

        // ModVersion.parse returns null for a version it cannot read, and that entry is skipped.
        ModVersion number = ModVersion.parse(stringOrNull(version, "version_number"));
        if (number == null) {
            return null;
        }

        JsonObject file = primaryFile(version);
        if (file == null) {
            return null;
        }

        String url = stringOrNull(file, "url");
        String fileName = stringOrNull(file, "filename");
        String sha512 = hash(file);
        if (url == null || fileName == null || sha512 == null) {
            return null;
        }

        // The hash is lowercased so later comparisons do not depend on the case Modrinth used.
        return new AvailableUpdate(number, fileName, url, sha512.toLowerCase(Locale.ROOT));
    }

    private static JsonObject primaryFile(JsonObject version) {
        JsonElement files = version.get("files");
        // A missing, non-array or empty files field means the version has nothing to download.
        if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonArray array = files.getAsJsonArray();

        // Bevorzugt die als Hauptdatei gekennzeichnete, sonst schlicht die erste.
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonElement primary = element.getAsJsonObject().get("primary");
            // Elements that are not objects are skipped, and a missing or JSON null primary flag
            // counts as not primary.
            if (primary != null && !primary.isJsonNull() && primary.getAsBoolean()) {
                return element.getAsJsonObject();
            }
        }
        // Without a primary file the first entry is used, but only if it is an object; a leading
        // non-object gives null even when later files exist.
        return array.get(0).isJsonObject() ? array.get(0).getAsJsonObject() : null;
    }

    private static String hash(JsonObject file) {
        JsonElement hashes = file.get("hashes");
        if (hashes == null || !hashes.isJsonObject()) {
            return null;
        }
        return stringOrNull(hashes.getAsJsonObject(), "sha512");
    }

    private static String stringOrNull(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        String value = element.getAsString();
        // Values are trimmed and blank ones become null, so callers need only one null check for
        // missing, null and empty fields.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String encodeJsonArray(String value) throws IOException {
        // The value is wrapped as a one-element JSON array, e.g. ["1.20.1"], before encoding;
        // IOException covers the checked encoding exception of this URLEncoder overload.
        return URLEncoder.encode("[\"" + value + "\"]", StandardCharsets.UTF_8.name());
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        } catch (URISyntaxException e) {
            throw new IOException("Ungueltige Adresse: " + url, e);
        }
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Following redirects lets a download address that answers with a redirect still end in a
        // readable response.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try {
            // Liest hoechstens MAX_JAR_BYTES, danach wird abgebrochen.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // The size is checked after each chunk: 32 MiB is 33,554,432 bytes, so exactly
                // that many pass, and one byte more aborts with the buffer holding at most one
                // extra chunk.
                if (buffer.size() > MAX_JAR_BYTES) {
                    throw new IOException("Die Antwort ist groesser als " + MAX_JAR_BYTES + " Bytes");
                }
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }
}
