// Stand-in for the Modrinth API: a small working replacement on 127.0.0.1 that offers each plugin
// jar lying in one folder as a release, by the build info inside it, and serves its bytes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class ModrinthStandIn {
    private static final String BUILD_INFO = "mc-sync-build.properties";

    private final File folder;
    private final HttpServer server;

    public ModrinthStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/minecraft-sync/version", exchange -> serve(exchange, true));
        server.createContext("/files/", exchange -> serve(exchange, false));
        server.start();
    }

    /** java -cp bukkit-standin.jar standin.ModrinthStandIn PORT FOLDER */
    public static void main(String[] args) throws IOException {
        new ModrinthStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + args[0] + "/v2, offering the jars in " + args[1]);
    }

    private void serve(HttpExchange exchange, boolean versions) {
        try {
            if (versions) {
                ChatBackend.reply(exchange, 200, versions(query(exchange.getRequestURI().getRawQuery())).toString());
                return;
            }
            File jar = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!jar.isFile() || !jar.getParentFile().equals(folder)) {
                ChatBackend.reply(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            byte[] bytes = Files.readAllBytes(jar.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException | RuntimeException e) {
            System.err.println("Modrinth stand-in: " + e);
        } finally {
            exchange.close();
        }
    }

    /** One release per jar whose build info has one of the asked loaders and Minecraft versions. */
    private JsonArray versions(Map<String, String> query) throws IOException {
        JsonArray releases = new JsonArray();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            Properties info = buildInfo(jar);
            if (info == null || !asked(query, "loaders", info.getProperty("loader"))
                    || !asked(query, "game_versions", info.getProperty("minecraft"))) {
                continue;
            }
            JsonObject hashes = new JsonObject();
            // Modrinth lists both sha1 and sha512 hashes for each file; this gives only sha512.
            hashes.addProperty("sha512", sha512(Files.readAllBytes(jar.toPath())));
            JsonObject file = new JsonObject();
            file.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + jar.getName());
            file.addProperty("filename", jar.getName());
            file.addProperty("primary", true);
            file.add("hashes", hashes);
            // A Modrinth version object carries many more fields, such as id, name, game_versions,
            // loaders and date_published; this one holds only version_number, version_type and
            // files. Its version_type is always release, whereas Modrinth also uses beta and
            // alpha.
            JsonObject release = new JsonObject();
            release.addProperty("version_number", info.getProperty("version"));
            release.addProperty("version_type", "release");
            JsonArray files = new JsonArray();
            files.add(file);
            release.add("files", files);
            releases.add(release);
        }
        return releases;
    }

    private static boolean asked(Map<String, String> query, String key, String value) {
        // A filter left out matches everything; given, it is a JSON array of names.
        return !query.containsKey(key) || JsonParser.parseString(query.get(key)).getAsJsonArray()
                .contains(new JsonPrimitive(value));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static Properties buildInfo(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry(BUILD_INFO);
            if (entry == null) {
                return null;
            }
            Properties info = new Properties();
            try (InputStream in = file.getInputStream(entry)) {
                info.load(in);
            }
            return info;
        }
    }

    private static String sha512(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
