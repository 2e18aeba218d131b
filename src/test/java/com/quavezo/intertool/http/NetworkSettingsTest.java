package com.quavezo.intertool.http;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.spi.model.AppConfig;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** server.txt's proxy and TLS settings, against an HTTPS gateway and a proxy that demands credentials. */
class NetworkSettingsTest {
    @TempDir static Path dir;
    static HttpsServer https;
    static HttpServer http;
    static ServerSocket proxy;
    /** Proxy-Authorization headers the proxy was given, "-" for none. */
    static final List<String> proxyAuth = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // A CA and a server certificate for 127.0.0.1 signed by it, made with the JDK's keytool.
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c",
                "-validity", "2", "-keystore", "ca.p12", "-storepass", "secret");
        // The CA certificate is exported as PEM so tests can give its path to the client as the CA
        // file.
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", "secret", "-file", "ca.pem");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=gateway", "-validity", "2",
                "-keystore", "server.p12", "-storepass", "secret");
        keytool("-certreq", "-alias", "server", "-keystore", "server.p12", "-storepass", "secret", "-file", "server.csr");
        keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", "secret", "-infile", "server.csr",
                "-outfile", "server.pem", "-ext", "san=ip:127.0.0.1");
        // The CA goes into the server keystore first so that keytool can build the chain when the
        // signed reply is imported on the next line. -noprompt skips the trust question.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "server.p12", "-storepass", "secret");
        keytool("-importcert", "-alias", "server", "-file", "server.pem", "-keystore", "server.p12", "-storepass", "secret");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The null trust managers and null random leave the defaults in place; the server asks
        // nothing of clients.
        ctx.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", ex -> {
                // The body echoes only the path, so the ?msg=3 query never appears in expected
                // answers.
                byte[] b = ("msg=-4&arg=" + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            s.start();
        }
        // Port 0 picks a free port, bound to loopback only with a backlog of 50.
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(NetworkSettingsTest::runProxy, "test-proxy");
        // As a daemon thread, the proxy loop never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() throws IOException {
        https.stop(0);
        http.stop(0);
        // Closing the proxy socket makes accept throw, which ends runProxy.
        proxy.close();
    }

    static void keytool(String... args) throws Exception {
        // keytool is taken from the running JVM's java.home, so no PATH lookup is needed.
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout and reading all output before waitFor keeps the pipe from
        // filling. The output also becomes the assertion message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    /** A forwarding proxy (absolute-form GET and CONNECT) that answers 407 until it gets credentials. */
    static void runProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket c = proxy.accept();
                // Each accepted connection is served on its own thread, so a held tunnel does not
                // block later clients.
                new Thread(() -> serveProxied(c)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void serveProxied(Socket c) {
        try (c) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            // The header name is matched case-insensitively, and 20 is the length of
            // "proxy-authorization:".
            String auth = head.lines().filter(l -> l.toLowerCase().startsWith("proxy-authorization:"))
                    .map(l -> l.substring(20).trim()).findFirst().orElse("-");
            proxyAuth.add(auth);
            // Without credentials the proxy answers 407 with a Basic challenge and closes. A
            // client that retries leaves "-" followed by the Basic value in proxyAuth.
            if (auth.equals("-")) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
            // A CONNECT target is host:port, and the "//" prefix makes URI parse it as an
            // authority. An absolute-form GET target parses as is.
            URI target = URI.create(requestLine[0].equals("CONNECT") ? "//" + requestLine[1] : requestLine[1]);
            try (Socket up = new Socket(target.getHost(), target.getPort())) {
                if (requestLine[0].equals("CONNECT")) {
                    // For CONNECT only the 200 line is sent. After that the TLS bytes are relayed
                    // unchanged in both directions.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    String rest = head.substring(head.indexOf("\r\n"));
                    // An absolute-form request line is rewritten to path?query. The rest of the
                    // head, starting at the first CRLF, keeps the headers and the blank line.
                    up.getOutputStream().write((requestLine[0] + " " + target.getRawPath() + "?" + target.getRawQuery()
                            + " HTTP/1.1" + rest).getBytes(StandardCharsets.ISO_8859_1));
                }
                // This thread copies upstream to the client and then half-closes the client
                // socket. The current thread copies client to upstream until the client closes,
                // then joins.
                Thread back = new Thread(() -> {
                    try {
                        up.getInputStream().transferTo(out);
                        c.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                back.start();
                in.transferTo(up.getOutputStream());
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reading one byte at a time stops exactly at the blank line, so no body bytes are taken
        // from the stream. Each byte becomes one char.
        while (!b.toString().endsWith("\r\n\r\n")) {
            int ch = in.read();
            if (ch < 0) {
                // End of stream before the head is complete throws, and serveProxied's catch then
                // closes the connection.
                throw new IOException("closed");
            }
            b.append((char) ch);
        }
        return b.toString();
    }

    static byte[] poll(String server, boolean verify, String ca, String proxyAddr) throws IOException {
        // The proxy is turned on only when an address is given, and it always uses the same
        // credentials.
        AppConfig cfg = new AppConfig(server, "root", 2000, false, verify, ca, !proxyAddr.isEmpty(), proxyAddr,
                "agent:s3cret", 0, "");
        return new JavaHttpGatewayClient(() -> cfg).poll(server + "/root/reader_gw.php?msg=3", null);
    }

    @Test
    void certificateCheckedOnlyWithSslVerifAgainstCaCertif() throws Exception {
        String url = "https://127.0.0.1:" + https.getAddress().getPort();
        String ca = dir.resolve("ca.pem").toString();
        // With verification on and the CA file given, the HTTPS poll succeeds.
        assertEquals("msg=-4&arg=/root/reader_gw.php", new String(poll(url, true, ca, ""), StandardCharsets.UTF_8));
        // With verification on but no CA file, the test CA is not trusted and the poll must throw
        // an IOException.
        assertThrows(IOException.class, () -> poll(url, true, "", ""));
        // Without ssl_verif any certificate and host name pass.
        assertEquals("msg=-4&arg=/root/reader_gw.php",
                new String(poll("https://localhost:" + https.getAddress().getPort(), false, "", ""), StandardCharsets.UTF_8));
    }

    @Test
    void requestsGoThroughTheProxyWithItsCredentials() throws Exception {
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("agent:s3cret".getBytes(StandardCharsets.UTF_8));
        String proxyAddr = "127.0.0.1:" + proxy.getLocalPort();
        proxyAuth.clear();
        // A plain HTTP poll through the proxy is first refused with 407 and then repeated with
        // Basic credentials, as the next assertion checks.
        assertEquals("msg=-4&arg=/root/reader_gw.php",
                new String(poll("http://127.0.0.1:" + http.getAddress().getPort(), false, "", proxyAddr), StandardCharsets.UTF_8));
        assertEquals(List.of("-", basic), proxyAuth);

        proxyAuth.clear();
        String ca = dir.resolve("ca.pem").toString();
        assertEquals("msg=-4&arg=/root/reader_gw.php",
                new String(poll("https://127.0.0.1:" + https.getAddress().getPort(), true, ca, proxyAddr), StandardCharsets.UTF_8));
        // Over HTTPS the proxy sees a CONNECT. Only the last recorded header is checked, and it
        // must carry the credentials.
        assertEquals(basic, proxyAuth.get(proxyAuth.size() - 1));
    }
}
