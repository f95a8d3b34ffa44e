/*
 * Tests ModrinthCatalog in two ways: toUpdate turns one version JSON object into an
 * AvailableUpdate or null, and findLatest asks the catalog server and picks the newest release.
 * The helpers build version and file JSON by concatenation, so the values they are given must not
 * contain quotes. The catalog address comes from a system property set before the class is first
 * used.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.test.LoopbackServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModrinthCatalogTest {
    private static LoopbackServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Before the catalog's class is first used: it reads the address once.
        server = new LoopbackServer();
        System.setProperty("mcsync.modrinth.url", server.url() + "/v2");
    }

    private static AvailableUpdate update(String type, String version, String files) {
        return ModrinthCatalog.toUpdate(JsonParser.parseString("{\"version_type\":\"" + type
                + "\",\"version_number\":\"" + version + "\",\"files\":[" + files + "]}"));
    }

    private static String file(String name, String url, String sha512, boolean primary) {
        return "{\"filename\":\"" + name + "\",\"url\":\"" + url + "\",\"primary\":" + primary
                + ",\"hashes\":{\"sha512\":\"" + sha512 + "\"}}";
    }

    @Test
    void onlyReleasesWithAReadableVersionAndACompleteFileAreOffered() {
        String good = file("a.jar", "http://x/a.jar", "AB12", false);
        // Each null case removes one requirement in turn: a type other than release, a version
        // like "1.1-pre", a blank URL, a blank file name, no hashes, and an empty file list.
        assertNull(update("beta", "1.1.0", good));
        assertNull(update("release", "1.1-pre", good));
        assertNull(update("release", "1.1.0", file("a.jar", " ", "ab", false)));
        assertNull(update("release", "1.1.0", file(" ", "http://x/a.jar", "ab", false)));
        assertNull(update("release", "1.1.0", "{\"filename\":\"a.jar\",\"url\":\"http://x/a.jar\"}"));
        assertNull(update("release", "1.1.0", ""));

        // With two complete files, the one marked primary wins even though it is listed second,
        // and its hash comes back in lower case: "CD" becomes "cd".
        AvailableUpdate offered = update("release", "1.1.0", good + "," + file("b.jar", "http://x/b.jar", "CD", true));
        assertEquals("b.jar", offered.getFileName());
        assertEquals("http://x/b.jar", offered.getDownloadUrl());
        assertEquals("cd", offered.getSha512());
        // Without a primary file, the first complete one is taken.
        assertEquals("a.jar", update("release", "1.1.0", good + "," + file("b.jar", "http://x/b", "cd", false)).getFileName());
        assertEquals("1.1.0", offered.getVersion().toString());
    }

    @Test
    void theNewestReleaseWinsWhateverTheOrder() throws Exception {
        ModrinthCatalog catalog = new ModrinthCatalog(JsonUtils.createGson());
        String v190 = "{\"version_type\":\"release\",\"version_number\":\"1.9.0\",\"files\":["
                + file("n.jar", "http://x/n", "ab", true) + "]}";
        String v1100 = v190.replace("1.9.0", "1.10.0");
        String v200beta = v190.replace("1.9.0", "2.0.0").replace("release", "beta");
        // Two replies list the same three versions in opposite orders; both calls must give
        // 1.10.0, so versions compare by number per part (10 beats 9) rather than as text, and the
        // 2.0.0 beta is passed over.
        server.reply(200, "[" + v190 + "," + v1100 + "," + v200beta + "]")
                .reply(200, "[" + v200beta + "," + v1100 + "," + v190 + "]");

        // The loader and game version are passed straight through to the query.
        assertEquals("1.10.0", catalog.findLatest("bukkit", "1.20.4").getVersion().toString());
        assertEquals("1.10.0", catalog.findLatest("bukkit", "1.20.4").getVersion().toString());
    }
}
