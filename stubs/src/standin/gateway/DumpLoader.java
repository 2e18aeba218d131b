/*
 * Part of a stand-in for the reader gateway server, for running and testing the agent without the
 * real server; not part of the product. Takes the agent's card dump uploads (dumps/load.php) and
 * saves each one as a .json file in the dumps folder.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Dump upload: {@code z=0&data=<JSON>} or {@code z=1&data=<Base64 of raw deflate JSON>}, in the
 * query of a GET or in a form-encoded POST body. Answers 200 {@code OK} once saved, 400 when the
 * data does not decode to something that looks like a JSON object.
 */
final class DumpLoader {
    private static final Pattern CLIENT_ID = Pattern.compile("\"clientId\"\\s*:\\s*\"?([-\\w]+)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final GatewayStandIn gw;
    private final Path folder;
    private final AtomicInteger counter = new AtomicInteger();

    DumpLoader(GatewayStandIn gw, Path folder) {
        this.gw = gw;
        this.folder = folder;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = GatewayStandIn.form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            q.putAll(GatewayStandIn.form(GatewayStandIn.body(ex)));
        }
        String json;
        try {
            json = decode(q.getOrDefault("z", "0").trim(), q.get("data"));
        } catch (IOException | IllegalArgumentException e) {
            gw.log("dump rejected (" + ex.getRequestMethod() + "): " + e.getMessage());
            GatewayStandIn.send(ex, 400, "text/plain; charset=utf-8", "bad dump data: " + e.getMessage() + "\n");
            return;
        }
        Matcher m = CLIENT_ID.matcher(json);
        String name = "dump_" + (m.find() ? m.group(1) : "x") + "_" + LocalDateTime.now().format(STAMP)
                + "_" + counter.incrementAndGet() + ".json";
        Files.createDirectories(folder);
        Path file = folder.resolve(name);
        Files.writeString(file, json, StandardCharsets.UTF_8);
        gw.log("dump saved " + file + " (" + json.length() + " chars, " + ex.getRequestMethod() + ")");
        GatewayStandIn.send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    private static String decode(String z, String data) throws IOException {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("no data");
        }
        String json;
        if (z.equals("1")) {
            // A '+' sent without %-escaping arrives as a space.
            byte[] raw = Base64.getDecoder().decode(data.replace(' ', '+').replaceAll("[\\r\\n]", ""));
            Inflater inflater = new Inflater(true);
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(raw), inflater)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                inflater.end();
            }
        } else if (z.equals("0")) {
            json = data;
        } else {
            throw new IllegalArgumentException("z must be 0 or 1");
        }
        String t = json.trim();
        if (!t.startsWith("{") || !t.endsWith("}")) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return t;
    }
}
