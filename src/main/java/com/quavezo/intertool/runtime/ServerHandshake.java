/*
 * Runs the two-step session setup with the reader gateway: initCid sends a RES_WHOAMI request
 * carrying the SAM serial and stores the returned cid and aid restriction in the shared config,
 * then initComm sends a RES_RESET request carrying the agent version and maps the CMD_INIT reply
 * to a status code. Both build a GatewayMessage, turn it into a URL from the current config, poll
 * it, and parse the trimmed UTF-8 body back into a GatewayMessage. initComm reads cid from
 * configRef, so it only sends the cid that initCid stored when it is called after initCid. Only
 * HTTP failures are retried; any reply that parses ends the call.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.GatewayMessageParser;
import com.quavezo.intertool.core.protocol.GatewayUrlBuilder;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.TimeProvider;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Session handshake against the reader gateway: {@code init_cid} followed by
 * {@code init_comm}.
 *
 * <p>May update {@code cid} and {@code aid_restrict} in the shared {@link AppConfig}
 * from the {@code CMD_YOUARE} response.
 */
public final class ServerHandshake
{
    public static final int INIT_COMM_OK = 0;

    /** Returned on failure, including when CMD_INIT returns a negative server minimum version. */
    public static final int INIT_COMM_VERSION = 1;

    /**
     * Returned when the CMD_INIT argument is 0; no retry is made for it here.
     */
    public static final int INIT_COMM_BUSY = 2;

    private ServerHandshake()
    {
    }

    /**
     * GET with {@code RES_WHOAMI} to obtain {@code CMD_YOUARE} ({@code cid < 0} if SAM not
     * registered), updates {@code cid} and {@code aid_restrict} in {@code configRef}.
     *
     * <p>Makes up to two attempts on HTTP errors, with {@link Sleeper#sleepMillis(long)}
     * after each failed attempt.
     */
    public static boolean initCid(
            GatewayClient gateway,
            byte[] headers,
            AtomicReference<AppConfig> configRef,
            String samSerialHex,
            TimeProvider time,
            Sleeper sleeper,
            Consumer<String> log) throws IOException
    {
        // Attempts count from 1 and the loop runs while the count is below 3, so at most two polls
        // happen: two IOExceptions take it 1→2→3, each followed by a one-second sleep, and the
        // method then returns false.
        int commNok = 1;
        while (commNok < 3)
        {
            GatewayMessage msgOut = new GatewayMessage();
            msgOut.sta = -2;
            // Sends the cid held in the config before this call, which a successful reply then
            // replaces.
            msgOut.cid = configRef.get().cid();
            msgOut.seq = 0;
            msgOut.ts = (int) time.epochSeconds();
            // RES_WHOAMI
            msgOut.msg = -3;
            msgOut.res.setLength(0);
            msgOut.res.append(samSerialHex);

            // Rebuilt on every attempt from configRef.get(), so a config replaced between retries
            // is picked up.
            String url = GatewayUrlBuilder.buildReaderGwUrl(configRef.get(), msgOut);
            line(log, "init_cid: RES_WHOAMI → " + url);

            byte[] body;
            try
            {
                body = gateway.poll(url, headers);
            }
            catch (IOException e)
            {
                line(log, "init_cid: HTTP error (" + commNok + "): " + e);
                commNok++;
                try
                {
                    sleeper.sleepMillis(1000L);
                }
                catch (InterruptedException ie)
                {
                    // The interrupt flag is restored before wrapping, so callers that only handle
                    // IOException still see the thread as interrupted, and no further attempt is
                    // made.
                    Thread.currentThread().interrupt();
                    throw new IOException(ie);
                }
                continue;
            }

            // Trimming removes surrounding whitespace such as trailing newlines before the body
            // reaches GatewayMessageParser.
            String s = new String(body, StandardCharsets.UTF_8).trim();
            GatewayMessage msgIn = new GatewayMessage();
            GatewayMessageParser.parse(s, msgIn);
            line(log, "init_cid: response msg=" + msgIn.msg + " arg=" + msgIn.arg);

            // CMD_YOUARE
            if (msgIn.msg != -4)
            {
                line(log, "init_cid: expected CMD_YOUARE (-4), got " + msgIn.msg);
                // A reply of any other type ends the handshake without a retry, since the server
                // did answer.
                return false;
            }

            // YouAre.parse reports a missing or unparsable cid as -1, so such replies fail the
            // check below as unregistered.
            YouAre parsed = YouAre.parse(msgIn.arg.toString());
            if (parsed.cid < 0)
            {
                line(log, "init_cid: SAM not registered (server returned cid=" + parsed.cid + "): " + samSerialHex);
                return false;
            }

            AppConfig c = configRef.get();
            // An empty aid restriction keeps the previous value: arg "42" sets cid 42 and leaves
            // aidRestrict unchanged, while "42:ABC" sets both. The get and set are separate steps,
            // so an update made to configRef between them is overwritten.
            configRef.set(c.withCid(parsed.cid)
                    .withAidRestrict(parsed.aidRestrict.isEmpty() ? c.aidRestrict() : parsed.aidRestrict));
            line(log, "init_cid: CID=" + parsed.cid + " aidRestrict=" + configRef.get().aidRestrict());
            return true;
        }
        line(log, "init_cid: failed after HTTP retries");
        return false;
    }

    /**
     * GET with {@code RES_RESET} embedding the agent {@code package.version} to obtain
     * {@code CMD_INIT}. Retries on HTTP errors, not on application-level denial
     * (wrong CMD, busy, version floor).
     *
     * @return {@link #INIT_COMM_OK}, {@link #INIT_COMM_VERSION}, or {@link #INIT_COMM_BUSY}
     */
    public static int initComm(
            GatewayClient gateway,
            byte[] headers,
            AtomicReference<AppConfig> configRef,
            String packageVersion,
            TimeProvider time,
            Sleeper sleeper,
            Consumer<String> log) throws IOException
    {
        int commNok = 1;
        while (commNok < 3)
        {
            GatewayMessage msgOut = new GatewayMessage();
            msgOut.sta = -2;
            msgOut.cid = configRef.get().cid();
            msgOut.seq = 0;
            msgOut.ts = (int) time.epochSeconds();
            // RES_RESET
            msgOut.msg = -2;
            msgOut.res.setLength(0);
            msgOut.res.append(packageVersion);

            String url = GatewayUrlBuilder.buildReaderGwUrl(configRef.get(), msgOut);
            line(log, "init_comm: RES_RESET (version " + packageVersion + ") → " + url);

            byte[] body;
            try
            {
                body = gateway.poll(url, headers);
            }
            catch (IOException e)
            {
                line(log, "init_comm: HTTP error (" + commNok + "): " + e);
                commNok++;
                try
                {
                    sleeper.sleepMillis(1000L);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    throw new IOException(ie);
                }
                continue;
            }

            String s = new String(body, StandardCharsets.UTF_8).trim();
            GatewayMessage msgIn = new GatewayMessage();
            GatewayMessageParser.parse(s, msgIn);
            line(log, "init_comm: response msg=" + msgIn.msg + " arg=" + msgIn.arg);

            // CMD_INIT
            if (msgIn.msg != -3)
            {
                line(log, "init_comm: expected CMD_INIT (-3), got " + msgIn.msg + " — treating as failure");
                return INIT_COMM_VERSION;
            }

            int ret;
            try
            {
                // Whitespace around the number is accepted; a non-number is treated as failure and
                // not retried.
                ret = Integer.parseInt(msgIn.arg.toString().trim());
            }
            catch (NumberFormatException e)
            {
                line(log, "init_comm: bad CMD_INIT arg: " + msgIn.arg);
                return INIT_COMM_VERSION;
            }

            // An argument of 0 means another agent already holds this CID and maps to
            // INIT_COMM_BUSY.
            if (ret == 0)
            {
                line(log, "init_comm: another agent is already connected for this CID");
                return INIT_COMM_BUSY;
            }
            if (ret < 0)
            {
                // A negative argument is the negated server minimum version times ten: -12 logs
                // 1.2.
                line(log, "init_comm: agent version rejected (server min ≈ " + (-ret / 10.0) + ")");
                return INIT_COMM_VERSION;
            }
            line(log, "init_comm: session OK (CMD_INIT arg=" + ret + ")");
            // Any positive argument counts as success.
            return INIT_COMM_OK;
        }

        line(log, "init_comm: failed after HTTP retries");
        // After two HTTP failures the caller gets INIT_COMM_VERSION, the same code as a protocol
        // or version rejection.
        return INIT_COMM_VERSION;
    }

    /**
     * A null log is allowed; messages are then dropped.
     */
    private static void line(Consumer<String> log, String m)
    {
        if (log != null)
        {
            log.accept(m);
        }
    }

    /** Parsed {@code CMD_YOUARE} body: {@code cid} and optional {@code aid_restrict}. */
    private record YouAre(int cid, String aidRestrict)
    {
        /**
         * Splits at the first colon: "42:ABC" gives (42, "ABC"), "42:" and "42" give (42, ""),
         * "x:ABC" gives (-1, "ABC"), and null or empty gives (-1, "").
         */
        static YouAre parse(String arg)
        {
            if (arg == null || arg.isEmpty())
            {
                return new YouAre(-1, "");
            }
            int colon = arg.indexOf(':');
            String first = colon < 0 ? arg : arg.substring(0, colon);
            String aid = colon >= 0 && colon + 1 < arg.length() ? arg.substring(colon + 1).trim() : "";
            try
            {
                return new YouAre(Integer.parseInt(first.trim()), aid);
            }
            catch (NumberFormatException e)
            {
                return new YouAre(-1, aid);
            }
        }
    }
}
