/*
 * Starts one agent over v1 long polling in @BeforeAll and runs the tests in @Order sequence
 * against it, so they share the frame, the dumps folder and the card and SAM contents. Commands go
 * to the agent as "reader:hex" strings through the harness's send and sendOk, and answers are
 * compared as hex ending in a status word. Order matters: the bulk writes in order 9 leave 0C in
 * record 1 of SFI 09, and order 10 expects exactly those bytes after its own write. Orders 11 and
 * 12 remove and restore readers through their files, order 13 stops the gateway, and order 14 only
 * quits.
 */
package com.quavezo.intertool.desktop;

import static com.quavezo.intertool.desktop.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.smartcardio.Card;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The agent as a user starts it (v1 long polling), driven from the gateway stand-in's operator side. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopV1Test {
    /**
     * The ATR the card sample reports. It is logged as the card CSN and returned by 255:01
     * followed by 9000.
     */
    static final String ATR = "3B8A8001803180641122334490008A";
    @TempDir static Path dir;
    static AgentHarness h;
    static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        h = new AgentHarness(dir);
        // The harness's server.txt plus a uri_get_len_max line of 2000. Order 7 expects the
        // full-registry dump to be uploaded by POST and a single-AID dump by GET.
        Files.writeString(dir.resolve("server.txt"), h.serverTxt("uri_get_len_max,2000,"));
        frame = h.start(dir);
        // Waiting for both the handshake and the first card CSN log means every test starts with
        // the agent connected and the card read.
        await("handshake", () -> h.gateway.agentCid() == 7);
        awaitLog(frame, "Card CSN: ");
    }

    @AfterAll
    static void stop() {
        h.gateway.stop();
    }

    static JsonObject lastDump() throws Exception {
        try (Stream<Path> s = Files.list(dir.resolve("dumps"))) {
            // The dump picked is the path that sorts last as a string. An empty dumps folder makes
            // orElseThrow fail.
            Path f = s.max(Comparator.comparing(Path::toString)).orElseThrow();
            // Only the "applications" object is returned, keyed by AID. record() shows its layout
            // below that key.
            return JsonParser.parseString(Files.readString(f)).getAsJsonObject().getAsJsonObject("applications");
        }
    }

    static long agentWindows() {
        // Disposed frames are not displayable, so only live JFrames are counted.
        return java.util.Arrays.stream(java.awt.Frame.getFrames()).filter(f -> f instanceof JFrame && f.isDisplayable()).count();
    }

    static String record(JsonObject apps, String aid, String sfi, String rec) {
        // Walks AID, then files, SFI, rec and the record key. A missing level yields null, and the
        // next call on it throws a NullPointerException.
        return apps.getAsJsonObject(aid).getAsJsonObject("files").getAsJsonObject(sfi).getAsJsonObject("rec")
                .get(rec).getAsString();
    }

    /** F0 for AID1, Calypso rev 3, key 1. */
    static String f0(String sub, String sfi, String rec, String data) {
        // Data is prefixed with its byte count as two hex digits. For example, "AB" repeated 29
        // times is 58 hex characters, giving 29 bytes and the prefix 1D. Null data adds nothing.
        String d = data == null ? "" : String.format("%02X", data.length() / 2) + data;
        return "255:F0" + sub + "000301" + sfi + rec + "000009" + AID1 + d;
    }

    @Test
    @Order(1)
    void windowShowsReadersIdentityServerAndLinkState() throws Exception {
        // The status label is updated asynchronously, so it is awaited before the exact list is
        // checked.
        await("green", () -> labels(frame).contains("Connected, card on reader, SAM unlocked"));
        // subList(1, 9) skips label 0, the agent version, whose text is only checked by its prefix
        // below.
        assertEquals(java.util.List.of("Card Reader: " + CARD, "SAM Reader: " + SAM, "User CID: 7",
                "SAM Number: 12345678", "Server: http://127.0.0.1:" + h.gateway.port(), "Root dir: gw", "AID restrict: ",
                "Connected, card on reader, SAM unlocked"), labels(frame).subList(1, 9));
        assertTrue(labels(frame).get(0).startsWith("Agent Version: "));
        // Once a SAM reader is present, config.txt names both readers.
        assertEquals("version,1,\nreader," + CARD + "," + SAM + ",\n", Files.readString(dir.resolve("config.txt")));
        assertTrue(Files.readString(dir.resolve("po_scan_AID_Registry.cfg")).contains(AID2));
        String log = log(frame);
        assertTrue(log.contains("Config directory: " + dir), log);
        assertTrue(log.contains("Card CSN: " + ATR + " (ISO 14443-A)"), log);
        // Showing the log makes the window 600 pixels high, and hiding it shrinks the window
        // again.
        click(frame, "Show log");
        assertEquals(600, onEdt(frame::getHeight));
        click(frame, "Hide log");
        assertTrue(onEdt(frame::getHeight) < 600);
    }

    @Test
    @Order(2)
    void secondCopyFromTheSameFolderIsRefused() throws Exception {
        // Swing's hidden owner frame of the ownerless warning is a Frame but not a JFrame.
        long frames = agentWindows();
        // EXITS is cleared so the wait below sees only the exit code recorded after this second
        // launch.
        EXITS.clear();
        // A second launch in the same JVM and from the same folder must show a warning and exit
        // with code 0 instead of opening a window.
        DesktopMain.main(new String[0]);
        await("warning", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .anyMatch(w -> w instanceof javax.swing.JDialog d && d.isShowing()));
        javax.swing.JDialog warning = (javax.swing.JDialog) java.util.Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w instanceof javax.swing.JDialog d && d.isShowing()).findFirst().orElseThrow();
        assertTrue(String.join(" ", labels(warning)).contains("is already running from this installation folder"));
        clickLater(warning, "OK");
        await("exit", () -> EXITS.contains(0));
        // An unchanged frame count shows the second launch opened no agent window, and the first
        // window must still be showing.
        assertEquals(frames, agentWindows(), "no second agent window");
        assertTrue(frame.isShowing());
    }

    @Test
    @Order(3)
    void agentVersionReaderIndicesAndCardAtr() throws Exception {
        assertEquals("002200019000", h.sendOk("255:00"));
        assertEquals(ATR + "9000", h.sendOk("255:01"));
    }

    @Test
    @Order(4)
    void cardAndSamApdusAndTheirErrorAnswers() throws Exception {
        assertTrue(h.sendOk("0:00 A4 04 00 09 " + AID1 + " 00").matches("6F23.*1A2B3C4D53070A3C2005141001" + "9000"));
        assertEquals("053531004E20", h.sendOk("0:00B2013C%").substring(0, 12));
        assertTrue(h.sendOk("1:8084000004").matches("[0-9A-F]{8}9000"));
        // Malformed commands get 8F00: an odd number of hex digits, or the "+" prefix. An unknown
        // reader index 9 or an unknown 255 sub-command gets 6E00.
        assertEquals("8F00", h.sendOk("0:00B2013"));
        assertEquals("8F00", h.sendOk("+0:00"));
        assertEquals("6E00", h.sendOk("9:00B2013C1D"));
        assertEquals("6E00", h.sendOk("255:7F"));
    }

    @Test
    @Order(5)
    void applicationListAsFeTlvs() throws Exception {
        // Each registry AID comes back as an FE tag, then 09, then the AID, in registry order,
        // with 9000 at the end.
        assertEquals("FE09" + AID1 + "FE09" + AID2 + "9000", h.sendOk("255:03"));
    }

    @Test
    @Order(6)
    void batchedCommandsStopOrGoOnAtAStatusError() throws Exception {
        // This batch holds three wrapped commands, and the middle one fails with 6A82. With 05 the
        // agent stops at that error and answers only its status. With 06 it goes on and wraps
        // every answer as 66 plus a length: 4 challenge bytes plus 9000 give 06, while a lone 6A82
        // gives 02.
        String batch = "550105808400000455000500B2017C1D5501058084000004";
        assertEquals("6A82", h.sendOk("255:05" + batch));
        assertTrue(h.sendOk("255:06" + batch).matches("6606[0-9A-F]{8}9000" + "66026A82" + "6606[0-9A-F]{8}9000"));
        // A stray trailing byte after the last wrapped command gives 5000. A command cut short, or
        // a bare 5501, gives 8F00.
        assertEquals("5000", h.sendOk("255:05550105808400000477"));
        assertEquals("8F00", h.sendOk("255:0555010580840000"));
        assertEquals("8F00", h.sendOk("255:065501"));
    }

    @Test
    @Order(7)
    void dumpsOfAllRegistryAidsByPostAndOfOneAidByGet() throws Exception {
        // FF asks for every AID in the registry. The check below expects exactly AID1 and AID2 in
        // the saved dump.
        assertTrue(h.sendOk("255:02FF").matches("0000000[0-9A-F]{9}9000"));
        JsonObject all = lastDump();
        assertEquals(java.util.Set.of(AID1, AID2), all.keySet());
        assertEquals("053531004E20" + "00".repeat(10) + "112233445566778899AABBCCDD", record(all, AID1, "07", "01"));
        assertEquals("00112233445566778899AABBCCDDEEFF10213243546576879" + "8A9BACBDCEDFE0F0F1E2D3C4B5A69788796A5B4C3D2E1F0",
                record(all, AID1, "1A", "00"));
        assertEquals("00002A", record(all, AID2, "0A", "01").substring(0, 6));
        assertTrue(h.sendOk("255:02" + AID2).endsWith("9000"));
        assertEquals(java.util.Set.of(AID2), lastDump().keySet());
        // The gateway log has to show one dump upload by POST and one by GET.
        assertTrue(h.gateway.log().stream().anyMatch(l -> l.contains("dump saved") && l.endsWith("POST)")));
        assertTrue(h.gateway.log().stream().anyMatch(l -> l.contains("dump saved") && l.endsWith("GET)")));
    }

    @Test
    @Order(8)
    void secureRecordWritesF0AndTheirStepCodes() throws Exception {
        // 29 bytes is accepted here, while 30 bytes at order 252's call is refused with step code
        // F2 and 6700.
        String data = "AB".repeat(29);
        assertEquals("9000", h.sendOk(f0("01", "07", "01", data)));
        assertEquals("9000", h.sendOk(f0("02", "08", "00", "CAFEBABE")));
        // After sub-command 03 the application selects with 6283, and after 04 it selects with
        // 9000 again. So 04 undoes what 03 did.
        assertEquals("9000", h.sendOk(f0("03", "07", "01", null)));
        assertTrue(h.sendOk("0:00A4040009" + AID1 + "00").endsWith("6283"));
        assertEquals("9000", h.sendOk(f0("04", "07", "01", null)));
        assertTrue(h.sendOk("0:00A4040009" + AID1 + "00").endsWith("9000"));
        h.sendOk("255:02" + AID1);
        JsonObject apps = lastDump();
        assertEquals(data, record(apps, AID1, "07", "01"));
        // Sub-command 02 with record 00 leaves CAFEBABE, zero-padded to 29 bytes, in record 01 of
        // SFI 08.
        assertEquals("CAFEBABE" + "00".repeat(25), record(apps, AID1, "08", "01"));
        assertEquals("3011223344", record(apps, AID1, "08", "02").substring(0, 10));

        // A failed write answers a step code byte and then the card status. For example, record 05
        // fails at step 04 with 6A83.
        assertEquals("F26700", h.sendOk(f0("01", "07", "01", "AB".repeat(30))));
        assertEquals("046A83", h.sendOk(f0("01", "07", "05", "01")));
        // With a different AID, the write fails at step 01 with 6A82.
        assertEquals("016A82", h.sendOk("255:F001000301070100000" + "9315449432E49434139" + "0101"));
        // A command cut off before the AID, or one with bytes after the data, is malformed and
        // gets 8F00.
        assertEquals("8F00", h.sendOk("255:F0010003010701"));
        assertEquals("8F00", h.sendOk(f0("01", "07", "01", null) + "10AB"));
    }

    @Test
    @Order(9)
    void bulkWritesF1RollTheSessionOverAndCount() throws Exception {
        StringBuilder apdu = new StringBuilder("255:F1AA09" + AID1);
        for (int i = 0; i < 13; i++) {
            // Thirteen 29-byte writes to SFI 09, where entry i writes record i % 4 + 1 filled with
            // byte i. So record 1 gets i = 0, 4, 8, 12 and record 4 gets i = 3, 7, 11.
            apdu.append(String.format("EE0902%02X1D", i % 4 + 1)).append(String.format("%02X", i).repeat(29));
        }
        apdu.append("EE0502010411111111");
        // The final entry fails with 6A82. The counters 0D01 read as 13 records written and 1
        // failed, matching the other answers below: 0101, 0002 and 0200.
        assertEquals("EE0501066A82" + "0D01" + "9000", h.sendOk(apdu.toString()));
        // The 13 writes do not fit in one session, which the agent logs; per the test, it rolls
        // over to a new session and keeps going.
        awaitLog(frame, "update_data_size exceeds session_mod_size: 430");
        h.sendOk("255:02" + AID1);
        JsonObject apps = lastDump();
        // The last write to record 1 is i = 12, hence 0C. The last write to record 4 is i = 11,
        // hence 0B.
        assertEquals("0C".repeat(29), record(apps, AID1, "09", "01"));
        assertEquals("0B".repeat(29), record(apps, AID1, "09", "04"));
        assertEquals("AA016A82" + "0001" + "9000", h.sendOk("255:F1AA09315449432E49434139"));

        // A failed record or select is skipped whole; a new AA first closes the open session.
        assertEquals("EE0501066A82" + "0101" + "9000",
                h.sendOk("255:F1AA09" + AID1 + "EE0502010400000000" + "EE0902041D" + "77".repeat(29)));
        // The select of an unknown AID fails, so the write after it fails with 6700 and record 2
        // keeps 09 from i = 9 above, as checked at the end.
        assertEquals("AA016A82" + "EE0902026700" + "0002" + "9000",
                h.sendOk("255:F1AA09" + AID1 + "AA07A0000004040125" + "EE0902021D" + "66".repeat(29)));
        // Two selects in one command, each followed by a write, give two successes and no
        // failures.
        assertEquals("0200" + "9000", h.sendOk("255:F1AA09" + AID1 + "EE0902031D" + "55".repeat(29)
                + "AA09" + AID2 + "EE0702011D" + "44".repeat(29)));
        h.sendOk("255:02FF");
        apps = lastDump();
        assertEquals("77".repeat(29), record(apps, AID1, "09", "04"));
        assertEquals("09".repeat(29), record(apps, AID1, "09", "02"));
        assertEquals("55".repeat(29), record(apps, AID1, "09", "03"));
        assertEquals("44".repeat(29), record(apps, AID2, "07", "01"));
    }

    @Test
    @Order(10)
    void secureSessionScriptF2() throws Exception {
        String open = "4F5304008A0B39";
        // A select, the open and the CC-wrapped commands succeed. The write puts 9988776655 over
        // the start of record 1, leaving 24 bytes of 0C from order 9.
        assertEquals("9000", h.sendOk("255:F2AA09" + AID1 + open + "CC0A00DC014C059988776655CC0500B2014C1D4353"));
        h.sendOk("255:02" + AID1);
        assertEquals("9988776655" + "0C".repeat(24), record(lastDump(), AID1, "09", "01"));
        // Without the open, the script fails with 06006985. An open without a select fails with
        // 046985, a stray byte gives 5000, and a write to record 09 gives 06006A83.
        assertEquals("06006985", h.sendOk("255:F2AA09" + AID1 + "CC0500B2014C1D"));
        assertEquals("046985", h.sendOk("255:F2" + open));
        assertEquals("5000", h.sendOk("255:F2AA09" + AID1 + "77"));
        assertEquals("06006A83", h.sendOk("255:F2AA09" + AID1 + open + "CC0A00DC094C0599887766554353"));
    }

    @Test
    @Order(11)
    void loopReportsStatusConfigMetadataCardAndReaderEvents() throws Exception {
        // A config request from the gateway's operator side is answered with message 4 and the
        // agent's config text.
        assertEquals("msg=4 res=this is my config", h.gateway.command(-1, 1, "", 30));
        assertTrue(h.gateway.log().stream().anyMatch(l -> l.contains("v1 status cid=7") && l.endsWith("res=3," + ATR)));
        // An AID restriction sent by the gateway must appear on the AID restrict label.
        h.gateway.command(-1, -4, "7:" + AID2, 30);
        await("AID restriction", () -> labels(frame).contains("AID restrict: " + AID2));

        // Emptying the card reader's file removes the card. Card commands and 255:01 then answer
        // 6F00.
        h.writeReader(CARD, "");
        awaitLog(frame, "Card removed");
        await("blue", () -> labels(frame).contains("Connected, no card on reader"));
        assertEquals("6F00", h.sendOk("255:01"));
        assertEquals("6F00", h.sendOk("0:00B2013C1D"));
        h.writeReader(CARD, h.sample(CARD));
        // Two "Card CSN: " lines, the start-up one and this one, split the log into three parts.
        await("card back", () -> log(frame).split("Card CSN: ").length == 3);

        Path sam = h.readers.resolve(SAM);
        // Moving the SAM file away drops a reader, so SAM commands answer 7F00 until it is moved
        // back.
        Files.move(sam, dir.resolve("sam.off"));
        awaitLog(frame, "Readers changed: count=1");
        assertEquals("7F00", h.sendOk("1:8084000004"));
        Files.move(dir.resolve("sam.off"), sam);
        awaitLog(frame, "Readers changed: count=2");
        await("green", () -> labels(frame).contains("Connected, card on reader, SAM unlocked"));

        // An empty SAM file makes a SAM command fail with message -1 and cardError instead of a
        // status word.
        h.writeReader(SAM, "");
        assertEquals("msg=-1 res=cardError", h.send("1:8084000004"));
        h.writeReader(SAM, h.sample(SAM));
        // The check is repeated until the SAM answers again after its file is restored.
        await("SAM back", () -> h.sendOk("1:8084000004").endsWith("9000"));
    }

    @Test
    @Order(12)
    void lostCardSessionRestartsTheProxy() throws Exception {
        h.sendOk("255:00");
        // The agent now holds its next poll; the card session dies and the card goes before it returns.
        Card card = TerminalFactory.getDefault().terminals().getTerminal(CARD).connect("*");
        card.disconnect(false);
        h.writeReader(CARD, "");
        h.gateway.command(-1, 2, "0:00B2013C1D", 3);
        awaitLog(frame, "Card was disconnected; restarting proxy.");
        // Two RES_RESET lines mean the start-up handshake plus one more after the proxy restarted.
        await("second handshake", () -> h.gateway.log().stream().filter(l -> l.contains("v1 RES_RESET")).count() == 2);
        h.writeReader(CARD, h.sample(CARD));
        await("card after restart", () -> h.sendOk("255:01").equals(ATR + "9000"));
    }

    @Test
    @Order(13)
    void twoHttpErrorsInARowStopTheLoop() throws Exception {
        // With the gateway stopped, polls fail. After two HTTP errors in a row the agent stops its
        // proxy thread and shows the gray state.
        h.gateway.stop();
        awaitLog(frame, "Gateway HTTP error (2)");
        awaitLog(frame, "Stopping proxy: ");
        awaitLog(frame, "Proxy thread stopped");
        await("gray", () -> labels(frame).contains("Not connected to server"));
    }

    @Test
    @Order(14)
    void quitStopsAndExits() throws Exception {
        // Quitting disposes the frame, so this must be the last test.
        quit(frame);
        assertFalse(frame.isDisplayable());
    }
}
