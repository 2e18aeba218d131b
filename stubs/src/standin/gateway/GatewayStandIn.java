/*
 * A stand-in for the reader gateway server, for running and testing the agent without the real
 * server; not part of the product. It runs on the JDK's own HTTP server on 127.0.0.1, answers the
 * agent's v1 long polls, v2 session calls and dump uploads, and lets an operator (a person with
 * curl, or a test in the same JVM) send a card or SAM command to the agent and read the answer.
 * Everything it answers follows from the requests and from the start arguments.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reader gateway stand-in. Start it from the command line
 * ({@code --port 8766 --sam 11223344=7 --sam AABBCCDD=9:315449432E494341 --min-version 3.0
 * --dumps <folder> [--hold-seconds 2]}) or from a test:
 *
 * <pre>
 * GatewayStandIn gw = new GatewayStandIn(0, Map.of("11223344", "7"), "3.0", dumps, 2).start();
 * int port = gw.port();
 * String answer = gw.command(-1, 2, "255:00", 30); // "msg=4 res=9000,12", null on timeout
 * gw.stop();
 * </pre>
 *
 * Agent paths are matched on their ending, whatever the root_dir prefix; operator paths are
 * {@code /operator/command} and {@code /operator/log}.
 */
public final class GatewayStandIn {
    private final int requestedPort;
    /** SAM serial (upper case) → {@code cid} or {@code cid:aidRestrict}. */
    private final Map<String, String> sams = new LinkedHashMap<>();
    private final String minVersion;
    private final Path dumps;
    private final int holdSeconds;

    final Map<Integer, AgentLink> byCid = new ConcurrentHashMap<>();
    final Map<String, AgentLink> bySession = new ConcurrentHashMap<>();
    /** Operator requests waiting for the agent's reply, by seq. */
    final Map<Integer, CompletableFuture<String>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger seqCounter = new AtomicInteger();
    private final List<String> log = new ArrayList<>();
    private volatile AgentLink last;
    private volatile boolean echo;
    volatile boolean running;

    private HttpServer server;
    private ExecutorService pool;
    private final V1Protocol v1 = new V1Protocol(this);
    private final V2Protocol v2 = new V2Protocol(this);
    private DumpLoader dumpLoader;

    /**
     * @param port        port on 127.0.0.1, 0 for any free one (see {@link #port()})
     * @param sams        SAM serial hex (or manual PIN) → {@code cid} or {@code cid:aidRestrict}
     * @param minVersion  lowest agent protocol version let in, e.g. {@code 3.0}; null or empty for none
     * @param dumps       folder where uploaded dumps are saved (created when needed)
     * @param holdSeconds how long a v1 long poll is held when no command is queued
     */
    public GatewayStandIn(int port, Map<String, String> sams, String minVersion, Path dumps, int holdSeconds) {
        this.requestedPort = port;
        sams.forEach((k, v) -> this.sams.put(k.trim().toUpperCase(Locale.ROOT), v.trim()));
        this.minVersion = minVersion == null || minVersion.isBlank() ? null : minVersion.trim();
        this.dumps = dumps;
        this.holdSeconds = holdSeconds;
    }

    /** Builds a stand-in from command-line style arguments (see the type comment). */
    public static GatewayStandIn fromArgs(String... args) {
        int port = 8766;
        int hold = 2;
        String min = null;
        Path dumps = Path.of("dumps");
        Map<String, String> sams = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value after " + a);
            }
            String v = args[++i];
            switch (a) {
                case "--port" -> port = Integer.parseInt(v);
                case "--hold-seconds" -> hold = Integer.parseInt(v);
                case "--min-version" -> min = v;
                case "--dumps" -> dumps = Path.of(v);
                case "--sam" -> {
                    int eq = v.indexOf('=');
                    if (eq <= 0) {
                        throw new IllegalArgumentException("--sam wants SERIAL=cid[:aid], got " + v);
                    }
                    sams.put(v.substring(0, eq), v.substring(eq + 1));
                }
                default -> throw new IllegalArgumentException("unknown argument " + a);
            }
        }
        return new GatewayStandIn(port, sams, min, dumps, hold);
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gw;
        try {
            gw = fromArgs(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: GatewayStandIn [--port 8766] [--sam SERIAL=cid[:aid]]... "
                    + "[--min-version 3.0] [--dumps folder] [--hold-seconds 2]");
            System.exit(2);
            return;
        }
        gw.echo = true;
        gw.start();
        System.out.println("reader gateway stand-in listening on http://127.0.0.1:" + gw.port());
        System.out.flush();
    }

    /** Binds 127.0.0.1 and starts serving; returns this. */
    public synchronized GatewayStandIn start() throws IOException {
        dumpLoader = new DumpLoader(this, dumps);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return this;
    }

    /** The bound port (the free one picked when started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving, ends the event streams and held polls. */
    public synchronized void stop() {
        running = false;
        byCid.values().forEach(l -> l.closed = true);
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
        }
    }

    /** Copy of the log lines so far, each {@code HH:mm:ss.SSS text}. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Cid of the last agent that completed a handshake and is still linked, or -1. */
    public int agentCid() {
        AgentLink l = last;
        return l == null || l.closed ? -1 : l.cid;
    }

    /**
     * Queues a command for the agent with this cid (-1: the last connected agent) and waits for
     * the answer. For msg 1 and 2 that is the agent's reply, {@code msg=4 res=...} or
     * {@code msg=-1 res=...}; for any other msg (no reply expected) it is {@code sent seq=N}
     * once the agent has taken the command.
     *
     * @return the answer, or null when nothing came within the timeout
     * @throws IllegalStateException when no such agent is linked
     */
    public String command(int cid, int msg, String arg, int timeoutSeconds) throws InterruptedException {
        AgentLink link = cid < 0 ? last : byCid.get(cid);
        if (link == null || link.closed) {
            throw new IllegalStateException(cid < 0 ? "no agent connected" : "no agent connected with cid " + cid);
        }
        int seq = nextSeq();
        boolean replyExpected = msg == 1 || msg == 2;
        AgentLink.Command c = new AgentLink.Command(seq, msg, arg == null ? "" : arg, new CompletableFuture<>());
        CompletableFuture<String> answer = new CompletableFuture<>();
        if (replyExpected) {
            pending.put(seq, answer);
        }
        log("operator: seq=" + seq + " msg=" + msg + " arg=" + c.arg() + " -> cid " + link.cid + " (" + link.transport() + ")");
        link.queue.offer(c);
        try {
            if (replyExpected) {
                return answer.get(timeoutSeconds, TimeUnit.SECONDS);
            }
            c.delivered().get(timeoutSeconds, TimeUnit.SECONDS);
            return "sent seq=" + seq;
        } catch (TimeoutException e) {
            link.queue.remove(c);
            log("operator: seq=" + seq + " timed out after " + timeoutSeconds + " s");
            return null;
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            pending.remove(seq);
        }
    }

    // ---- shared with the protocol classes ----

    int nextSeq() {
        return seqCounter.incrementAndGet();
    }

    int holdSeconds() {
        return holdSeconds;
    }

    /** {@code cid} or {@code cid:aid} for a SAM serial or manual PIN, null if not in the table. */
    String lookupSam(String serial) {
        return serial == null ? null : sams.get(serial.trim().toUpperCase(Locale.ROOT));
    }

    /** True when some table entry gives this cid. */
    boolean knownCid(int cid) {
        return sams.values().stream().anyMatch(v -> cidOf(v) == cid);
    }

    static int cidOf(String entry) {
        int colon = entry.indexOf(':');
        return Integer.parseInt((colon < 0 ? entry : entry.substring(0, colon)).trim());
    }

    static String aidOf(String entry) {
        int colon = entry.indexOf(':');
        return colon < 0 ? "" : entry.substring(colon + 1).trim();
    }

    /** The minimum version times ten (3.0 → 30) when {@code version} is below it, else 0. */
    int belowMinimum(String version) {
        if (minVersion == null) {
            return 0;
        }
        int[] have = versionParts(version);
        int[] min = versionParts(minVersion);
        for (int i = 0; i < Math.max(have.length, min.length); i++) {
            int h = i < have.length ? have[i] : 0;
            int m = i < min.length ? min[i] : 0;
            if (h != m) {
                return h < m ? min[0] * 10 + (min.length > 1 ? min[1] : 0) : 0;
            }
        }
        return 0;
    }

    String minVersion() {
        return minVersion;
    }

    private static int[] versionParts(String v) {
        String[] parts = (v == null ? "" : v.trim()).split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*", "");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return out;
    }

    /** Makes {@code link} the current agent for its cid (and the default for operator commands). */
    void connected(AgentLink link) {
        AgentLink old = byCid.put(link.cid, link);
        if (old != null && old != link) {
            old.closed = true;
            if (old.sessionId != null) {
                bySession.remove(old.sessionId);
            }
        }
        if (link.sessionId != null) {
            bySession.put(link.sessionId, link);
        }
        last = link;
    }

    /** Ends a v2 session: its stream closes within a second. */
    void disconnected(AgentLink link) {
        link.closed = true;
        bySession.remove(link.sessionId);
        byCid.remove(link.cid, link);
    }

    /** Completes the operator request waiting for this seq, if any. */
    void reply(int seq, int msg, String res) {
        CompletableFuture<String> f = pending.get(seq);
        if (f != null) {
            f.complete("msg=" + msg + " res=" + res);
        }
    }

    void log(String line) {
        String l = LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + line;
        synchronized (log) {
            log.add(l);
        }
        if (echo) {
            System.out.println(l);
            System.out.flush();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/operator/command")) {
                operatorCommand(ex);
            } else if (path.equals("/operator/log")) {
                send(ex, 200, "text/plain; charset=utf-8", String.join("\n", log()) + "\n");
            } else if (path.endsWith("/reader_gw.php")) {
                v1.handle(ex);
            } else if (path.endsWith("/dumps/load.php")) {
                dumpLoader.handle(ex);
            } else if (path.endsWith("/v2/hello")) {
                v2.hello(ex);
            } else if (path.endsWith("/v2/events")) {
                v2.events(ex);
            } else if (path.endsWith("/v2/reply")) {
                v2.reply(ex);
            } else if (path.endsWith("/v2/heartbeat")) {
                v2.heartbeat(ex);
            } else if (path.endsWith("/v2/bye")) {
                v2.bye(ex);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found: " + path + "\n");
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad request: " + e.getMessage() + "\n");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            ex.close();
        }
    }

    private void operatorCommand(HttpExchange ex) throws IOException, InterruptedException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            q.putAll(form(body(ex)));
        }
        if (!q.containsKey("msg")) {
            throw new IllegalArgumentException("msg is required, e.g. /operator/command?msg=2&arg=255:00");
        }
        int msg = Integer.parseInt(q.get("msg").trim());
        int cid = q.containsKey("cid") ? Integer.parseInt(q.get("cid").trim()) : -1;
        int timeout = q.containsKey("timeout") ? Integer.parseInt(q.get("timeout").trim()) : 30;
        String answer;
        try {
            answer = command(cid, msg, q.getOrDefault("arg", ""), timeout);
        } catch (IllegalStateException e) {
            send(ex, 404, "text/plain; charset=utf-8", e.getMessage() + "\n");
            return;
        }
        if (answer == null) {
            send(ex, 504, "text/plain; charset=utf-8", "timeout: no answer within " + timeout + " s\n");
        } else {
            send(ex, 200, "text/plain; charset=utf-8", answer + "\n");
        }
    }

    /** Decodes a form-encoded query or body ({@code a=1&b=x%3Ay}); later keys win. */
    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }
}
