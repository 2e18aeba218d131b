/*
 * Part of a stand-in for the reader gateway server, for running and testing the agent without the
 * real server; not part of the product. Answers the agent's v1 requests, GET reader_gw.php with
 * sta, cid, seq, ts, msg and res in the query: the RES_WHOAMI / RES_RESET handshake and the long
 * polls that carry status reports and replies and fetch the next command.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * v1 transport: each answer is form-encoded like the request, {@code msg=M&seq=N&arg=A}.
 * A long poll (msg 3, 4 or -1) gets the next queued command for its cid as soon as there is one,
 * else a status request (msg 0) after the hold time.
 */
final class V1Protocol {
    private final GatewayStandIn gw;

    V1Protocol(GatewayStandIn gw) {
        this.gw = gw;
    }

    void handle(HttpExchange ex) throws IOException, InterruptedException {
        Map<String, String> q = GatewayStandIn.form(ex.getRequestURI().getRawQuery());
        int cid = num(q, "cid");
        int seq = num(q, "seq");
        int msg = num(q, "msg");
        String res = q.getOrDefault("res", "");
        switch (msg) {
            case -3 -> whoami(ex, res);
            case -2 -> reset(ex, cid, res);
            case 3, 4, -1 -> poll(ex, cid, seq, msg, res);
            default -> answer(ex, 0, gw.nextSeq(), "");
        }
    }

    /** RES_WHOAMI: CMD_YOUARE with {@code cid} or {@code cid:aid}, -1 for a SAM not in the table. */
    private void whoami(HttpExchange ex, String sam) throws IOException {
        String entry = gw.lookupSam(sam);
        String arg = entry == null ? "-1" : entry;
        gw.log("v1 RES_WHOAMI sam=" + sam + " -> CMD_YOUARE " + arg);
        answer(ex, -4, 0, arg);
    }

    /**
     * RES_RESET: CMD_INIT 1 when let in, {@code -(min*10)} for a version below the minimum, -1 for
     * a cid not in the table, 0 while a long poll from that cid is being held.
     */
    private void reset(HttpExchange ex, int cid, String version) throws IOException {
        int below = gw.belowMinimum(version);
        AgentLink current = gw.byCid.get(cid);
        String arg;
        String why;
        if (below > 0) {
            arg = String.valueOf(-below);
            why = "version " + version + " below " + gw.minVersion();
        } else if (!gw.knownCid(cid)) {
            arg = "-1";
            why = "unknown cid";
        } else if (current != null && current.heldPolls.get() > 0) {
            arg = "0";
            why = "cid already has a live agent";
        } else {
            arg = "1";
            why = "ok";
            gw.connected(current != null && current.sessionId == null && !current.closed ? current : new AgentLink(cid, null));
        }
        gw.log("v1 RES_RESET cid=" + cid + " version=" + version + " -> CMD_INIT " + arg + " (" + why + ")");
        answer(ex, -3, 0, arg);
    }

    private void poll(HttpExchange ex, int cid, int seq, int msg, String res) throws IOException, InterruptedException {
        AgentLink link = gw.byCid.get(cid);
        if (link == null || link.closed) {
            link = new AgentLink(cid, null);
            gw.connected(link);
        }
        if (msg == 3) {
            if (!res.equals(link.lastStatus)) {
                gw.log("v1 status cid=" + cid + " seq=" + seq + " res=" + res);
                link.lastStatus = res;
            }
        } else {
            gw.log("v1 reply cid=" + cid + " seq=" + seq + " msg=" + msg + " res=" + res);
            gw.reply(seq, msg, res);
        }
        AgentLink.Command c;
        link.heldPolls.incrementAndGet();
        try {
            c = link.queue.poll(gw.holdSeconds(), TimeUnit.SECONDS);
        } finally {
            link.heldPolls.decrementAndGet();
        }
        if (c == null) {
            answer(ex, 0, gw.nextSeq(), "");
            return;
        }
        try {
            answer(ex, c.msg(), c.seq(), c.arg());
            c.delivered().complete(null);
        } catch (IOException e) {
            link.queue.offerFirst(c);
            throw e;
        }
    }

    private static void answer(HttpExchange ex, int msg, int seq, String arg) throws IOException {
        GatewayStandIn.send(ex, 200, "text/plain; charset=utf-8",
                "msg=" + msg + "&seq=" + seq + "&arg=" + URLEncoder.encode(arg, StandardCharsets.UTF_8));
    }

    private static int num(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isBlank() ? 0 : Integer.parseInt(v.trim());
    }
}
