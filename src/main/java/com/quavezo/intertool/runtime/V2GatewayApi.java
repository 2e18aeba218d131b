/*
 * Client side of the gateway's v2 transport. hello opens a session; commands then arrive on one
 * server-sent-events stream (GET v2/events) that stays open across nextCommand calls: a daemon
 * thread reads it and queues each "command" event, and nextCommand waits on that queue. Replies,
 * heartbeats and bye are JSON POSTs. All URLs sit under <server>/<root_dir>/v2/, and the HTTP
 * client comes from JavaHttpGatewayClient.httpClient, so proxy and TLS settings apply here too.
 */
package com.quavezo.intertool.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quavezo.intertool.http.JavaHttpGatewayClient;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * v2 gateway calls: hello, the command event stream, reply, heartbeat and bye.
 *
 * <p>Event data is {@code {"seq":5,"msg":2,"arg":"0:00B2013C1D","type":"command"}}; msg and arg keep
 * the v1 meaning, so the loop handles them with the v1 switch.
 */
public final class V2GatewayApi {

    /** Session granted by hello. */
    public record HelloResult(int cid, String aidRestrict, String sessionId) {}

    /** One command from the stream; type "NOOP" when none came in time (msg 0: no reply is posted). */
    public record Command(int seq, int legacyMsg, String legacyArg, String type) {}

    private static final Gson GSON = new Gson();
    private static final Duration POST_TIMEOUT = Duration.ofSeconds(30);

    /** Commands read from the stream, or the IOException that ended it. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /** Body of the open stream, null when none is open. */
    private volatile InputStream stream;

    public HelloResult hello(AppConfig cfg, String samSerialHex, String agentVersion, Consumer<String> log)
            throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("sam", samSerialHex);
        body.addProperty("agentVersion", agentVersion);
        body.addProperty("cid", cfg.cid());
        line(log, "v2 hello → " + url(cfg, "hello"));
        JsonObject r = post(cfg, "hello", body);
        try {
            JsonElement aid = r.get("aidRestrict");
            return new HelloResult(r.get("cid").getAsInt(), aid == null || aid.isJsonNull() ? "" : aid.getAsString(),
                    r.get("sessionId").getAsString());
        } catch (RuntimeException e) {
            throw new IOException("v2 hello: bad answer " + r, e);
        }
    }

    /** The next command, opening the stream first if none is open; NOOP after waitSeconds without one. */
    public Command nextCommand(AppConfig cfg, String sessionId, int waitSeconds, Consumer<String> log)
            throws IOException {
        if (stream == null) {
            openStream(cfg, sessionId, log);
        }
        Object e;
        try {
            e = events.poll(waitSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        if (e == null) {
            return new Command(0, 0, "", "NOOP");
        }
        if (e instanceof IOException io) {
            throw io;
        }
        return (Command) e;
    }

    public void sendReply(AppConfig cfg, String sessionId, int seq, int msg, String res, Consumer<String> log)
            throws IOException {
        JsonObject body = session(sessionId);
        body.addProperty("seq", seq);
        body.addProperty("msg", msg);
        body.addProperty("res", res);
        post(cfg, "reply", body);
    }

    public void sendHeartbeat(AppConfig cfg, String sessionId, int flags, String atr, String agentVersion)
            throws IOException {
        JsonObject body = session(sessionId);
        body.addProperty("flags", flags);
        body.addProperty("atr", atr == null ? "" : atr);
        body.addProperty("agentVersion", agentVersion);
        post(cfg, "heartbeat", body);
    }

    public void sendBye(AppConfig cfg, String sessionId) throws IOException {
        post(cfg, "bye", session(sessionId));
    }

    /** Closes the event stream; its reader thread then ends without queuing an error. */
    public void abortStream() {
        InputStream s = stream;
        stream = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void openStream(AppConfig cfg, String sessionId, Consumer<String> log) throws IOException {
        String u = url(cfg, "events") + "?sessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(u)).header("Accept", "text/event-stream").GET().build();
        HttpResponse<InputStream> r;
        try {
            r = JavaHttpGatewayClient.httpClient(cfg).send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        if (r.statusCode() < 200 || r.statusCode() >= 300) {
            r.body().close();
            throw new IOException("HTTP " + r.statusCode() + " from " + u);
        }
        InputStream in = r.body();
        stream = in;
        line(log, "v2 event stream open: " + u);
        Thread reader = new Thread(() -> readEvents(in), "intertool-v2-stream");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads "event:"/"data:" lines; a blank line ends an event. */
    private void readEvents(InputStream in) {
        String event = "";
        StringBuilder data = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (l.isEmpty()) {
                    if (data.length() > 0 && (event.isEmpty() || event.equals("command"))) {
                        events.add(command(data.toString()));
                    }
                    event = "";
                    data.setLength(0);
                } else if (l.startsWith("event:")) {
                    event = l.substring(6).trim();
                } else if (l.startsWith("data:")) {
                    data.append(data.length() > 0 ? "\n" : "").append(l.substring(5).trim());
                }
            }
            endOfStream(in, new IOException("v2 event stream closed by the gateway"));
        } catch (IOException | RuntimeException e) {
            endOfStream(in, e instanceof IOException io ? io : new IOException("v2 bad event: " + e.getMessage(), e));
        }
    }

    /** Reports the end of a stream that is still the current one; an aborted stream ends silently. */
    private void endOfStream(InputStream in, IOException why) {
        if (stream == in) {
            stream = null;
            events.add(why);
        }
    }

    private static Command command(String json) {
        JsonObject o = GSON.fromJson(json, JsonObject.class);
        JsonElement arg = o.get("arg");
        JsonElement type = o.get("type");
        return new Command(o.get("seq").getAsInt(), o.get("msg").getAsInt(),
                arg == null || arg.isJsonNull() ? "" : arg.getAsString(),
                type == null || type.isJsonNull() ? "command" : type.getAsString());
    }

    private static JsonObject session(String sessionId) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", sessionId);
        return body;
    }

    private static JsonObject post(AppConfig cfg, String name, JsonObject body) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url(cfg, name)))
                .timeout(POST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<String> r;
        try {
            r = JavaHttpGatewayClient.httpClient(cfg).send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        if (r.statusCode() < 200 || r.statusCode() >= 300) {
            throw new IOException("v2 " + name + ": HTTP " + r.statusCode() + " " + r.body().trim());
        }
        try {
            JsonObject o = GSON.fromJson(r.body(), JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (JsonParseException e) {
            // Only hello needs the answer; the other calls accept any 2xx body.
            return new JsonObject();
        }
    }

    private static String url(AppConfig cfg, String name) {
        return String.format("%s/%s/v2/%s", cfg.server(), cfg.rootDir(), name);
    }

    private static void line(Consumer<String> log, String m) {
        if (log != null) {
            log.accept(m);
        }
    }
}
