/*
 * Tests ServerConfigParser and FileConfigRepository against real files in a temporary folder.
 * server.txt is written, parsed into an AppConfig and compared whole, keyword lines are checked
 * with hasActiveKeyword, and the repository seeds missing user files from the bundled resources
 * through FileResourceStore before reading them.
 */
package com.quavezo.intertool.core.config;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.desktop.fs.FileResourceStore;
import com.quavezo.intertool.spi.model.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** server.txt parsing and keywords, and the seeding of user files from the bundle. */
class ConfigFilesTest {
    /**
     * JUnit gives each test method a fresh folder, so a server.txt written by one test is never
     * seen by another.
     */
    @TempDir Path dir;

    @Test
    void parsesEveryKeyWithTrailingCommasCommentsAndLaterLinesWinning() throws Exception {
        Path f = dir.resolve("server.txt");
        // The lines cover several cases at once: a second server line with leading spaces, a
        // trailing space and a CR; a commented root_dir; a space before 512; bare flags with no
        // comma; the unknown key server_x; and keyword lines.
        Files.writeString(f, String.join("\n",
                "version,1,",
                "server,http://old,",
                "  server,https://gw.test:8443 ,\r",
                "root_dir,svc,",
                "# root_dir,commented,",
                "uri_get_len_max, 512,",
                "dump_data_compress,",
                "ssl_verif",
                "ca_certif,ca.pem,",
                "proxy_enable",
                "proxyAddrPort,proxy.test:3128,",
                "proxyUsernamePasswd,user:pa:ss,",
                "server_x,ignored,",
                "verbose",
                "#debug",
                "TRANSPORT_V2"));
        AppConfig c = ServerConfigParser.parse(f);
        // The expected record shows the later server line winning, trimmed, and the commented and
        // unknown lines skipped. cid and aidRestrict stay at 0 and empty because no line sets
        // them.
        assertEquals(new AppConfig("https://gw.test:8443", "svc", 512, true, true, "ca.pem", true,
                "proxy.test:3128", "user:pa:ss", 0, ""), c);
        assertTrue(ServerConfigParser.hasActiveKeyword(f, "verbose"));
        // A keyword behind # does not count as active.
        assertFalse(ServerConfigParser.hasActiveKeyword(f, "debug"));
        // The keyword match ignores case: TRANSPORT_V2 in the file matches transport_v2.
        assertTrue(ServerConfigParser.hasActiveKeyword(f, "transport_v2"));
        // A missing file gives false rather than an exception.
        assertFalse(ServerConfigParser.hasActiveKeyword(dir.resolve("none.txt"), "verbose"));

        // An empty proxy address turns the proxy off even after proxy_enable.
        Files.writeString(f, "proxy_enable\nproxyAddrPort,,\n");
        assertFalse(ServerConfigParser.parse(f).proxyEnable());
        // A bad number fails the load, so DesktopMain falls back to the defaults.
        Files.writeString(f, "uri_get_len_max,lots,\n");
        assertThrows(NumberFormatException.class, () -> ServerConfigParser.parse(f));
    }

    @Test
    void missingServerFileIsWrittenWithDefaultServerAndRoot() throws Exception {
        Path f = dir.resolve("server.txt");
        // Parsing a file that does not exist first writes it with three lines and then reads those
        // lines back.
        AppConfig c = ServerConfigParser.parse(f);
        assertEquals("version,1,\nserver,https://server.example,\nroot_dir,service-preprod,\n", Files.readString(f));
        assertEquals("https://server.example", c.server());
        // No uri_get_len_max line is written, so the value stays at the default of 2000.
        assertEquals(AppConfig.defaults().uriGetLenMax(), c.uriGetLenMax());
    }

    @Test
    void repositorySeedsBundledFilesOnceAndReturnsRawRegistryLines() throws Exception {
        // The cfg folder does not exist yet, so loadServerConfig seeds server.txt, which is where
        // service-preprod comes from.
        FileResourceStore store = new FileResourceStore(dir.resolve("cfg"));
        FileConfigRepository repo = new FileConfigRepository(store);
        AppConfig c = repo.loadServerConfig();
        assertEquals("service-preprod", c.rootDir());
        List<String> lines = repo.loadAidRegistry();
        // Registry lines come back raw, with # comments kept, so the callers must skip them.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("#")));
        assertTrue(lines.contains("315449432E49434131"));

        // Existing user files, even empty ones, are never overwritten.
        Files.writeString(store.resolveUserFile("po_scan_AID_Registry.cfg"), "");
        // An existing empty file yields an empty list, not the bundled lines.
        assertEquals(List.of(), repo.loadAidRegistry());
        // A name with no bundled resource becomes an empty file.
        store.ensureUserFileFromBundledIfMissing("config.txt");
        assertEquals("", Files.readString(store.resolveUserFile("config.txt")));
    }
}
