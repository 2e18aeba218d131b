/*
 * Checks the Calypso codec pieces on byte strings instead of a reader. FciParser fills a
 * CalypsoApp from an FCI, and DumpAppEngine writes an application's JSON through
 * CalypsoOperations, answered from a map of scripted responses. ApplicationsTlvFormatter builds
 * the application list, and two static helpers shape secure-session APDUs.
 */
package com.quavezo.intertool.core.domain;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** FCI decoding, dump JSON, the FE application list, and the APDU shaping of secure sessions. */
class CalypsoCodecTest {
    /** FCI of AID 315449432E49434131, serial 0000000012345678, startup 0A3C2F05141001, then 9000. */
    static final String FCI = "6F238409315449432E49434131A516BF0C13C708000000001234567853070A3C2F051410019000";

    @Test
    void fciGivesAidSerialAndStartupInfo() {
        byte[] fci = Hex.parseStrict(FCI);
        CalypsoApp app = new CalypsoApp();
        // The length passed is the whole array, including the trailing 9000.
        FciParser.clappFromFci(app, fci, fci.length);
        assertEquals("315449432E49434131", Hex.toHex(app.aid, 0, app.aidLen));
        assertEquals("0000000012345678", Hex.toHex(app.csn, 0, app.csnLen));
        // Startup info 0A3C2F05141001 gives these fields from its 1st, 3rd, 4th and 7th bytes: 0A,
        // 2F, 05 and 01.
        assertEquals(0x0A, app.byteSel);
        assertEquals(0x2F, app.calypsoRevision);
        assertEquals(0x05, app.appSubtype);
        assertEquals(0x01, app.softwareRevision);

        CalypsoApp shortOne = new CalypsoApp();
        // 23 bytes end inside the serial's TLV, and aidLen stays 0: a cut FCI leaves even the AID
        // unset.
        FciParser.clappFromFci(shortOne, fci, 23);
        assertEquals(0, shortOne.aidLen);
        byte[] badLen = fci.clone();
        // Byte 3 is the AID length, 09; 21 runs past the data, so the FCI is rejected.
        badLen[3] = 21;
        FciParser.clappFromFci(shortOne, badLen, badLen.length);
        assertEquals(0, shortOne.aidLen);
        CalypsoApp noStartup = new CalypsoApp();
        // 36 bytes keep the serial but cut the last startup byte and the 9000. The serial is still
        // read, but calypsoRevision stays 0.
        FciParser.clappFromFci(noStartup, java.util.Arrays.copyOf(fci, 36), 36);
        assertEquals("0000000012345678", Hex.toHex(noStartup.csn, 0, noStartup.csnLen));
        assertEquals(0, noStartup.calypsoRevision);
    }

    /** A card whose answers come from {@code answers} (command hex to response hex), else 6A82. */
    static CalypsoOperations card(Map<String, String> answers) {
        // The handler reads the second argument as the command bytes, which matches transmit(slot,
        // commandApdu). The reported duration is 0.
        return new CalypsoOperations((SmartcardTransport) Proxy.newProxyInstance(SmartcardTransport.class.getClassLoader(),
                new Class<?>[] {SmartcardTransport.class}, (p, m, a) -> new TransmitResult(
                        Hex.parseStrict(answers.getOrDefault(Hex.toHex((byte[]) a[1]), "6A82")), 0)), null);
    }

    @Test
    void dumpStaysJsonWhenARecordOrTheFirstEfIsMissing() throws Exception {
        String select = "00A4040009315449432E4943413100";
        String ef = "8517070402" + "1D03" + "00".repeat(18) + "9000";
        StringBuilder db = new StringBuilder("{");
        // Record 1 answers 1122 and record 2 answers 6A83. The JSON below keeps the failed record
        // as an empty string, so the output still parses.
        new DumpAppEngine(card(Map.of(select, FCI, "00A40900020000", "9000", "00A40200020000", ef,
                "00B201041D", "11229000", "00B202041D", "6A83")), null)
                .dumpApp(db, "315449432E49434131", null, new long[1], 0);
        // db starts with "{" and dumpApp appends members, so the closing brace is added here to
        // parse it.
        JsonObject files = JsonParser.parseString(db + "}").getAsJsonObject()
                .getAsJsonObject("315449432E49434131").getAsJsonObject("files");
        assertEquals("{\"01\":\"1122\",\"02\":\"\"}", files.getAsJsonObject("07").getAsJsonObject("rec").toString());

        // Keeps only the opening brace for the second run.
        db.setLength(1);
        // 00A40200020000 is not in this map, so it gets 6A82. The engine then selects 202A and
        // reads record 1 with P2 54, which is SFI 0A shifted left by 3 plus 4, matching the key 0A
        // below.
        new DumpAppEngine(card(Map.of(select, FCI, "00A40900020000", "9000", "00A4000002202A19", ef,
                "00B201541D", "00002A9000")), null)
                .dumpApp(db, "315449432E49434131", null, new long[1], 0);
        files = JsonParser.parseString(db + "}").getAsJsonObject()
                .getAsJsonObject("315449432E49434131").getAsJsonObject("files");
        // The status word 9000 is stripped from the record data.
        assertEquals("00002A", files.getAsJsonObject("0A").getAsJsonObject("rec").get("01").getAsString());
    }

    @Test
    void applicationListIsFeTlvsThen9000() throws Exception {
        CardSnapshot card = new CardSnapshot();
        // An empty snapshot yields only the 9000 status.
        assertEquals("9000", Hex.toHex(ApplicationsTlvFormatter.format(card)));
        card.appCount = 3;
        byte[] fci = Hex.parseStrict(FCI);
        FciParser.clappFromFci(card.apps[0], fci, fci.length);
        card.apps[2].aidLen = 2;
        card.apps[2].aid[0] = (byte) 0xA0;
        // With appCount 3: app 0 comes from the FCI, app 1 has aidLen 0 and is skipped, and app 2
        // gives FE02A000 because its second AID byte is still zero.
        assertEquals("FE09315449432E49434131FE02A0009000", Hex.toHex(ApplicationsTlvFormatter.format(card)));
    }

    @Test
    void digestInputDropsOnlyATrailingLe() {
        // A 5-byte command stays whole.
        assertEquals("00B2013C1D", Hex.toHex(CalypsoOperations.commandBytesForDigest(Hex.parseStrict("00B2013C1D"))));
        // Lc 02 covers exactly 1122, so nothing is dropped.
        assertEquals("00DC013C021122", Hex.toHex(CalypsoOperations.commandBytesForDigest(Hex.parseStrict("00DC013C021122"))));
        // After Lc 04 and four data bytes, the single extra 00 is dropped as Le.
        assertEquals("008A0B3904AABBCCDD", Hex.toHex(CalypsoOperations.commandBytesForDigest(Hex.parseStrict("008A0B3904AABBCCDD00"))));
        assertEquals("008A0B3904AABBCCDD", Hex.toHex(CalypsoOperations.commandBytesForDigest(Hex.parseStrict("008A0B3904AABBCCDD000000"))));
        // Extended form: Lc 000002 covers AABB, and the 2-byte Le 0000 is dropped.
        assertEquals("00DC0000000002AABB", Hex.toHex(CalypsoOperations.commandBytesForDigest(Hex.parseStrict("00DC0000000002AABB0000"))));
    }

    @Test
    void openSessionApduIsCompletedWithTheChallenge() {
        byte[] ch = Hex.parseStrict("01020304");
        // A bare header gets Lc 04, the challenge and Le 00.
        assertEquals("008A0B39040102030400", Hex.toHex(CalypsoOperations.completeOpenSessionApdu(Hex.parseStrict("008A0B39"), ch)));
        // An existing Lc 04 is not doubled.
        assertEquals("008A0B39040102030400", Hex.toHex(CalypsoOperations.completeOpenSessionApdu(Hex.parseStrict("008A0B3904"), ch)));
        // Lc 05 with AA already present keeps AA and appends the 4 challenge bytes, since 1 + 4 =
        // 5.
        assertEquals("008A0B3905AA0102030400", Hex.toHex(CalypsoOperations.completeOpenSessionApdu(Hex.parseStrict("008A0B3905AA"), ch)));
        // A null command gives just the challenge and Le.
        assertEquals("0102030400", Hex.toHex(CalypsoOperations.completeOpenSessionApdu(null, ch)));
    }
}
