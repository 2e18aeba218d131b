/*
 * Runs the agent side of the v2 gateway transport. run blocks pulling one command at a time from
 * V2GatewayApi and wraps it in a GatewayMessage. A switch on its msg value fills a single reused
 * outgoing message, which is posted back only for reply and error codes. A daemon watcher thread
 * polls reader and card presence and sends a heartbeat whenever the presence signature changes;
 * the main loop also sends one once five seconds pass. Both threads share the stop flag and
 * last-heartbeat time, and a lost card session is cleared and logged rather than ending either
 * thread. Leaving run stops the watcher, aborts the stream and sends a bye.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Proxy loop over the gateway v2 transport: commands arrive over an SSE stream, replies go out as POSTs.
 */
final class AgentProxyLoopV2 {

    /**
     * Upper bound in milliseconds for each waitForPresenceChange call, so the watcher rechecks
     * stop and interrupt about once a second.
     */
    private static final long PRESENCE_WAIT_MS = 1000L;
    /**
     * Minimum gap in seconds between heartbeats from the main loop; the watcher also sends one on
     * any presence change regardless of this gap.
     */
    private static final long HEARTBEAT_PERIOD_SEC = 5L;

    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final ReaderCommandProcessor commandProcessor;
    private final TimeProvider time;
    private final Sleeper sleeper;
    /**
     * May be null, in which case refreshReadersQuietly does nothing.
     */
    private final Consumer<AppService.LoopCallbacks> readerRefresh;
    private final V2GatewayApi v2Api;
    private final String sessionId;
    private final String agentVersion;

    AgentProxyLoopV2(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            GatewayClient gateway,
            ReaderCommandProcessor commandProcessor,
            TimeProvider time,
            Sleeper sleeper,
            Consumer<AppService.LoopCallbacks> readerRefresh,
            V2GatewayApi v2Api,
            String sessionId,
            String agentVersion) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.commandProcessor = commandProcessor;
        this.time = time;
        this.sleeper = sleeper;
        this.readerRefresh = readerRefresh;
        this.v2Api = v2Api;
        this.sessionId = sessionId;
        this.agentVersion = agentVersion;
    }

    /**
     * Returns when stop is set, the thread is interrupted, two stream errors come in a row, or an
     * unexpected exception escapes; stop is always set true on the way out, so the watcher ends
     * too.
     */
    void run(AtomicBoolean stop, AppService.LoopCallbacks handlers) throws Exception {
        // One outgoing message is reused for every command, and each case overwrites only the
        // fields it sets. The starting msg 3 is not in the posted set, so nothing is sent before a
        // command arrives.
        GatewayMessage msgOut = new GatewayMessage();
        msgOut.sta = -2;
        msgOut.cid = ctx.config.get().cid();
        msgOut.seq = 0;
        msgOut.ts = (int) time.epochSeconds();
        msgOut.msg = 3;
        msgOut.res.setLength(0);

        handlers.onDiagnostic("Proxy loop started \u00e2\u20ac\u201d v2 transport (SSE + POST)");
        handlers.onDiagnostic("Gateway OK (v2 session live)");
        // Starts at 1: the first error logs "(1)" and bumps it to 2, the second logs "(2)" and
        // reaches 3, which stops the proxy, so two failures in a row end the loop.
        int commNok = 1;
        // Starts at 0 so the first heartbeat check always sends one; shared with the watcher so
        // its presence heartbeats also reset the five second timer.
        AtomicLong lastHeartbeatSec = new AtomicLong(0L);

        // Daemon so a watcher blocked in waitForPresenceChange never keeps the JVM alive; the
        // finally block interrupts and joins it.
        Thread presence = new Thread(() -> runPresenceWatcher(stop, handlers, lastHeartbeatSec), "intertool-v2-presence");
        presence.setDaemon(true);
        presence.start();

        try {
            while (!stop.get()) {
            // Covers the whole iteration but catches only IllegalStateException, so a lost card
            // session at any step, including currentFlags in the default case, is handled without
            // leaving the loop.
            try {
            V2GatewayApi.Command cmd;
            try {
                cmd = v2Api.nextCommand(ctx.config.get(), sessionId, 2, handlers::onDiagnostic);
            } catch (Exception e) {
                // A stream failure after stop was set is taken as part of shutdown and is not
                // counted.
                if (stop.get()) {
                    return;
                }
                handlers.onDiagnostic("v2 stream error (" + commNok + "): " + e.getMessage());
                if (++commNok >= 3) {
                    handlers.onDiagnostic("Stopping proxy: too many consecutive stream errors");
                    stop.set(true);
                    return;
                }
                // An InterruptedException from this sleep leaves run, since it sits in a catch
                // block outside the iteration's handler.
                sleeper.sleepMillis(1000L);
                continue;
            }
            // A successful read resets the count, so only back-to-back failures stop the proxy.
            commNok = 1;

            GatewayMessage msgIn = new GatewayMessage();
            msgIn.seq = cmd.seq();
            msgIn.msg = cmd.legacyMsg();
            msgIn.arg.setLength(0);
            msgIn.arg.append(cmd.legacyArg() == null ? "" : cmd.legacyArg());

            msgOut.ts = (int) time.epochSeconds();
            // Read fresh for each command because case -4 can change the cid in the shared config.
            msgOut.cid = ctx.config.get().cid();

            switch (msgIn.msg) {
                case -4 -> {
                    // Metadata update in the form "cid:aid".
                    String a = msgIn.arg.toString();
                    int c = a.indexOf(':');
                    // c > 0 requires a non-empty cid before the colon, and a value with no colon
                    // is ignored; e.g. "7:A1B2" sets cid 7 and AID restriction "A1B2".
                    if (c > 0) {
                        int cid = Integer.parseInt(a.substring(0, c).trim());
                        String aid = a.substring(c + 1).trim();
                        ctx.config.set(ctx.config.get().withCid(cid).withAidRestrict(aid));
                    }
                }
                // Takes no action; msgOut keeps msg 3 from the last post, so nothing is posted.
                case -3 -> {
                }
                case 1 -> {
                    msgOut.seq = msgIn.seq;
                    msgOut.msg = 4;
                    msgOut.sta = 2;
                    msgOut.ts = (int) time.epochSeconds();
                    msgOut.res.setLength(0);
                    msgOut.res.append("this is my config");
                }
                case 2 -> {
                    msgOut.seq = msgIn.seq;
                    // Every % becomes FF before processing, e.g. "00A4%" is processed as "00A4FF".
                    String arg = msgIn.arg.toString().replace("%", "FF");
                    // Each failure branch turns msgOut into msg -1 with a short marker, so the
                    // gateway still gets an answer for this seq.
                    try {
                        commandProcessor.process(arg, msgOut, stop);
                    } catch (IllegalArgumentException e) {
                        handlers.onDiagnostic("CMD_SEND_APDU parse/runtime error: " + e.getMessage());
                        msgOut.msg = -1;
                        msgOut.sta = -1;
                        msgOut.ts = (int) time.epochSeconds();
                        msgOut.res.setLength(0);
                        msgOut.res.append("hexError");
                    } catch (SmartcardException e) {
                        // Both kinds of SmartcardException answer cardError; only the logged text
                        // differs.
                        if (CardSessionLoss.causedByDeadSession(e)) {
                            CardSessionLoss.clearCard(ctx.transport);
                            handlers.onDiagnostic("Card disconnected (" + e.getMessage() + "); session cleared, proxy continues");
                        } else {
                            handlers.onDiagnostic("CMD_SEND_APDU card/SAM error: " + e.getMessage());
                        }
                        msgOut.msg = -1;
                        msgOut.sta = -1;
                        msgOut.ts = (int) time.epochSeconds();
                        msgOut.res.setLength(0);
                        msgOut.res.append("cardError");
                    } catch (IllegalStateException e) {
                        if (CardSessionLoss.isDeadSession(e)) {
                            // Card vanished mid-APDU: do not stop the proxy. Clear state and
                            // reply with cardError so the server moves on.
                            CardSessionLoss.clearCard(ctx.transport);
                            handlers.onDiagnostic(
                                    "Card disconnected (" + e.getMessage() + "); session cleared, proxy continues");
                            msgOut.msg = -1;
                            msgOut.sta = -1;
                            msgOut.ts = (int) time.epochSeconds();
                            msgOut.res.setLength(0);
                            msgOut.res.append("cardError");
                        } else {
                            // Rethrown exceptions fail the outer handler's same check as well and
                            // leave run through the finally block.
                            throw e;
                        }
                    }
                }
                // res is the flag number, a comma and the card ATR, e.g. "6," then the ATR when
                // the SAM is locked and present and no card is connected; msg 3 means this is not
                // posted.
                default -> {
                    msgOut.sta = -2;
                    msgOut.seq = msgIn.seq;
                    msgOut.msg = 3;
                    msgOut.ts = (int) time.epochSeconds();
                    msgOut.res.setLength(0);
                    msgOut.res.append(currentFlags()).append(',').append(ctx.card.satr);
                }
            }

            // Only replies (4) and errors (-1) are posted back to the gateway.
            if (msgOut.msg == 4 || msgOut.msg == -1) {
                try {
                    // A failed post is only logged and the loop moves on to the next command.
                    v2Api.sendReply(ctx.config.get(), sessionId, msgOut.seq, msgOut.msg, msgOut.res.toString(), handlers::onDiagnostic);
                } catch (Exception e) {
                    handlers.onDiagnostic("v2 reply error: " + e.getMessage());
                }
                // Back to the unposted msg 3, so a following -3 or -4 posts nothing.
                msgOut.msg = 3;
            }

            long nowSec = time.epochSeconds();
            // E.g. last heartbeat at 100 and now 105 sends one, while 104 waits; a failed
            // heartbeat leaves the time unchanged, so it is retried next iteration.
            if (nowSec - lastHeartbeatSec.get() >= HEARTBEAT_PERIOD_SEC) {
                sendPresenceHeartbeat(handlers, lastHeartbeatSec);
            }

            try {
                // A NOOP command waits 400 ms before the next read, anything else 20 ms.
                long pauseMs = "NOOP".equals(cmd.type()) ? 400 : 20;
                sleeper.sleepMillis(pauseMs);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            } catch (IllegalStateException e) {
                if (!CardSessionLoss.isDeadSession(e)) {
                    throw e;
                }
                // Card vanished outside a command: clear state and keep the proxy alive.
                CardSessionLoss.clearCard(ctx.transport);
                handlers.onDiagnostic("Card disconnected (" + e.getMessage() + "); session cleared, proxy continues");
                try {
                    // Waits 200 ms before reading the next command.
                    sleeper.sleepMillis(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            }
        } finally {
            // Setting stop makes the watcher exit on its next check; the interrupt wakes it if
            // blocked, and the join waits at most 200 ms.
            stop.set(true);
            presence.interrupt();
            try {
                presence.join(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // The stream is aborted before the bye, and a failed bye is only logged, so the
            // finished message is always emitted.
            v2Api.abortStream();
            try {
                v2Api.sendBye(ctx.config.get(), sessionId);
            } catch (Exception e) {
                handlers.onDiagnostic("v2 bye: " + e.getMessage());
            }
            handlers.onDiagnostic("Proxy loop finished.");
        }
    }

    /**
     * samBefore is read before the reader refresh so a SAM change seen by that refresh gets
     * reported. lastSig starts null, so the first pass always counts as a change and sends a
     * heartbeat at startup.
     */
    private void runPresenceWatcher(AtomicBoolean stop, AppService.LoopCallbacks handlers, AtomicLong lastHeartbeatSec) {
        handlers.onDiagnostic("Presence watcher started (card/reader events)");
        String lastSig = null;
        while (!stop.get() && !Thread.currentThread().isInterrupted()) {
            try {
                boolean samBefore = ctx.transport.isSamPresent();
                refreshReadersQuietly(handlers);
                String sig = presenceSignature();
                if (!sig.equals(lastSig)) {
                    boolean sam = ctx.transport.isSamPresent();
                    if (sam && !samBefore) {
                        handlers.onDiagnostic("SAM present");
                    } else if (!sam && samBefore) {
                        handlers.onDiagnostic("SAM removed");
                    }
                    sendPresenceHeartbeat(handlers, lastHeartbeatSec);
                    lastSig = sig;
                }
                try {
                    // Waits up to PRESENCE_WAIT_MS for a transport event; any failure falls
                    // through to the next poll.
                    ctx.transport.waitForPresenceChange(PRESENCE_WAIT_MS);
                } catch (Exception ignored) {
                    // Ignored; the watcher simply polls again.
                }
            } catch (IllegalStateException e) {
                // Any other IllegalStateException ends the watcher thread, while the main loop
                // keeps running.
                if (!CardSessionLoss.isDeadSession(e)) {
                    throw e;
                }
                // Never let the background watcher die on a card-lost error.
                CardSessionLoss.clearCard(ctx.transport);
                handlers.onDiagnostic("Card disconnected (" + e.getMessage() + "); presence watcher continues");
            }
        }
    }

    /**
     * Exceptions from the refresh callback are swallowed so a reader failure never ends the
     * watcher.
     */
    private void refreshReadersQuietly(AppService.LoopCallbacks handlers) {
        if (readerRefresh == null) {
            return;
        }
        try {
            readerRefresh.accept(handlers);
        } catch (Exception ignored) {
        }
    }

    /**
     * Packs three bits: 4 for SAM locked, 2 for SAM present, 1 for card connected; locked, SAM
     * present and no card gives 4 + 2 + 0 = 6.
     */
    private int currentFlags() {
        return (ctx.samLocked ? 1 : 0) << 2
                | (ctx.transport.isSamPresent() ? 1 : 0) << 1
                | (ctx.transport.isCardConnected() ? 1 : 0);
    }

    /**
     * Changes whenever flags, ATR or terminal count change; flags 3, a null ATR and one terminal
     * give "3||1".
     */
    private String presenceSignature() {
        String atr = ctx.card.satr == null ? "" : ctx.card.satr;
        return currentFlags() + "|" + atr + "|" + ctx.transport.getTerminalCount();
    }

    /**
     * Both threads call this and the time is recorded only after a successful send, so the
     * AtomicLong holds the latest success from either.
     */
    private void sendPresenceHeartbeat(AppService.LoopCallbacks handlers, AtomicLong lastHeartbeatSec) {
        try {
            v2Api.sendHeartbeat(ctx.config.get(), sessionId, currentFlags(), ctx.card.satr, agentVersion);
            lastHeartbeatSec.set(time.epochSeconds());
        } catch (Exception e) {
            handlers.onDiagnostic("v2 heartbeat error: " + e.getMessage());
        }
    }
}
