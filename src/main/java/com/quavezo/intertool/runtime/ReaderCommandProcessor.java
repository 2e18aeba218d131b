/*
 * Routes gateway command lines of the form "reader:hex" to the card reader, the SAM reader, or a
 * set of extended operations run by the agent itself, and writes an APDU-style answer into the
 * caller's GatewayMessage. process checks the reader field and the hex, then sends reader 0 to the
 * card, reader 1 to the SAM and reader 255 to subcommands chosen by the first APDU byte. Every
 * handler clears reply.res before appending to it, and every path through process ends with msg 4
 * and sta 2. The extended subcommands return the agent version and reader indices, return the ATR,
 * build and upload a JSON card dump, list applications as TLV, run batched command loops, or hand
 * secure-session work to SecureSessionHandlers. Transport, card catalog, configuration and the SAM
 * lock flag all live in the shared AgentRuntimeContext.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.ApplicationCatalogService;
import com.quavezo.intertool.core.domain.ApplicationsTlvFormatter;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.domain.DumpAppEngine;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.ResponseFormatter;
import com.quavezo.intertool.core.util.Base64Util;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

public final class ReaderCommandProcessor {

    /**
     * Reader number 255 in the command line selects the agent's own subcommands instead of a
     * physical reader.
     */
    private static final int READER_SERVER_EXTENDED = 0xFF;

    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final AgentOptions options;
    private final ApplicationCatalogService catalog;
    private final DumpAppEngine dumpEngine;

    /**
     * The catalog and the dump engine are both built over the same CalypsoOperations and options.
     * The dump engine writes its trace through the context.
     */
    public ReaderCommandProcessor(
            AgentRuntimeContext ctx, CalypsoOperations calypso, GatewayClient gateway, AgentOptions options) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.options = options;
        this.catalog = new ApplicationCatalogService(calypso, options);
        this.dumpEngine = new DumpAppEngine(calypso, options, ctx::trace);
    }

    /** {@code cmdLine} is reader:hexApdu. Fills {@code reply}; returns 0, or -1 when there is no colon. */
    public int process(String cmdLine, GatewayMessage reply, AtomicBoolean stop) throws SmartcardException {
        // Everything after the first colon is taken as APDU text.
        int colon = cmdLine.indexOf(':');
        // A missing colon is the only case that returns -1. The reply is still filled with 8F 00
        // and a zero duration.
        if (colon < 0) {
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, 0));
            reply.msg = 4;
            reply.sta = 2;
            return -1;
        }
        String rDec = cmdLine.substring(0, colon).trim();
        int rNum;
        try {
            // Because parseUnsignedInt is used, values from 2147483648 to 4294967295 are accepted
            // and wrap to negative ints. These match no reader, so they get the unknown-reader
            // reply below.
            rNum = parseReaderNumberUnsignedDecimal(rDec);
        } catch (NumberFormatException e) {
            ctx.trace(
                    "CMD_SEND_APDU: reader field must be unsigned decimal (C sscanf \"%%d\"), got \""
                            + rDec
                            + "\": "
                            + e.getMessage());
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, 0));
            reply.msg = 4;
            reply.sta = 2;
            // A bad reader field returns 0 with 8F 00, unlike the missing-colon case, so only the
            // reply contents mark the failure.
            return 0;
        }
        String sApdu = Hex.stripSeparators(cmdLine.substring(colon + 1).trim());
        // After separators are stripped, each remaining '%' becomes "FF", so "00%" parses as the
        // bytes 00 FF.
        sApdu = sApdu.replace("%", "FF");
        byte[] apduIn;
        try {
            // Strict parsing throws IllegalArgumentException on malformed hex. That failure is
            // logged with its stack frames below.
            apduIn = Hex.parseStrict(sApdu);
        } catch (IllegalArgumentException e) {
            traceApduCommandException(
                    e,
                    "CMD_SEND_APDU: hex parse failed (" + readerFieldTrace(rNum) + ")",
                    cmdLine);
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, 0));
            reply.msg = 4;
            reply.sta = 2;
            return 0;
        }
        /* Trace after strict hex parse only if it succeeded (failure early-returns above). */
        ctx.trace(
                "CMD_SEND_APDU decode OK "
                        + readerFieldTrace(rNum)
                        + " apduLen="
                        + apduIn.length
                        + " apduHex="
                        + Hex.toHex(apduIn)
                        + " | afterColonHex=\""
                        + tracePreview(sApdu, 200)
                        + "\"");
        // This one-element array is an out parameter: handlers store the measured transaction time
        // in microseconds in element 0.
        long[] cmdDur = {0};
        if (rNum == 0) {
            return handleCard(apduIn, reply, cmdDur);
        }
        if (rNum == 1) {
            return handleSam(apduIn, sApdu, reply, cmdDur);
        }
        if (rNum == READER_SERVER_EXTENDED) {
            return handleServerExtended(apduIn, sApdu, reply, cmdDur, stop);
        }
        // Any other reader number, including wrapped negative values, gets status bytes 6E 00.
        reply.res.setLength(0);
        reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6E, 0}, 0));
        reply.msg = 4;
        reply.sta = 2;
        return 0;
    }

    /** Decimal reader number; whitespace is already trimmed; a leading + or - is rejected. */
    private static int parseReaderNumberUnsignedDecimal(String token) {
        // The caller has already trimmed the token, so a field of only spaces also ends up here.
        if (token.isEmpty()) {
            throw new NumberFormatException("empty reader field");
        }
        // The sign is rejected here because parseUnsignedInt itself would accept a leading '+',
        // for example "+1".
        if (token.startsWith("+") || token.startsWith("-")) {
            throw new NumberFormatException("reader field must be unsigned decimal, no sign: \"" + token + "\"");
        }
        // Non-digit text, or a value above 4294967295, makes this throw NumberFormatException.
        return Integer.parseUnsignedInt(token, 10);
    }

    /**
     * Example: 255 gives "reader=255 (0xFF)". A wrapped value such as -1 prints as 0xFFFFFFFF.
     */
    private static String readerFieldTrace(int rNum) {
        return "reader="
                + rNum
                + " (0x"
                + String.format("%X", rNum)
                + ")";
    }

    private int handleCard(byte[] apduIn, GatewayMessage reply, long[] cmdDur) throws SmartcardException {
        // With no card connected, the handler answers 6F 00 with zero duration and sends nothing.
        if (!ctx.transport.isCardConnected()) {
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6F, 0}, 0));
        } else {
            // cardTx returns the response bytes and the elapsed microseconds. The response, status
            // word included, is passed on unchanged.
            CalypsoOperations.Tx tx = calypso.cardTx(apduIn);
            cmdDur[0] = tx.micros();
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(tx.response(), cmdDur[0]));
        }
        reply.msg = 4;
        reply.sta = 2;
        return 0;
    }

    private int handleSam(byte[] apduIn, String sApduHex, GatewayMessage reply, long[] cmdDur) throws SmartcardException {
        if (!ctx.transport.isSamPresent()) {
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x7F, 0}, 0));
        } else {
            CalypsoOperations.Tx tx = calypso.samTx(apduIn);
            cmdDur[0] = tx.micros();
            byte[] out = tx.response();
            // A response shorter than 2 bytes cannot hold a status word. It is replaced by 7F 00
            // with the measured duration, and the lock tracker is not updated.
            if (out.length < 2) {
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x7F, 0}, cmdDur[0]));
            } else {
                // The SAM lock flag is updated only from complete responses, before the reply is
                // formatted.
                SamLockTracker.updateFromSamApdu(apduIn, out, ctx);
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(out, cmdDur[0]));
            }
        }
        reply.msg = 4;
        reply.sta = 2;
        return 0;
    }

    private int handleServerExtended(
            byte[] apduIn, String sApduHex, GatewayMessage reply, long[] cmdDur, AtomicBoolean stop)
            throws SmartcardException {
        // An empty APDU gives -1, which matches no case and falls through to the default reply.
        int cmd = (apduIn.length > 0) ? (apduIn[0] & 0xFF) : -1;
        ctx.trace(
                "handleServerExtended: subcmd="
                        + (cmd >= 0 ? "0x" + String.format("%02X", cmd) : "(empty apdu)")
                        + " apduLen="
                        + apduIn.length
                        + " hexPayloadLen="
                        + sApduHex.length());
        switch (cmd) {
            case 0x00 -> {
                ctx.trace("handleServerExtended: 0x00 \u00e2\u20ac\u201d agent version + PC/SC indices");
                // The packed version is split big-endian: 0x0102 becomes 01 02. The card and SAM
                // reader indices follow, each cut to one byte, then 90 00.
                byte hi = (byte) ((ctx.agentVersionPacked >> 8) & 0xFF);
                byte lo = (byte) (ctx.agentVersionPacked & 0xFF);
                byte[] out =
                        new byte[] {
                            hi,
                            lo,
                            (byte) ctx.transport.getCardReaderIndex(),
                            (byte) ctx.transport.getSamReaderIndex(),
                            (byte) 0x90,
                            0
                        };
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(out, 0));
            }
            case 0x01 -> {
                ctx.trace(
                        "handleServerExtended: 0x01 \u00e2\u20ac\u201d get ATR; cardConnected="
                                + ctx.transport.isCardConnected());
                if (!ctx.transport.isCardConnected()) {
                    reply.res.setLength(0);
                    reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6F, 0}, 0));
                } else {
                    // The ATR is followed by 90 00, so a 3-byte ATR yields a 5-byte body.
                    byte[] atr = ctx.transport.getCardAtr();
                    byte[] out = new byte[atr.length + 2];
                    System.arraycopy(atr, 0, out, 0, atr.length);
                    out[atr.length] = (byte) 0x90;
                    out[atr.length + 1] = 0;
                    reply.res.setLength(0);
                    reply.res.append(ResponseFormatter.formatApduResponse(out, 0));
                }
            }
            case 0x02 -> {
                ctx.trace("handleServerExtended: 0x02 \u00e2\u20ac\u201d card dump \u00e2\u2020\u2019 JSON upload");
                // The dump takes the hex text instead of bytes because it reads the AID selection
                // as the characters after the subcommand's two hex digits.
                handleDump(sApduHex, reply, cmdDur);
            }
            case 0x03 -> {
                ctx.trace("handleServerExtended: 0x03 \u00e2\u20ac\u201d list applications (TLV)");
                handleListApps(reply);
            }
            case 0x05 -> {
                ctx.trace("handleServerExtended: 0x05 \u00e2\u20ac\u201d loop TLV commands, stop on SW error");
                // The boolean decides whether the loop ends at the first response whose SW1 is not
                // 0x90.
                handleServerLoopCommands(apduIn, true, reply, cmdDur);
            }
            case 0x06 -> {
                ctx.trace("handleServerExtended: 0x06 \u00e2\u20ac\u201d loop TLV commands, continue on SW error");
                handleServerLoopCommands(apduIn, false, reply, cmdDur);
            }
            case 0xF0 -> {
                ctx.trace("handleServerExtended: 0xF0 \u00e2\u20ac\u201d secure session (open/cmd/close)");
                // Each secure-session handler fills its own GatewayReply, and the wire() text
                // replaces reply.res. Only these handlers receive the stop flag.
                SecureSessionHandlers.GatewayReply gr = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF0(ctx, calypso, apduIn, sApduHex, gr, stop);
                reply.res.setLength(0);
                reply.res.append(gr.wire());
            }
            case 0xF1 -> {
                ctx.trace("handleServerExtended: 0xF1 \u00e2\u20ac\u201d bulk secure path");
                SecureSessionHandlers.GatewayReply gr = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF1(ctx, calypso, apduIn, sApduHex, gr, stop);
                reply.res.setLength(0);
                reply.res.append(gr.wire());
            }
            case 0xF2 -> {
                ctx.trace("handleServerExtended: 0xF2 \u00e2\u20ac\u201d client secure-session script");
                SecureSessionHandlers.GatewayReply gr = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF2(ctx, calypso, apduIn, sApduHex, gr, stop);
                reply.res.setLength(0);
                reply.res.append(gr.wire());
            }
            default -> {
                ctx.trace(
                        "handleServerExtended: unknown subcmd "
                                + (cmd >= 0 ? "0x" + String.format("%02X", cmd) : "(empty apdu)"));
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6E, 0}, 0));
            }
        }
        // msg and sta are set after every subcommand, including those that answered with an error
        // status.
        reply.msg = 4;
        reply.sta = 2;
        return 0;
    }

    /** Runs tag 0x55 entries (reader, length, command) and collects the responses as tag 0x66 entries. */
    private void handleServerLoopCommands(
            byte[] apduIn, boolean stopOnSwError, GatewayMessage reply, long[] cmdDur) {
        // Collects one 0x66 entry per command sent. It is returned only if the whole input is
        // processed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        long totalMicros = 0;
        // Index 0 is the subcommand byte, so parsing starts at 1. Each entry is 55, reader,
        // length, then that many command bytes. Example: 05 55 00 02 AA BB sends AA BB to the
        // card, and the loop ends at index 6.
        for (int i = 1; i < apduIn.length; ) {
            int tag = apduIn[i] & 0xFF;
            if (tag != 0x55) {
                ctx.trace("handleServerLoopCommands: invalid tag 0x" + String.format("%02X", tag) + " at index " + i);
                reply.res.setLength(0);
                // A wrong tag answers 50 00 with the time accumulated so far.
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x50, 0}, totalMicros));
                cmdDur[0] = totalMicros;
                return;
            }
            // The tag, reader and length bytes must all exist at i..i+2. Example: a 3-byte APDU at
            // i=1 fails, because index 3 is out of range.
            if (i + 2 >= apduIn.length) {
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, totalMicros));
                cmdDur[0] = totalMicros;
                return;
            }
            int reader = apduIn[i + 1] & 0xFF;
            int n = apduIn[i + 2] & 0xFF;
            int cmdStart = i + 3;
            // n is one unsigned byte, so at most 255 command bytes. An entry running past the end
            // answers 8F 00.
            int cmdEnd = cmdStart + n;
            if (cmdEnd > apduIn.length) {
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, totalMicros));
                cmdDur[0] = totalMicros;
                return;
            }
            byte[] cmd = Arrays.copyOfRange(apduIn, cmdStart, cmdEnd);
            ctx.trace(
                    "handleServerLoopCommands: tag55 reader="
                            + reader
                            + " cmdLen="
                            + n
                            + " cmdHex="
                            + Hex.toHex(cmd));
            // The index moves past this entry before the command is sent, so the next pass starts
            // at the next tag.
            i = cmdEnd;
            CalypsoOperations.Tx tx;
            try {
                // Only reader byte 1 goes to the SAM. Every other value, not just 0, goes to the
                // card.
                if (reader == 1) {
                    if (!ctx.transport.isSamPresent()) {
                        reply.res.setLength(0);
                        reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x7F, 0}, totalMicros));
                        cmdDur[0] = totalMicros;
                        return;
                    }
                    tx = calypso.samTx(cmd);
                } else {
                    if (!ctx.transport.isCardConnected()) {
                        reply.res.setLength(0);
                        reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6F, 0}, totalMicros));
                        cmdDur[0] = totalMicros;
                        return;
                    }
                    tx = calypso.cardTx(cmd);
                }
            } catch (SmartcardException e) {
                ctx.trace("handleServerLoopCommands: transport error: " + e.getMessage());
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, totalMicros));
                cmdDur[0] = totalMicros;
                return;
            }
            totalMicros += tx.micros();
            byte[] rsp = tx.response();
            // Tag 0x66, then one length byte, which keeps only the low 8 bits of rsp.length, then
            // the response itself.
            out.write(0x66);
            out.write(rsp.length & 0xFF);
            out.writeBytes(rsp);
            // Stop mode checks SW1 only. A response ending 6A 82 returns just 6A 82 with that
            // command's own duration, dropping the collected entries. Responses shorter than 2
            // bytes never stop the loop.
            if (stopOnSwError && rsp.length >= 2 && rsp[rsp.length - 2] != (byte) 0x90) {
                byte sw1 = rsp[rsp.length - 2];
                byte sw2 = rsp[rsp.length - 1];
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {sw1, sw2}, tx.micros()));
                cmdDur[0] = tx.micros();
                return;
            }
        }
        // When every entry is processed, the reply body is the 0x66 entries joined together. An
        // APDU holding only the subcommand byte gives an empty body with zero time.
        cmdDur[0] = totalMicros;
        reply.res.setLength(0);
        reply.res.append(ResponseFormatter.formatApduResponse(out.toByteArray(), totalMicros));
    }

    private void handleDump(String sApduHex, GatewayMessage reply, long[] cmdDur) throws SmartcardException {
        // The configuration is read once, so the client id, server and size limits stay the same
        // for the whole dump.
        AppConfig cfg = ctx.config.get();
        ctx.trace("handleDump: entry hexLen=" + sApduHex.length() + " cid=" + cfg.cid());
        if (sApduHex.length() < 2) {
            ctx.trace("handleDump: APDU hex too short (< 2 chars)");
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, 0));
            return;
        }
        // The subcommand's two hex digits are dropped. "02FF" selects every catalog AID; any other
        // remainder is dumped as a single AID.
        String pAid = sApduHex.substring(2);
        boolean allAids = pAid.equals("FF");
        ctx.trace(
                "handleDump: mode="
                        + (allAids ? "all visible AIDs (FF)" : "single AID")
                        + " selection=\""
                        + tracePreview(pAid, 80)
                        + "\"");
        long[] dumpDur = {0};
        StringBuilder json = new StringBuilder(8192);
        // The time is in whole seconds. The same value feeds timeTag, both timestamps and the
        // 8-byte success reply.
        long rawTime = System.currentTimeMillis() / 1000L;
        Instant instant = Instant.ofEpochSecond(rawTime);
        String ts = DateTimeFormatter.ISO_INSTANT.format(instant);

        json.append("{");
        json.append("\"dumpFmtRev\": \"1.2\",");
        json.append("\"timeTag\":\"").append(rawTime).append("\",");
        json.append("\"dbLoadtimeStamp\":\"").append(ts).append("\",");
        json.append("\"dbDumpTimeStamp\":\"").append(ts).append("\",");
        json.append("\"clientId\":\"").append(cfg.cid()).append("\",");
        json.append("\"applications\": {");

        // One status-word holder, starting at 00 00, is shared by every dumpApp call.
        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
        if (allAids) {
            ctx.trace("handleDump: AllAids");
            // ctx.card is refreshed from the card before its apps are iterated.
            catalog.listApps(ctx.card, ctx.aidRegistryLines, ctx::trace);
            ctx.trace("handleDump: catalog appCount=" + ctx.card.appCount);
            int dumpedOkCount = 0;
            for (int i = 0; i < ctx.card.appCount; i++) {
                String aAid = Hex.toHex(ctx.card.apps[i].aid, 0, ctx.card.apps[i].aidLen);
                // AIDs containing A000000151, and empty AIDs, are skipped without being dumped.
                if (aAid.contains("A000000151") || aAid.isEmpty()) {
                    continue;
                }
                // The running count of successful dumps goes into each call. Only return code 0
                // increments it.
                int rc = dumpEngine.dumpApp(json, aAid, sw, dumpDur, dumpedOkCount);
                if (rc == 0) {
                    dumpedOkCount++;
                }
            }
            ctx.trace("handleDump: multi-AID pass finished, dumpedOkCount=" + dumpedOkCount);
        } else {
            ctx.trace("handleDump: single-AID dumpEngine.dumpApp");
            // In single-AID mode the return code is ignored, and the count passed in is 0.
            dumpEngine.dumpApp(json, pAid, sw, dumpDur, 0);
        }

        // These two braces close the applications object and then the root object.
        json.append("}");
        json.append("}");

        try {
            byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
            String loadUrl =
                    String.format(
                            "%s/%s/dumps/load.php",
                            cfg.server(),
                            cfg.rootDir());
            ctx.trace(
                    "handleDump: JSON size="
                            + jsonBytes.length
                            + " bytes, upload="
                            + loadUrl
                            + " compress="
                            + cfg.dumpDataCompress()
                            + " uriGetLenMax="
                            + cfg.uriGetLenMax());
            GatewayClient.UploadResult up;
            if (cfg.dumpDataCompress()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // nowrap=true produces raw deflate data with no zlib header or checksum, at the
                // highest compression level.
                Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
                try {
                    def.setInput(jsonBytes);
                    def.finish();
                    byte[] buf = new byte[4096];
                    // Output is drained in 4096-byte chunks until the deflater reports that all
                    // input has been compressed.
                    while (!def.finished()) {
                        int n = def.deflate(buf);
                        bos.write(buf, 0, n);
                    }
                } finally {
                    // end() runs in finally, so the deflater's native resources are released even
                    // if compression throws.
                    def.end();
                }
                String b64 = Base64Util.encodeToString(bos.toByteArray());
                String enc = URLEncoder.encode(b64, StandardCharsets.UTF_8);
                // If the URL-encoded Base64 is shorter than uriGetLenMax, it is sent as a GET
                // query with z=1. poll returns only a body, so the result is recorded as HTTP 200.
                if (enc.length() < cfg.uriGetLenMax()) {
                    String url = loadUrl + "?z=1&data=" + enc;
                    byte[] body = gateway.poll(url, CurlHeaders.chromeLike());
                    up = new GatewayClient.UploadResult(200, body);
                } else {
                    // A longer payload goes through uploadDump with the compress flag set to true.
                    up = gateway.uploadDump(loadUrl, true, jsonBytes, CurlHeaders.chromeLike());
                }
            } else {
                // In uncompressed mode too the limit is checked against the URL-encoded length.
                String enc = URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
                if (enc.length() < cfg.uriGetLenMax()) {
                    String url = loadUrl + "?z=0&data=" + enc;
                    byte[] body = gateway.poll(url, CurlHeaders.chromeLike());
                    up = new GatewayClient.UploadResult(200, body);
                } else {
                    up = gateway.uploadDump(loadUrl, false, jsonBytes, CurlHeaders.chromeLike());
                }
            }
            // Only HTTP 2xx counts as success. Any other status answers FF 01 with the dump
            // duration.
            if (up.httpStatus() < 200 || up.httpStatus() >= 300) {
                ctx.trace("handleDump: upload failed HTTP " + up.httpStatus());
                reply.res.setLength(0);
                reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0xFF, 1}, dumpDur[0]));
                return;
            }
            ctx.trace("handleDump: upload OK HTTP " + up.httpStatus() + " bodyLen=" + (up.body() != null ? up.body().length : 0));
            // The success reply is rawTime as 8 big-endian bytes followed by 90 00. Example:
            // rawTime 258 gives 00 00 00 00 00 00 01 02 90 00.
            byte[] out = new byte[10];
            for (int i = 0; i < 8; i++) {
                out[7 - i] = (byte) ((rawTime >> (8 * i)) & 0xFF);
            }
            out[8] = (byte) 0x90;
            out[9] = 0;
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(out, dumpDur[0]));
        } catch (Exception e) {
            ctx.trace("handleDump: exception " + e.getClass().getSimpleName() + ": " + e.getMessage());
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0xFF, 1}, dumpDur[0]));
        }
    }

    /** Short snippet for TRACE lines (avoid multi-KB log lines for bulk hex). */
    private static String tracePreview(String s, int maxChars) {
        // A null string is shown as "null", so trace lines never fail on it.
        if (s == null) {
            return "null";
        }
        if (s.length() <= maxChars) {
            return s;
        }
        // Example: a 250-character string with limit 200 gives its first 200 characters plus
        // "...". Output is therefore at most maxChars+3 characters.
        return s.substring(0, maxChars) + "...";
    }

    private void traceApduCommandException(IllegalArgumentException e, String title, String cmdLine) {
        ctx.trace(
                title
                        + ": "
                        + e.getMessage()
                        + " | cmdLine preview=\""
                        + tracePreview(cmdLine, 200)
                        + "\"");
        StackTraceElement[] st = e.getStackTrace();
        // At most the first 12 stack frames are logged, one trace line each.
        int n = Math.min(st.length, 12);
        for (int i = 0; i < n; i++) {
            ctx.trace("  at " + st[i]);
        }
    }

    private void handleListApps(GatewayMessage reply) throws SmartcardException {
        // With no card connected, the handler answers 6F 00 without running the catalog.
        if (!ctx.transport.isCardConnected()) {
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {0x6F, 0}, 0));
            return;
        }
        // listApps is outside the try, so its SmartcardException propagates. Only a failure while
        // formatting the TLV becomes 8F 00.
        catalog.listApps(ctx.card, ctx.aidRegistryLines, ctx::trace);
        try {
            byte[] tlv = ApplicationsTlvFormatter.format(ctx.card);
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(tlv, 0));
        } catch (Exception e) {
            reply.res.setLength(0);
            reply.res.append(ResponseFormatter.formatApduResponse(new byte[] {(byte) 0x8F, 0}, 0));
        }
    }

    /**
     * Builds a header block with one header per line, each ending in \n. It is returned as UTF-8
     * bytes for the gateway's GET and upload calls.
     */
    public static final class CurlHeaders {
        public static byte[] chromeLike() {
            String h =
                    "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\n"
                            + "User-Agent: IntertoolJavaAgent/1.0\n";
            return h.getBytes(StandardCharsets.UTF_8);
        }
    }
}
