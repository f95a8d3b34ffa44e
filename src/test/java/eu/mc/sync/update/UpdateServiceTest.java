/*
 * Tests UpdateService.checkInBackground against a LoopbackServer acting as the catalog. Each check
 * builds a TestPlatform with a given update mode and waits for the first log line from the
 * background work. Notify mode either names a newer release or reports the installed 1.0.0 as
 * current, off mode sends no request, and install mode outside a jar only logs and downloads
 * nothing. UpdateMode.parse is tested on its own for lenient input.
 */
package eu.mc.sync.update;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

class UpdateServiceTest {
    /**
     * Shared by the whole class; the requests are cleared before each test, and every test queues
     * its own reply.
     */
    private static LoopbackServer catalog;

    @BeforeAll
    static void startCatalog() throws Exception {
        catalog = new LoopbackServer();
        System.setProperty("mcsync.modrinth.url", catalog.url() + "/v2");
    }

    @BeforeEach
    void forgetTheRequests() {
        catalog.requests.clear();
    }

    static String release(String version, String url) {
        // Each entry has one primary file and the fixed hash "AB", which is never checked because
        // these tests download nothing.
        return "{\"version_number\":\"" + version + "\",\"version_type\":\"release\",\"files\":[{\"url\":\"" + url
                + "\",\"filename\":\"mc-sync-" + version + ".jar\",\"primary\":true,\"hashes\":{\"sha512\":\"AB\"}}]}";
    }

    private static TestPlatform check(String mode) {
        TestPlatform platform = new TestPlatform("secret", "poll", mode);
        new UpdateService(platform, JsonUtils.createGson()).checkInBackground();
        return platform;
    }

    @Test
    void notifyNamesOnlyANewerRelease() throws Exception {
        catalog.reply(200, "[" + release("1.1.0", "http://127.0.0.1:1/a.jar") + "]");
        TestPlatform newer = check("notify");
        assertTrue(waitFor(() -> !newer.logs.isEmpty(), 5000));
        assertEquals("MC-Sync 1.1.0 ist verfuegbar (installiert: 1.0.0). "
                + "Zum selbsttaetigen Einspielen update.mode auf install setzen.", newer.logs.get(0));
        // Decoded so the expected path shows the JSON array parameters for the loader and game
        // version rather than percent escapes.
        assertEquals("/v2/project/minecraft-sync/version?loaders=[\"bukkit\"]&game_versions=[\"1.20.4\"]",
                URLDecoder.decode(catalog.requests.get(0).path(), StandardCharsets.UTF_8));

        // The newest release listed equals the installed 1.0.0, so the up-to-date line is the only
        // log; the mode in capitals is accepted too.
        catalog.reply(200, "[" + release("1.0.0", "http://127.0.0.1:1/b.jar") + ","
                + release("0.9.0", "http://127.0.0.1:1/c.jar") + "]");
        TestPlatform same = check("NOTIFY");
        assertTrue(waitFor(() -> !same.logs.isEmpty(), 5000));
        assertEquals(List.of("MC-Sync ist aktuell (1.0.0)"), same.logs);

        check(" off ");
        Thread.sleep(300);
        // Still two after the pause, so the check with " off " sent no request; the 300 ms is only
        // a grace period.
        assertEquals(2, catalog.requests.size());
    }

    @Test
    void installOutsideAJarAsksForAManualSwap() throws Exception {
        // The file URL is on the catalog server itself, so any download would appear as a second
        // request.
        catalog.reply(200, "[" + release("1.1.0", catalog.url() + "/mc-sync-1.1.0.jar") + "]");
        TestPlatform platform = check("install");
        assertTrue(waitFor(() -> !platform.logs.isEmpty(), 5000));
        assertTrue(platform.logs.get(0).contains("laesst sich hier aber nicht selbst einspielen"), platform.logs.toString());
        Thread.sleep(300);
        assertEquals(1, catalog.requests.size(), "nothing is downloaded");
    }

    @Test
    void theModeIsReadLeniently() {
        // parse trims spaces and ignores case; a misspelled value and null both fall back to
        // NOTIFY.
        assertEquals(UpdateMode.INSTALL, UpdateMode.parse(" Install "));
        assertEquals(UpdateMode.OFF, UpdateMode.parse("OFF"));
        assertEquals(UpdateMode.NOTIFY, UpdateMode.parse("instal"));
        assertEquals(UpdateMode.NOTIFY, UpdateMode.parse(null));
    }
}
