/*
 * Part of a stand-in for the reader gateway server, for running and testing the agent without the
 * real server; not part of the product. Answers the agent's v2 calls: hello opens a session,
 * events streams the commands as server-sent events, reply, heartbeat and bye are JSON POSTs.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * v2 transport: JSON bodies in and out, one {@code text/event-stream} per session carrying
 * {@code event: command} events and a {@code : keepalive} comment about every 10 s.
 */
final class V2Protocol {
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final long KEEPALIVE_MS = 10_000L;

    private final GatewayStandIn gw;

    V2Protocol(GatewayStandIn gw) {
        this.gw = gw;
    }

    /** {@code {"sam","agentVersion","cid"}} → {@code {"cid","aidRestrict","sessionId"}}, 403 when refused. */
    void hello(HttpExchange ex) throws IOException {
        Map<String, String> in = FlatJson.parse(GatewayStandIn.body(ex));
        String sam = in.get("sam");
        String version = in.get("agentVersion");
        String entry = gw.lookupSam(sam);
        int below = gw.belowMinimum(version);
        if (entry == null || below > 0) {
            String why = entry == null ? "unknown SAM " + sam : "agent version " + version + " below " + gw.minVersion();
            gw.log("v2 hello sam=" + sam + " version=" + version + " -> 403 " + why);
            GatewayStandIn.send(ex, 403, TEXT, why + "\n");
            return;
        }
        AgentLink link = new AgentLink(GatewayStandIn.cidOf(entry), UUID.randomUUID().toString());
        gw.connected(link);
        String aid = GatewayStandIn.aidOf(entry);
        gw.log("v2 hello sam=" + sam + " version=" + version + " -> cid=" + link.cid + " aidRestrict=" + aid
                + " session=" + link.sessionId);
        GatewayStandIn.send(ex, 200, JSON, "{\"cid\":" + link.cid + ",\"aidRestrict\":" + FlatJson.quote(aid)
                + ",\"sessionId\":" + FlatJson.quote(link.sessionId) + "}");
    }

    /** Keeps the stream open until bye, a newer stream for the session, a write failure or stop. */
    void events(HttpExchange ex) throws IOException, InterruptedException {
        String sid = GatewayStandIn.form(ex.getRequestURI().getRawQuery()).get("sessionId");
        AgentLink link = sid == null ? null : gw.bySession.get(sid);
        if (link == null || link.closed) {
            GatewayStandIn.send(ex, 404, TEXT, "unknown session\n");
            return;
        }
        int gen = link.streamGen.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        gw.log("v2 events stream opened cid=" + link.cid);
        OutputStream out = ex.getResponseBody();
        try {
            write(out, ": keepalive\n\n");
            long lastWrite = System.currentTimeMillis();
            while (gw.running && !link.closed && gen == link.streamGen.get()) {
                AgentLink.Command c = link.queue.poll(1, TimeUnit.SECONDS);
                if (c != null) {
                    if (link.closed || gen != link.streamGen.get()) {
                        link.queue.offerFirst(c);
                        break;
                    }
                    try {
                        write(out, "event: command\ndata: {\"seq\":" + c.seq() + ",\"msg\":" + c.msg() + ",\"arg\":"
                                + FlatJson.quote(c.arg()) + ",\"type\":\"command\"}\n\n");
                    } catch (IOException e) {
                        link.queue.offerFirst(c);
                        throw e;
                    }
                    c.delivered().complete(null);
                    lastWrite = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastWrite >= KEEPALIVE_MS) {
                    write(out, ": keepalive\n\n");
                    lastWrite = System.currentTimeMillis();
                }
            }
        } finally {
            gw.log("v2 events stream closed cid=" + link.cid);
            out.close();
        }
    }

    /** {@code {"sessionId","seq","msg","res"}}: completes the operator request for that seq. */
    void reply(HttpExchange ex) throws IOException {
        Map<String, String> in = FlatJson.parse(GatewayStandIn.body(ex));
        AgentLink link = session(ex, in);
        if (link == null) {
            return;
        }
        int seq = Integer.parseInt(in.getOrDefault("seq", "0"));
        int msg = Integer.parseInt(in.getOrDefault("msg", "4"));
        String res = in.get("res");
        gw.log("v2 reply cid=" + link.cid + " seq=" + seq + " msg=" + msg + " res=" + res);
        gw.reply(seq, msg, res);
        GatewayStandIn.send(ex, 200, TEXT, "OK\n");
    }

    /** {@code {"sessionId","flags","atr","agentVersion"}}: logged. */
    void heartbeat(HttpExchange ex) throws IOException {
        Map<String, String> in = FlatJson.parse(GatewayStandIn.body(ex));
        AgentLink link = session(ex, in);
        if (link == null) {
            return;
        }
        gw.log("v2 heartbeat cid=" + link.cid + " flags=" + in.get("flags") + " atr=" + in.get("atr")
                + " agentVersion=" + in.get("agentVersion"));
        GatewayStandIn.send(ex, 200, TEXT, "OK\n");
    }

    /** {@code {"sessionId"}}: ends the session and its stream. */
    void bye(HttpExchange ex) throws IOException {
        Map<String, String> in = FlatJson.parse(GatewayStandIn.body(ex));
        AgentLink link = session(ex, in);
        if (link == null) {
            return;
        }
        gw.disconnected(link);
        gw.log("v2 bye cid=" + link.cid + " session=" + link.sessionId);
        GatewayStandIn.send(ex, 200, TEXT, "OK\n");
    }

    /** The live session named in the body, or null after answering 404. */
    private AgentLink session(HttpExchange ex, Map<String, String> in) throws IOException {
        String sid = in.get("sessionId");
        AgentLink link = sid == null ? null : gw.bySession.get(sid);
        if (link == null || link.closed) {
            gw.log("v2 " + ex.getRequestURI().getPath().replaceAll(".*/", "") + " for unknown session " + sid);
            GatewayStandIn.send(ex, 404, TEXT, "unknown session\n");
            return null;
        }
        return link;
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
