/*
 * GatewayClient over java.net.http. Every call reads the current AppConfig, so cid, server and
 * network settings changed at run time apply to the next request. httpClient builds the client
 * from the config's proxy and TLS settings (and keeps it while they stay the same); V2GatewayApi
 * uses the same method, so both transports reach the gateway the same way. Dumps posted here
 * carry the same z/data form fields as the GET form in ReaderCommandProcessor.handleDump.
 */
package com.quavezo.intertool.http;

import com.quavezo.intertool.core.util.Base64Util;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/** java.net.http implementation of {@link GatewayClient}. */
public final class JavaHttpGatewayClient implements GatewayClient {
    /** Covers the gateway's long-poll hold. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** The client last built and the settings it was built from. */
    private static HttpClient cachedClient;
    private static List<Object> cachedKey;

    static {
        // The JDK refuses Basic proxy credentials on HTTPS tunnels unless this is cleared before its
        // HTTP client first runs; proxyUsernamePasswd is meant for exactly those proxies.
        if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }

    private final Supplier<AppConfig> config;

    public JavaHttpGatewayClient(Supplier<AppConfig> config) {
        this.config = config;
    }

    @Override
    public byte[] poll(String url, byte[] headers) throws IOException {
        HttpRequest.Builder b = request(url, headers).GET();
        HttpResponse<byte[]> r = send(config.get(), b.build());
        if (r.statusCode() < 200 || r.statusCode() >= 300) {
            throw new IOException("HTTP " + r.statusCode() + " from " + url);
        }
        return r.body();
    }

    @Override
    public UploadResult uploadDump(String url, boolean compress, byte[] json, byte[] headers) throws IOException {
        String data = compress ? Base64Util.encodeToString(rawDeflate(json)) : new String(json, StandardCharsets.UTF_8);
        String form = "z=" + (compress ? 1 : 0) + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
        HttpRequest.Builder b = request(url, headers)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        HttpResponse<byte[]> r = send(config.get(), b.build());
        return new UploadResult(r.statusCode(), r.body());
    }

    private static HttpRequest.Builder request(String url, byte[] headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT);
        if (headers != null) {
            for (String line : new String(headers, StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    b.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        return b;
    }

    private static HttpResponse<byte[]> send(AppConfig cfg, HttpRequest request) throws IOException {
        try {
            return httpClient(cfg).send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    /** Deflate without zlib header or checksum, as handleDump compresses. */
    private static byte[] rawDeflate(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos, def)) {
            out.write(data);
        } finally {
            def.end();
        }
        return bos.toByteArray();
    }

    /**
     * The HTTP client for the config's network settings: through proxyAddrPort (host:port) when
     * proxy_enable is set, answering the proxy's challenge with proxyUsernamePasswd (user:password);
     * the server certificate checked only with ssl_verif, against the ca_certif file (PEM or DER)
     * when one is named, else against the JVM's default context.
     */
    public static synchronized HttpClient httpClient(AppConfig cfg) throws IOException {
        List<Object> key = List.of(cfg.enableSslVerify(), cfg.caCertPath(), cfg.proxyEnable(), cfg.proxyAddrPort(),
                cfg.proxyUsernamePasswd());
        if (cachedClient != null && key.equals(cachedKey)) {
            return cachedClient;
        }
        HttpClient.Builder b = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .sslContext(sslContext(cfg));
        String proxy = cfg.proxyAddrPort().trim();
        if (cfg.proxyEnable() && !proxy.isEmpty()) {
            int colon = proxy.lastIndexOf(':');
            if (colon <= 0) {
                throw new IOException("proxyAddrPort must be host:port, got \"" + proxy + "\"");
            }
            b.proxy(ProxySelector.of(new InetSocketAddress(proxy.substring(0, colon),
                    Integer.parseInt(proxy.substring(colon + 1).trim()))));
            String credentials = cfg.proxyUsernamePasswd();
            if (!credentials.isEmpty()) {
                int sep = credentials.indexOf(':');
                String user = sep < 0 ? credentials : credentials.substring(0, sep);
                char[] password = (sep < 0 ? "" : credentials.substring(sep + 1)).toCharArray();
                b.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new PasswordAuthentication(user, password) : null;
                    }
                });
            }
        }
        cachedClient = b.build();
        cachedKey = key;
        return cachedClient;
    }

    private static SSLContext sslContext(AppConfig cfg) throws IOException {
        try {
            if (!cfg.enableSslVerify()) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {new AcceptAnyServer()}, null);
                return ctx;
            }
            if (cfg.caCertPath().isBlank()) {
                return SSLContext.getDefault();
            }
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            try (InputStream in = Files.newInputStream(Path.of(cfg.caCertPath().trim()))) {
                int i = 0;
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    trust.setCertificateEntry("ca-" + i++, c);
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
    }

    /**
     * Trusts every server certificate and host name, for ssl_verif off. Being an extended trust
     * manager, it also takes over the host name check, which it skips.
     */
    private static final class AcceptAnyServer extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
