/*
 * Runs the three Calypso secure-session commands a gateway receives as F0, F1 and F2 payloads,
 * each driving card (PO) and SAM exchanges through CalypsoOperations. Every handler first checks
 * that a card is connected (reply 6F00) and a SAM is present (reply 7F00). It then selects an
 * application by AID, reads the card serial number from the FCI, and has the SAM select a
 * diversifier and give a challenge. Next it opens a secure session on the card and seeds the SAM
 * digest with the open-session response. Record commands run inside the session, and the session
 * ends with digestClose, closeSecureSession and digestAuth. Calls share one-element sw and dur
 * arrays, which the CalypsoOperations calls fill with the last status word, and each outcome is
 * written once into a GatewayReply.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoApp;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.domain.FciParser;
import com.quavezo.intertool.core.protocol.ResponseFormatter;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.SmartcardException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handlers for Calypso secure session APDU commands (F0, F1, F2).
 */
public final class SecureSessionHandlers {

    private SecureSessionHandlers() {}

    // ==================== F0 Handler ====================

    /**
     * Handle F0 APDU: Calypso Update Secure Session.
     */
    public static void handleF0(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            byte[] apduIn,
            String sApduHex,
            GatewayReply reply,
            AtomicBoolean stop) throws SmartcardException {

        // Single-element arrays act as out-parameters: each CalypsoOperations call leaves the last
        // status word in sw[0], and dur[0] gathers transmit time, though the F0 replies are always
        // sent with 0 micros.
        long[] dur = {0};
        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
        byte samCLA = (byte) 0x80;

        if (!ctx.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{0x6F, 0x00}, 0);
            return;
        }

        // A 7F00 reply means no SAM, 6F00 means no card, and 8F00 means a malformed F0 payload;
        // every other error reply is a step code followed by the failing status word.
        if (!ctx.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{0x7F, 0x00}, 0);
            return;
        }

        // Parse F0 payload: sub at 1, rev at 3, key/sfi/record at 4..6, aidLen at 9, then aid, dataLen and data
        if (apduIn.length < 10) {
            // Ten bytes are needed because aidLen is read from index 9, even though bytes 0, 2, 7
            // and 8 are never read.
            ctx.trace("F0: APDU length " + apduIn.length + " < header (need 10)");
            reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0);
            return;
        }
        int sub = apduIn[1] & 0xFF;
        int calRev = apduIn[3] & 0xFF;
        byte keyNum = apduIn[4];
        byte sfi = apduIn[5];
        byte numRec = apduIn[6];
        int aidLen = apduIn[9] & 0xFF;

        // This check covers only the AID bytes; the data-length byte is checked separately and
        // only for subcommands 1 and 2, because invalidate and rehabilitate carry no record data.
        if (apduIn.length < 10 + aidLen) {
            ctx.trace("F0: cal rev: " + calRev + " APDU length " + apduIn.length
                    + " < header+aid+dataLen byte (need " + (10 + aidLen)
                    + "); aidLen=" + aidLen);
            reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0);
            return;
        }

        byte[] aidBytes = Arrays.copyOfRange(apduIn, 10, 10 + aidLen);
        String selAid = Hex.toHex(aidBytes);
        ctx.trace("F0: aid(hex)=" + selAid + " aidLen=" + aidLen);

        // Parse data for update/append subcommands
        String sRecord = "";
        // Example: with aidLen=7 the AID fills indexes 10..16, dataLen sits at 17 and the record
        // spans 18..18+dataLen, so dataLen=29 needs at least 47 bytes in total.
        if (sub == 1 || sub == 2) {
            if (apduIn.length < 11 + aidLen) {
                ctx.trace("F0: sub: " + sub + " APDU length " + apduIn.length
                        + " < header+aid+dataLen byte (need " + (11 + aidLen)
                        + "); aidLen=" + aidLen);
                reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0);
                return;
            }
            int dataLen = apduIn[10 + aidLen] & 0xFF;
            int recEnd = 11 + aidLen + dataLen;
            if (apduIn.length < recEnd) {
                ctx.trace("F0: APDU length " + apduIn.length
                        + " < " + recEnd + " (11+aidLen+dataLen); aidLen=" + aidLen
                        + " dataLen=" + dataLen);
                reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0);
                return;
            }
            byte[] recBytes = Arrays.copyOfRange(apduIn, 11 + aidLen, recEnd);
            sRecord = Hex.toHex(recBytes);
            ctx.trace("F0: record(hex)=" + sRecord + " (" + (dataLen * 2) + " hex chars)");
        }

        // Main flow: SelectApplicationByAID -> SelectDiversifier -> GetChallenge -> OpenSecureSession -> record command -> CloseSecureSession
        byte[] poClaH = new byte[1];

        // Step 1: SelectApplicationByAID
        CalypsoOperations.Tx selTx = calypso.selectApplicationTx((byte) 0x00, aidBytes);
        // Select time is added here by hand; the later SAM and card calls receive dur directly.
        dur[0] += selTx.micros();
        sw[0] = calypso.swOf(selTx.response());

        // Both 9000 and the 6283 warning count as a successful select, so the flow can go on to a
        // record command even when the card reports that warning.
        if (!((sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) ||
              (sw[0].sw1() == 0x62 && sw[0].sw2() == (byte) 0x83))) {
            // Error replies are a step code followed by the status word: 01 select, 02
            // diversifier, 03 challenge, 04 open, 05 digest init, F2 record command, then A1, A2
            // and A3 for the three closing steps.
            reply.setHexPayload(new byte[]{0x01, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Parse FCI for the serial number
        CalypsoApp app = new CalypsoApp();
        FciParser.clappFromFci(app, selTx.response(), selTx.response().length);
        // Only the first csnLen bytes of the parsed serial number are used to diversify the SAM
        // key.
        byte[] csn = Arrays.copyOf(app.csn, app.csnLen);

        // Step 2: SelectDiversifier
        calypso.selectDiversifier(samCLA, csn, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{0x02, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 3: GetChallenge
        byte[] challenge = calypso.getChallenge(samCLA, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{0x03, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 4: OpenSecureSession
        byte[] kif = new byte[1];
        byte[] kvc = new byte[1];
        // poClaH is handed to openSecureSession as an out-parameter, and poClaH[0] is then used as
        // the card class byte for the record command and the session close.
        byte[] sessionDigest = calypso.openSecureSession(calRev, poClaH, challenge, keyNum, sfi, numRec, kif, kvc, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{0x04, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 5: DigestInit
        calypso.digestInit(samCLA, kif[0], kvc[0], sessionDigest, sessionDigest.length, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{0x05, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 6: record command selected by sub
        switch (sub) {
            case 1: // update
                calypso.updateRecord(poClaH[0], samCLA, sfi, numRec, sRecord, sw, dur);
                break;
            case 2: // append
                calypso.appendRecord(poClaH[0], samCLA, sfi, sRecord, sw, dur);
                break;
            case 3: // invalidate
                calypso.invalidate(poClaH[0], samCLA, sRecord, sw, dur);
                break;
            case 4: // rehabilitate
                calypso.rehabilitate(poClaH[0], samCLA, sRecord, sw, dur);
                break;
            default:
                // An unknown subcommand sends no record command, yet the session is still closed
                // and authenticated as if it had succeeded.
                sw[0] = new CalypsoOperations.Sw((byte) 0x90, (byte) 0x00);
                break;
        }

        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xF2, sw[0].sw1(), sw[0].sw2()}, 0);
            // The open card and SAM session is closed on a best-effort basis.
            tryCloseSecureSession(calypso, poClaH[0], samCLA, sw, dur);
            return;
        }

        // Step 7: DigestClose (get session)
        String halfSessSam = calypso.digestClose(samCLA, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA1, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 8: CloseSecureSession
        String halfSessPo = calypso.closeSecureSession(poClaH[0], halfSessSam, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA2, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Step 9: DigestAuthenticate
        calypso.digestAuth(samCLA, halfSessPo, sw, dur);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA3, sw[0].sw1(), sw[0].sw2()}, 0);
            return;
        }

        // Success
        reply.setHexPayload(new byte[]{(byte) 0x90, 0x00}, 0);
    }

    // ==================== F1 Handler ====================

    /**
     * Handle F1 APDU: Calypso Secure Session Update (multi-record).
     */
    public static void handleF1(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            byte[] apduIn,
            String sApduHex,
            GatewayReply reply,
            AtomicBoolean stop) throws SmartcardException {

        if (!ctx.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{0x6F, 0x00}, 0);
            return;
        }

        if (!ctx.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{0x7F, 0x00}, 0);
            return;
        }

        // Defaults apply until an AA tag selects an application and sets calRev and the serial
        // number from its FCI; EE records met before any AA use revision 3 and an empty serial
        // number.
        int calRev = 3;
        byte poCLA = 0x00;
        byte samCLA = (byte) 0x80;
        byte keyNum = 0x01;
        int updateCounter = 0;
        int errorCounter = 0;
        int sessionModSize = 0;
        int updateDataSize = 0;
        boolean sessionOpenStatus = false;
        byte[] poClaH = new byte[1];
        // sw[0] starts out null, so every branch sets it before reading it.
        CalypsoOperations.Sw[] sw = new CalypsoOperations.Sw[1];
        long[] dur = new long[1];
        String selectedAidHex = "";
        byte[] selectedCsn = new byte[0];

        // The reply is built as a list of error entries (AA 01 sw1 sw2 or EE sfi numRec phase sw1
        // sw2), followed by the update count, the error count and 9000.
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);

        // The payload is scanned byte by byte: AA and EE start entries, a 00 byte ends the scan,
        // and any other byte is skipped as a single byte.
        for (int i = 0; i < apduIn.length; i++) {
            int tag = apduIn[i] & 0xFF;

            if (tag == 0x00) break;
            switch (tag) {
                case 0xAA: {
                    // Select DF by AID
                    if (i + 1 >= apduIn.length) {
                        appendAaError(out, (byte) 0x6F, (byte) 0x00);
                        errorCounter++;
                        // Setting i past the end makes the for loop stop after this break, which
                        // leaves only the switch.
                        i = apduIn.length;
                        break;
                    }
                    int aidLen = apduIn[i + 1] & 0xFF;
                    int aidStart = i + 2;
                    int aidEnd = aidStart + aidLen;
                    if (aidLen == 0 || aidEnd > apduIn.length) {
                        appendAaError(out, (byte) 0x6F, (byte) 0x00);
                        errorCounter++;
                        i = apduIn.length;
                        break;
                    }
                    byte[] aidBytes = Arrays.copyOfRange(apduIn, aidStart, aidEnd);
                    selectedAidHex = Hex.toHex(aidBytes);
                    ctx.trace("F1: tag AA aid=" + selectedAidHex);
                    // Set one short of the next tag because the for loop adds one.
                    i = aidEnd - 1;

                    // A session still open on the previous application is closed before the
                    // select, which would abort it, and the next EE record opens a new one.
                    if (sessionOpenStatus) {
                        tryCloseSecureSession(calypso, poClaH[0], samCLA, sw, dur);
                        sessionOpenStatus = false;
                        updateDataSize = 0;
                    }

                    CalypsoOperations.Tx selTx = calypso.selectApplicationTx((byte) 0x00, aidBytes);
                    sw[0] = calypso.swOf(selTx.response());
                    if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                        appendAaError(out, sw[0].sw1(), sw[0].sw2());
                        errorCounter++;
                        // The previous application's serial number no longer applies.
                        selectedCsn = new byte[0];
                        break;
                    }

                    CalypsoApp app = new CalypsoApp();
                    FciParser.clappFromFci(app, selTx.response(), selTx.response().length);
                    selectedCsn = Arrays.copyOf(app.csn, app.csnLen);
                    // Example: a revision byte of 0x24 gives revision 3, and 0x1F gives revision
                    // 2.
                    calRev = (app.calypsoRevision & 0xFF) >= 0x20 ? 3 : 2;
                    poCLA = (calRev >= 3) ? (byte) 0x00 : (byte) 0x94;

                    ctx.trace("F1: selected aid OK, calRevByte="
                            + String.format("%02X", app.calypsoRevision & 0xFF)
                            + " calRev=" + calRev
                            + " poCLA=" + String.format("%02X", poCLA & 0xFF));

                    // Session modification size: the first startup-info byte of the FCI, at
                    // response offset aidLen + 21, which FciParser reads as byteSel.
                    sessionModSize = (int) Math.pow(2, (app.byteSel + 25) / 4.0);
                    ctx.trace("session_mod_size:"
                            + String.format("%02X", app.byteSel & 0xFF)
                            + " -->" + String.format("%d", sessionModSize));
                    break;
                }
                case 0xEE: {
                    // Record write
                    if (i + 4 >= apduIn.length) {
                        appendEeError(out, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x6F, (byte) 0x00);
                        errorCounter++;
                        i = apduIn.length;
                        break;
                    }
                    int p = i + 1;
                    byte sfi = apduIn[p++];
                    byte fileType = apduIn[p++];
                    byte numRec = apduIn[p++];
                    int recSize = apduIn[p++] & 0xFF;
                    if (p + recSize > apduIn.length) {
                        appendEeError(out, sfi, numRec, (byte) 0x02, (byte) 0x6F, (byte) 0x00);
                        errorCounter++;
                        i = apduIn.length;
                        break;
                    }

                    byte[] recBytes = Arrays.copyOfRange(apduIn, p, p + recSize);
                    String sRecord = Hex.toHex(recBytes);
                    // Moves past the record data, also when the record fails; the loop's increment
                    // then lands on the next tag.
                    i = p + recSize - 1;
                    ctx.trace("F1: tag EE aid=" + selectedAidHex
                            + " fileType=" + String.format("%02X", fileType & 0xFF)
                            + " sfi=" + String.format("%02X", sfi & 0xFF)
                            + " numRec=" + String.format("%02X", numRec & 0xFF)
                            + " recSize=" + recSize);

                    sw[0] = new CalypsoOperations.Sw((byte) 0, (byte) 0);
                    // Each record starts with a cleared status word and a zero duration; durations
                    // are not reported, since the F1 reply always carries 0 micros.
                    dur[0] = 0;

                    // check if the update data size exceeds session modification size and close session if needed
                    updateDataSize += recSize + 5;
                    ctx.trace(">> update_data_size: " + String.format("%d", updateDataSize));
                    ctx.trace(">> sessionOpenStatus: " + sessionOpenStatus);
                    // When the running total would exceed the session limit and a session is open,
                    // that session is closed and authenticated first, and the total is restarted
                    // with this record's 5-plus-length cost.
                    if (updateDataSize > sessionModSize && sessionOpenStatus) {
                        ctx.trace(">> update_data_size exceeds session_mod_size: " + String.format("%d", sessionModSize));

                        // Phase codes 07, 08 and 09 mark a failed digestClose, card close or
                        // digestAuth during this rollover.
                        String halfSessSam = calypso.digestClose(samCLA, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x07, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            // Cleanup
                            tryCloseSecureSession(calypso, poClaH[0], samCLA, sw, dur);
                            sessionOpenStatus = false;
                            break;
                        }

                        String halfSessPo = calypso.closeSecureSession(poClaH[0], halfSessSam, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x08, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            sessionOpenStatus = false;
                            break;
                        }

                        calypso.digestAuth(samCLA, halfSessPo, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x09, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            sessionOpenStatus = false;
                            break;
                        }
                        updateDataSize = recSize + 5;
                        sessionOpenStatus = false;
                    }

                    // A new session opens lazily for the first record and again after each
                    // rollover, with error phases 02 to 05 for diversifier, challenge, open and
                    // digest init.
                    if (!sessionOpenStatus) {
                        // Select diversifier
                        calypso.selectDiversifier(samCLA, selectedCsn, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x02, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            break;
                        }
                        // A break here leaves only the inner switch; the stop check at the bottom
                        // of the loop then ends the scan.
                        if (stop.get()) break;

                        // Get challenge
                        byte[] challenge = calypso.getChallenge(samCLA, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x03, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            break;
                        }
                        if (stop.get()) break;

                        // Open secure session
                        byte[] kif = new byte[1];
                        byte[] kvc = new byte[1];
                        // The record number is passed as zero to the open, while the actual record
                        // number goes to the update command further down.
                        byte[] digest = calypso.openSecureSession(calRev, poClaH, challenge, keyNum, sfi, (byte) 0x00, kif, kvc, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x04, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            break;
                        }
                        if (stop.get()) break;

                        // DigestInit
                        calypso.digestInit(samCLA, kif[0], kvc[0], digest, digest.length, sw, dur);
                        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                            appendEeError(out, sfi, numRec, (byte) 0x05, sw[0].sw1(), sw[0].sw2());
                            errorCounter++;
                            tryCloseSecureSession(calypso, poClaH[0], samCLA, sw, dur);
                            break;
                        }
                        if (stop.get()) break;
                        sessionOpenStatus = true;
                    }

                    // Dispatch on file type
                    switch (fileType & 0xFF) {
                        case 0x04:
                            calypso.appendRecord(poClaH[0], samCLA, sfi, sRecord, sw, dur);
                            break;
                        case 0x08:
                        case 0x09:
                        case 0x02:
                            calypso.updateRecord(poClaH[0], samCLA, sfi, numRec, sRecord, sw, dur);
                            break;
                        default:
                            sw[0] = new CalypsoOperations.Sw((byte) 0x90, (byte) 0x00);
                            break;
                    }

                    if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
                        appendEeError(out, sfi, numRec, (byte) 0x06, sw[0].sw1(), sw[0].sw2());
                        errorCounter++;
                        // A failed record command closes the session on a best-effort basis and
                        // clears the flag, so the next EE entry opens a fresh session.
                        tryCloseSecureSession(calypso, poClaH[0], samCLA, sw, dur);
                        sessionOpenStatus = false;
                        break;
                    }

                    if (stop.get()) break;
                    updateCounter++;
                    break;
                }
                default:
                    break;
            }
            if (stop.get()) break;
        }

        // Cleanup: close session if still open
        if (sessionOpenStatus) {
            sw[0] = new CalypsoOperations.Sw((byte) 0, (byte) 0);
            dur[0] = 0;
            String halfSessSam = calypso.digestClose(samCLA, sw, dur);
            if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
                String halfSessPo = calypso.closeSecureSession(poClaH[0], halfSessSam, sw, dur);
                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
                    calypso.digestAuth(samCLA, halfSessPo, sw, dur);
                }
            }
        }

        // Append counters + success
        out.write(updateCounter & 0xFF);
        out.write(errorCounter & 0xFF);
        out.write(0x90);
        out.write(0x00);

        reply.setHexPayload(out.toByteArray(), 0);
    }

    /**
     * Writes an AA error entry: tag, the constant 01, then the status word.
     */
    private static void appendAaError(ByteArrayOutputStream out, byte sw1, byte sw2) {
        out.write(0xAA);
        out.write(0x01);
        out.write(sw1 & 0xFF);
        out.write(sw2 & 0xFF);
    }

    /**
     * Writes an EE error entry naming the record (sfi, numRec), the phase that failed and its
     * status word.
     */
    private static void appendEeError(ByteArrayOutputStream out, byte sfi, byte numRec, byte phase, byte sw1, byte sw2) {
        out.write(0xEE);
        out.write(sfi & 0xFF);
        out.write(numRec & 0xFF);
        out.write(phase & 0xFF);
        out.write(sw1 & 0xFF);
        out.write(sw2 & 0xFF);
    }

    /**
     * Best-effort teardown that skips digestAuth and discards the card's half signature; sw[0] is
     * left with the last status seen.
     */
    private static void tryCloseSecureSession(CalypsoOperations calypso, byte poCLA, byte samCLA, CalypsoOperations.Sw[] sw, long[] dur) throws SmartcardException {
        String halfSessSam = calypso.digestClose(samCLA, sw, dur);
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
            calypso.closeSecureSession(poCLA, halfSessSam, sw, dur);
        }
    }

    // ==================== F2 Handler ====================

    /**
     * Handle F2 APDU: Selects application, opens a secure session, sends a sequence of Calypso commands, and closes the session.
     */
    public static void handleF2(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            byte[] apduIn,
            String sApduHex,
            GatewayReply reply,
            AtomicBoolean stop) throws SmartcardException {

        if (!ctx.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{0x6F, 0x00}, 0);
            return;
        }
        if (!ctx.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{0x7F, 0x00}, 0);
            return;
        }

        final byte samCLA = (byte) 0x80;
        byte poCla = 0x00;
        byte[] challenge = null;
        boolean sessionOpen = false;
        int ccIndex = 0;

        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
        long[] dur = {0};

        int i = 0;
        // A leading F2 byte is skipped, so the script can arrive either with or without its
        // command byte.
        if (apduIn.length > 0 && (apduIn[0] & 0xFF) == 0xF2) {
            i = 1;
        }

        // The script is a sequence of entries: AA len aid, 4F 53 len open-body, CC len apdu, and
        // 43 53; a 00 byte or the stop flag ends it, and any pending session is then closed below.
        while (i < apduIn.length && !stop.get()) {
            int tag = apduIn[i] & 0xFF;
            if (tag == 0x00) break;

            if (tag == 0xAA) {
                // Select DF by AID
                if (i + 1 >= apduIn.length) {
                    // F2 error replies carry the step code, an optional command index and the
                    // status word, together with the time gathered so far; a malformed length is
                    // reported as 6700.
                    fail(reply, (byte) 0x01, (byte) 0x67, (byte) 0x00, dur[0]);
                    return;
                }
                int aidLen = apduIn[i + 1] & 0xFF;
                int aidStart = i + 2;
                int aidEnd = aidStart + aidLen;
                if (aidLen == 0 || aidEnd > apduIn.length) {
                    fail(reply, (byte) 0x01, (byte) 0x67, (byte) 0x00, dur[0]);
                    return;
                }

                byte[] aid = Arrays.copyOfRange(apduIn, aidStart, aidEnd);
                ctx.trace("F2 AA aid=" + Hex.toHex(aid));

                // Close any pending secure session before switching context
                if (sessionOpen) {
                    // A session opened under the previous application is closed before another one
                    // is selected; the result of that close is ignored.
                    closeSession(calypso, poCla, samCLA, sw, dur);
                    sessionOpen = false;
                }

                CalypsoOperations.Tx selTx = calypso.selectApplicationTx((byte) 0x00, aid);
                dur[0] += selTx.micros();
                sw[0] = calypso.swOf(selTx.response());
                if (!(swOk(sw[0]) || (sw[0].sw1() == 0x62 && sw[0].sw2() == (byte) 0x83))) {
                    fail(reply, (byte) 0x01, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }

                // Extract serial number for SelectDiversifier
                CalypsoApp app = new CalypsoApp();
                FciParser.clappFromFci(app, selTx.response(), selTx.response().length);
                byte[] csn = Arrays.copyOf(app.csn, app.csnLen);

                calypso.selectDiversifier(samCLA, csn, sw, dur);
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x02, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }

                // The challenge is kept for the next 4F 53 entry, so an open that comes before any
                // AA is rejected with 04 6985.
                challenge = calypso.getChallenge(samCLA, sw, dur);
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x03, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }
                ctx.trace("F2 challenge=" + Hex.toHex(challenge));
                i = aidEnd;

            } else if (tag == 0x4F && i + 1 < apduIn.length && (apduIn[i + 1] & 0xFF) == 0x53) {
                // Open Secure Session: 4F 53 <len> <body>
                if (challenge == null) {
                    fail(reply, (byte) 0x04, (byte) 0x69, (byte) 0x85, dur[0]);
                    return;
                }
                int[] next = new int[1];
                byte[] partial = readLenPayload(apduIn, i + 2, next);
                if (partial == null) {
                    fail(reply, (byte) 0x04, (byte) 0x67, (byte) 0x00, dur[0]);
                    return;
                }
                // The script gives only part of the open-session APDU; completeOpenSessionApdu
                // combines it with the SAM challenge, and the resulting class byte is kept for the
                // card commands that follow and for the close.
                byte[] openApdu = CalypsoOperations.completeOpenSessionApdu(partial, challenge);
                poCla = openApdu[0];
                ctx.trace("F2 OS " + Hex.toHex(openApdu));
                CalypsoOperations.Tx tx = calypso.cardTx(openApdu);
                dur[0] += tx.micros();
                sw[0] = calypso.swOf(tx.response());
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x04, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }
                // DigestInit on the open-session response data, excluding SW
                // Strip SW (last 2 bytes) from response to get the body
                byte[] body = Arrays.copyOf(tx.response(), tx.response().length - 2);
                byte[] kif = new byte[1];
                byte[] kvc = new byte[1];
                calypso.kifKvcFromOpenSession(openApdu, body, kif, kvc);
                calypso.digestInit(samCLA, kif[0], kvc[0], body, body.length, sw, dur);
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x05, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }
                sessionOpen = true;
                i = next[0];

            } else if (tag == 0xCC) {
                // Card Command 0xCC <len> <apdu>
                if (!sessionOpen) {
                    // Command failures report 06 plus the zero-based index of the CC entry; the
                    // index is cast to a byte, so the 257th command reports 00.
                    fail(reply, (byte) 0x06, (byte) ccIndex, (byte) 0x69, (byte) 0x85, dur[0]);
                    return;
                }
                int[] next = new int[1];
                byte[] cmd = readLenPayload(apduIn, i + 1, next);
                if (cmd == null || cmd.length == 0) {
                    fail(reply, (byte) 0x06, (byte) ccIndex, (byte) 0x67, (byte) 0x00, dur[0]);
                    return;
                }
                ctx.trace("F2 CC[" + ccIndex + "] " + Hex.toHex(cmd));

                // Digest update with command
                calypso.digestUpdateCommand(samCLA, cmd, sw, dur);
                if (!swOk(sw[0])) {
                    // The SAM status is saved first because closeSession overwrites sw[0].
                    byte sw1 = sw[0].sw1(), sw2 = sw[0].sw2();
                    // Cleanup
                    closeSession(calypso, poCla, samCLA, sw, dur);
                    fail(reply, (byte) 0x06, (byte) ccIndex, sw1, sw2, dur[0]);
                    return;
                }

                // Send command to card
                CalypsoOperations.Tx tx = calypso.cardTx(cmd);
                dur[0] += tx.micros();
                CalypsoOperations.Sw cardSw = calypso.swOf(tx.response());

                // Digest update with response
                calypso.digestUpdate(samCLA, tx.response(), sw, dur);
                if (!swOk(sw[0])) {
                    byte sw1 = sw[0].sw1(), sw2 = sw[0].sw2();
                    // Cleanup
                    closeSession(calypso, poCla, samCLA, sw, dur);
                    fail(reply, (byte) 0x06, (byte) ccIndex, sw1, sw2, dur[0]);
                    return;
                }

                // The card's own status is checked only after the response has been digested, and
                // a failure still closes the session before the reply is sent.
                if (!swOk(cardSw)) {
                    // Card-level failure: return right away
                    closeSession(calypso, poCla, samCLA, sw, dur);
                    fail(reply, (byte) 0x06, (byte) ccIndex, cardSw.sw1(), cardSw.sw2(), dur[0]);
                    return;
                }
                ccIndex++;
                i = next[0];

            } else if (tag == 0x43 && i + 1 < apduIn.length && (apduIn[i + 1] & 0xFF) == 0x53) {
                // Close Secure Session: 43 53
                if (!sessionOpen) {
                    fail(reply, (byte) 0xA1, (byte) 0x69, (byte) 0x85, dur[0]);
                    return;
                }
                // closeSession returns 00 on success or A1, A2 or A3 for the step that failed, and
                // that code becomes the reply's first byte.
                byte phase = closeSession(calypso, poCla, samCLA, sw, dur);
                sessionOpen = false;
                if (phase != 0x00) {
                    fail(reply, phase, sw[0].sw1(), sw[0].sw2(), dur[0]);
                    return;
                }
                i += 2;

            } else {
                // Unknown tag
                ctx.trace("F2 unknown tag 0x" + String.format("%02X", tag) + " at " + i);
                // A 4F or 43 byte that is not followed by 53 also ends up here, giving the reply
                // 50 00.
                fail(reply, (byte) 0x50, (byte) 0x00, dur[0]);
                return;
            }
        }

        // Cleanup: close session if still open
        if (sessionOpen) {
            byte phase = closeSession(calypso, poCla, samCLA, sw, dur);
            if (phase != 0x00) {
                fail(reply, phase, sw[0].sw1(), sw[0].sw2(), dur[0]);
                return;
            }
        }

        // A successful run, or one stopped by the flag, replies 9000 with all the card and SAM
        // time gathered.
        reply.setHexPayload(new byte[]{(byte) 0x90, 0x00}, dur[0]);
    }

    // ==================== Helpers ====================

    /**
     * Read a length-prefixed payload starting at lenIndex in apduIn.
     * Returns the payload bytes, or null on error.
     * Sets nextIndex[0] to the next index after the payload.
     */
    private static byte[] readLenPayload(byte[] apduIn, int lenIndex, int[] nextIndex) {
        // Example: lenIndex=5 and apduIn[5]=3 return bytes 6..8 and set nextIndex to 9; a zero
        // length returns an empty array, and on failure nextIndex is left unchanged.
        if (lenIndex >= apduIn.length) return null;
        int n = apduIn[lenIndex] & 0xFF;
        int start = lenIndex + 1;
        int end = start + n;
        if (end > apduIn.length) return null;
        nextIndex[0] = end;
        return Arrays.copyOfRange(apduIn, start, end);
    }

    /**
     * Runs the full three-step close and stops at the first status other than 9000, so sw[0] still
     * holds the status of the step that failed.
     */
    private static byte closeSession(CalypsoOperations calypso, byte poCla, byte samCLA,
                                      CalypsoOperations.Sw[] sw, long[] dur) throws SmartcardException {
        String halfSessSam = calypso.digestClose(samCLA, sw, dur);
        if (!swOk(sw[0])) return (byte) 0xA1;
        String halfSessPo = calypso.closeSecureSession(poCla, halfSessSam, sw, dur);
        if (!swOk(sw[0])) return (byte) 0xA2;
        calypso.digestAuth(samCLA, halfSessPo, sw, dur);
        return swOk(sw[0]) ? (byte) 0x00 : (byte) 0xA3;
    }

    private static boolean swOk(CalypsoOperations.Sw sw) {
        return sw.sw1() == (byte) 0x90 && sw.sw2() == 0x00;
    }

    /**
     * Three-byte failure: step code plus status word.
     */
    private static void fail(GatewayReply reply, byte phase, byte sw1, byte sw2, long micros) {
        reply.setHexPayload(new byte[]{phase, sw1, sw2}, micros);
    }

    /**
     * Four-byte failure that also names which command in the script failed.
     */
    private static void fail(GatewayReply reply, byte phase, byte extra, byte sw1, byte sw2, long micros) {
        reply.setHexPayload(new byte[]{phase, extra, sw1, sw2}, micros);
    }

    /**
     * Two-byte reply with no step code, used when the script contains an unknown tag.
     */
    private static void fail(GatewayReply reply, byte sw1, byte sw2, long micros) {
        reply.setHexPayload(new byte[]{sw1, sw2}, micros);
    }

    /**
     * Mutable reply carrier for handler output.
     */
    public static final class GatewayReply {
        /**
         * Holds the formatted wire string of the last payload set, or an empty string before any
         * call.
         */
        private String wire = "";
        private long durationMicros;

        /**
         * Each call replaces the earlier reply; every handler path makes exactly one call before
         * it returns.
         */
        public void setHexPayload(byte[] data, long micros) {
            this.wire = ResponseFormatter.formatApduResponse(data, micros);
            this.durationMicros = micros;
        }

        public String wire() { return wire; }
        public long durationMicros() { return durationMicros; }
    }
}
