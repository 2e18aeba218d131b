/*
 * Runs the agent side of the v1 gateway transport (long polling), the older twin of
 * AgentProxyLoopV2. Each turn refreshes the readers, then makes one GET whose query carries the
 * last answer (or a status report) and whose body is the next command. A switch on that command's
 * msg fills the single reused outgoing message, which the next poll sends. Two HTTP errors in a
 * row stop the loop. A lost card session is not answered: it leaves run, so the caller can
 * restart the proxy.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.GatewayMessageParser;
import com.quavezo.intertool.core.protocol.GatewayUrlBuilder;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.TimeProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Proxy loop over the gateway v1 transport: every poll carries the previous answer and returns the next command.
 */
final class AgentProxyLoop {

    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final ReaderCommandProcessor commandProcessor;
    private final TimeProvider time;
    private final Sleeper sleeper;
    /**
     * May be null, in which case no reader refresh runs between polls.
     */
    private final Consumer<AppService.LoopCallbacks> readerRefresh;

    AgentProxyLoop(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            GatewayClient gateway,
            ReaderCommandProcessor commandProcessor,
            TimeProvider time,
            Sleeper sleeper,
            Consumer<AppService.LoopCallbacks> readerRefresh) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.commandProcessor = commandProcessor;
        this.time = time;
        this.sleeper = sleeper;
        this.readerRefresh = readerRefresh;
    }

    /**
     * Returns when stop is set, the thread is interrupted or two HTTP errors come in a row; a lost
     * card session or an unexpected exception leaves by throwing. "Proxy loop finished." is
     * reported on every exit.
     */
    void run(AtomicBoolean stop, AppService.LoopCallbacks handlers) throws Exception {
        // One outgoing message is reused for every poll; it starts as a status report (msg 3).
        GatewayMessage msgOut = new GatewayMessage();
        msgOut.sta = -2;
        msgOut.cid = ctx.config.get().cid();
        msgOut.seq = 0;
        msgOut.ts = (int) time.epochSeconds();
        msgOut.msg = 3;

        handlers.onDiagnostic("Proxy loop started \u00e2\u20ac\u201d v1 transport (long poll)");
        // Same counting as v2: the first error logs "(1)", the second "(2)" and stops the proxy.
        int commNok = 1;
        // True until a poll succeeds, and again after an error, so "Gateway OK" marks each recovery.
        boolean reportOk = true;
        try {
            while (!stop.get()) {
                if (readerRefresh != null) {
                    readerRefresh.accept(handlers);
                }
                if (msgOut.msg == 3) {
                    msgOut.res.setLength(0);
                    msgOut.res.append(currentFlags()).append(',').append(ctx.card.satr);
                }
                msgOut.ts = (int) time.epochSeconds();
                msgOut.cid = ctx.config.get().cid();
                byte[] body;
                try {
                    body = gateway.poll(GatewayUrlBuilder.buildReaderGwUrl(ctx.config.get(), msgOut),
                            ReaderCommandProcessor.CurlHeaders.chromeLike());
                } catch (IOException e) {
                    // A failure after stop was set is part of shutdown and is not counted.
                    if (stop.get()) {
                        return;
                    }
                    handlers.onDiagnostic("Gateway HTTP error (" + commNok + "): " + e.getMessage());
                    reportOk = true;
                    if (++commNok >= 3) {
                        handlers.onDiagnostic("Stopping proxy: too many consecutive HTTP errors");
                        stop.set(true);
                        return;
                    }
                    sleeper.sleepMillis(1000L);
                    continue;
                }
                commNok = 1;
                if (reportOk) {
                    handlers.onDiagnostic("Gateway OK");
                    reportOk = false;
                }

                GatewayMessage msgIn = new GatewayMessage();
                GatewayMessageParser.parse(new String(body, StandardCharsets.UTF_8).trim(), msgIn);

                switch (msgIn.msg) {
                    case -4 -> {
                        // Metadata update in the form "cid:aid", e.g. "7:A1B2".
                        String a = msgIn.arg.toString();
                        int c = a.indexOf(':');
                        if (c > 0) {
                            int cid = Integer.parseInt(a.substring(0, c).trim());
                            String aid = a.substring(c + 1).trim();
                            ctx.config.set(ctx.config.get().withCid(cid).withAidRestrict(aid));
                        }
                    }
                    case -3 -> {
                    }
                    case 1 -> {
                        msgOut.seq = msgIn.seq;
                        msgOut.msg = 4;
                        msgOut.sta = 2;
                        msgOut.res.setLength(0);
                        msgOut.res.append("this is my config");
                    }
                    case 2 -> {
                        msgOut.seq = msgIn.seq;
                        // Every % becomes FF before processing, e.g. "00A4%" is processed as "00A4FF".
                        String arg = msgIn.arg.toString().replace("%", "FF");
                        try {
                            commandProcessor.process(arg, msgOut, stop);
                        } catch (IllegalArgumentException e) {
                            handlers.onDiagnostic("CMD_SEND_APDU parse/runtime error: " + e.getMessage());
                            error(msgOut, "hexError");
                        } catch (SmartcardException e) {
                            // A lost session leaves run unanswered; the caller restarts the proxy.
                            if (CardSessionLoss.causedByDeadSession(e)) {
                                throw e;
                            }
                            handlers.onDiagnostic("CMD_SEND_APDU card/SAM error: " + e.getMessage());
                            error(msgOut, "cardError");
                        }
                    }
                    // Status request: the next poll reports flags and ATR.
                    default -> {
                        msgOut.sta = -2;
                        msgOut.seq = msgIn.seq;
                        msgOut.msg = 3;
                    }
                }

                try {
                    sleeper.sleepMillis(20);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            handlers.onDiagnostic("Proxy loop finished.");
        }
    }

    private static void error(GatewayMessage msgOut, String marker) {
        msgOut.msg = -1;
        msgOut.sta = -1;
        msgOut.res.setLength(0);
        msgOut.res.append(marker);
    }

    /** 4 for SAM locked, 2 for SAM present, 1 for card connected. */
    private int currentFlags() {
        return (ctx.samLocked ? 1 : 0) << 2
                | (ctx.transport.isSamPresent() ? 1 : 0) << 1
                | (ctx.transport.isCardConnected() ? 1 : 0);
    }
}
