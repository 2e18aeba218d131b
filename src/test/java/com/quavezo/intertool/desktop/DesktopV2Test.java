/*
 * Starts one agent over the v2 transport with its SAM sample edited to report itself locked, and
 * with compressed dumps and a uri_get_len_max of 600 in server.txt. Tests run in @Order sequence
 * on the shared frame. Order 1 unlocks the SAM with a verify command and the later orders run with
 * it unlocked. Heartbeats, hello and bye are checked through lines in the gateway log, and order 4
 * quits the agent.
 */
package com.quavezo.intertool.desktop;

import static com.quavezo.intertool.desktop.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFrame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The agent over the v2 transport, with a locked SAM and compressed dumps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopV2Test {
    @TempDir static Path dir;
    static AgentHarness h;
    static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        h = new AgentHarness(dir);
        // The SAM sample's "locked no" line becomes "locked yes" before the agent starts, so the
        // start-up probe finds the SAM locked.
        h.writeReader(SAM, h.sample(SAM).replace("locked no", "locked yes"));
        Files.writeString(dir.resolve("server.txt"), h.serverTxt("transport_v2", "dump_data_compress", "uri_get_len_max,600,"));
        frame = h.start(dir);
        // The v2 hello carries the same user CID 7 as the v1 handshake.
        await("hello", () -> h.gateway.agentCid() == 7);
        awaitLog(frame, "Card CSN: ");
    }

    @AfterAll
    static void stop() {
        h.gateway.stop();
    }

    @Test
    @Order(1)
    void lockedSamIsProbedAtStartAndUnlockedByVerify() throws Exception {
        await("amber", () -> labels(frame).contains("Connected, card on reader, SAM locked/absent"));
        assertTrue(log(frame).contains("samLocked=true"));
        // While the SAM is locked, an F0 write fails at step 02 with 6985. After the verify below,
        // the same command returns 9000.
        assertEquals("026985", h.sendOk("255:F0010003010701000009" + AID1 + "0101"));
        // A short verify answers 6982 and leaves the SAM locked. The full one answers 9000 and
        // turns the status green.
        assertEquals("6982", h.sendOk("1:802000000400112233"));
        assertEquals("9000", h.sendOk("1:80200000100011223344556677" + "8899AABBCCDDEEFF"));
        await("green", () -> labels(frame).contains("Connected, card on reader, SAM unlocked"));
        assertEquals("9000", h.sendOk("255:F0010003010701000009" + AID1 + "0101"));
    }

    @Test
    @Order(2)
    void commandsRepliesAndErrorsOverTheSession() throws Exception {
        assertEquals("002200019000", h.sendOk("255:00"));
        assertEquals("msg=4 res=this is my config", h.gateway.command(-1, 1, "", 30));
        assertTrue(h.sendOk("255:02" + AID2).endsWith("9000"));
        assertTrue(h.sendOk("255:02FF").endsWith("9000"));
        // With the 600 limit, one dump upload still goes by GET and one by POST, per the gateway
        // log.
        assertTrue(h.gateway.log().stream().anyMatch(l -> l.contains("dump saved") && l.endsWith("GET)")));
        assertTrue(h.gateway.log().stream().anyMatch(l -> l.contains("dump saved") && l.endsWith("POST)")));
        h.writeReader(SAM, "");
        // An emptied SAM file gives cardError. The file is restored so later orders see a working
        // SAM.
        assertEquals("msg=-1 res=cardError", h.send("1:8084000004"));
        h.writeReader(SAM, h.sample(SAM));
    }

    @Test
    @Order(3)
    void heartbeatsOnPresenceChangeAndEveryFiveSeconds() throws Exception {
        long before = h.gateway.log().stream().filter(l -> l.contains("v2 heartbeat")).count();
        h.writeReader(CARD, "");
        // Emptying the card file must produce a heartbeat logged with flags=2 for CID 7.
        await("heartbeat without card", () -> h.gateway.log().stream().anyMatch(l -> l.contains("v2 heartbeat cid=7 flags=2 ")));
        awaitLog(frame, "Card removed");
        h.writeReader(CARD, h.sample(CARD));
        // Two "Card CSN: " lines split the log into three parts once the card is back.
        await("card back", () -> log(frame).split("Card CSN: ").length == 3);
        // Sleeping six seconds spans one five-second period. Counted from before the removal, the
        // test expects at least three more heartbeats.
        Thread.sleep(6000);
        assertTrue(h.gateway.log().stream().filter(l -> l.contains("v2 heartbeat")).count() >= before + 3);
    }

    @Test
    @Order(4)
    void quitAbortsTheStreamAndSaysBye() throws Exception {
        // Quitting must close the v2 stream so that a bye for CID 7 reaches the gateway.
        quit(frame);
        await("bye", () -> h.gateway.log().stream().anyMatch(l -> l.contains("v2 bye cid=7")));
    }
}
