/*
 * On Windows, builds one trust store from the JVM's own CA store plus the current-user and
 * local-machine Trusted Root certificates, then makes an SSLContext over it the process-wide
 * default. install drives the flow: load copies the JVM store first, then the Windows roots
 * exported by a PowerShell child process, then falls back to the JDK Windows key stores for any
 * scope that is still empty. Each source writes entries under its own alias prefix into the one
 * merged store, and the per-source counts become the status line.
 */
package com.quavezo.intertool.desktop.tls;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an in-memory {@link TrustManagerFactory}-backed {@link SSLContext} when running on Windows:
 * merges the Java trust store (typically {@code cacerts}) with both {@code Cert:\CurrentUser\Root}
 * and {@code Cert:\LocalMachine\Root} (what Windows exposes in Trusted Root).
 * <p>
 * Certs are read through PowerShell and both sets are merged into one trust manager; the JDK
 * Windows KeyStore types are used as a fallback for any set that came back empty.
 * <p>
 * HTTP clients that already call {@link SSLContext#getDefault()} / {@link HttpsURLConnection#getDefaultSSLSocketFactory()}
 * pick this up automatically after {@link #install()}.
 */
public final class PlatformTrust {

    /**
     * @return a short status line describing the imported roots, the error message if they could not
     *         be added, or an empty string when not running on Windows
     */
    public static String install() {
        // Returns before any global state is touched, so non-Windows hosts keep the JVM defaults.
        if (!isWindows()) {
            return "";
        }
        try {
            // Everything that can fail runs before the two setters below, so an exception leaves
            // the existing defaults in place.
            Material m = load();
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(m.keyStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, and null randomness
            // selects the provider default.
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            // Set separately because HttpsURLConnection keeps its own default factory, which may
            // already have been taken from the previous default context.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            return m.status;
        } catch (Exception e) {
            String msg = "TLS trust: Windows roots were not added (" + e.getMessage()
                    + "). Using JVM defaults.";
            System.err.println(msg);
            return msg;
        }
    }

    private PlatformTrust() {
    }

    static Material load() throws Exception {
        // load(null, null) turns the store into an empty, writable one; entries cannot be added
        // before this call.
        KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
        merged.load(null, null);
        // Aliases are "jvm-0", "jvm-1" and so on, while the Windows sets use "user-" and
        // "machine-", so sources never overwrite each other.
        int jvm = copyStore(merged, defaultCacerts(), "jvm");
        int user = 0;
        int machine = 0;
        // Null when PowerShell is missing, fails, times out, or exports nothing; both counts then
        // stay 0 and both fallbacks run.
        WindowsRoots direct = readWindowsRoots();
        if (direct != null) {
            user = copyCerts(merged, direct.user, "user");
            machine = copyCerts(merged, direct.machine, "machine");
        }
        // Fall back to the JDK Windows key stores for any set the PowerShell export did not fill.
        if (user == 0) {
            user = copyStore(merged, windowsKeyStore("Windows-ROOT"), "user");
        }
        if (machine == 0) {
            machine = copyStore(merged, windowsKeyStore("Windows-ROOT-LOCALMACHINE"), "machine");
        }
        String status = "TLS trust: JVM CAs " + jvm
                + ", Windows current-user roots " + user
                + ", Windows local-machine roots " + machine + ".";
        return new Material(merged, jvm, user, machine, status);
    }

    private static boolean isWindows() {
        // Matches values such as "Windows 11" after lower-casing; a missing property becomes ""
        // and fails the check.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    private static KeyStore defaultCacerts() {
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        // Follows the same system properties JSSE uses, so an overridden trust store is merged
        // instead of the bundled cacerts.
        Path path = storePath != null && !storePath.isBlank()
                ? Path.of(storePath)
                : Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        // A missing file yields null, which copyStore counts as 0 JVM CAs rather than an error.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = Files.newInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, pass);
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    private static WindowsRoots readWindowsRoots() {
        String systemRoot = System.getenv("SystemRoot");
        // Without SystemRoot the executable cannot be located, and load falls back to the JDK key
        // stores.
        if (systemRoot == null || systemRoot.isBlank()) {
            return null;
        }
        Path powershell = Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        if (!Files.isRegularFile(powershell)) {
            return null;
        }
        // The script forces UTF-8 output and writes one line per certificate: a scope tag ("CU" or
        // "LM"), a space, then the Base64 DER. Stores that cannot be read are skipped silently.
        String script = ""
                + "[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false\n"
                + "$OutputEncoding = [Console]::OutputEncoding\n"
                + "$stores = @(\n"
                + "  @{ n = 'CU'; p = 'Cert:\\CurrentUser\\Root' },\n"
                + "  @{ n = 'LM'; p = 'Cert:\\LocalMachine\\Root' }\n"
                + ")\n"
                + "foreach ($s in $stores) {\n"
                + "  Get-ChildItem -LiteralPath $s.p -ErrorAction SilentlyContinue | ForEach-Object {\n"
                + "    if ($_.RawData) {\n"
                + "      Write-Output ($s.n + ' ' + [Convert]::ToBase64String($_.RawData))\n"
                + "    }\n"
                + "  }\n"
                + "}\n";
        ProcessBuilder pb = new ProcessBuilder(
                powershell.toString(),
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script
        );
        // Only stdout carries the Base64 export; stderr is discarded.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        try {
            Process p = pb.start();
            List<Certificate> user = new ArrayList<>();
            List<Certificate> machine = new ArrayList<>();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Stdout is drained to EOF before waiting, so a large export cannot fill the pipe and
            // block the child.
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    addExported(cf, line.trim(), user, machine);
                }
            }
            // The timeout starts only after stdout has closed; if it expires, the certificates
            // already parsed are discarded.
            boolean done = p.waitFor(30, TimeUnit.SECONDS);
            if (!done) {
                p.destroyForcibly();
                return null;
            }
            // Two empty lists are reported as null, so both scopes use the fallback.
            if (user.isEmpty() && machine.isEmpty()) {
                return null;
            }
            return new WindowsRoots(user, machine);
        } catch (Exception e) {
            return null;
        }
    }

    private static void addExported(
            CertificateFactory cf,
            String line,
            List<Certificate> user,
            List<Certificate> machine
    ) {
        int split = line.indexOf(' ');
        // Rejects lines with no space, a leading space, or nothing after the space.
        if (split <= 0 || split == line.length() - 1) {
            return;
        }
        String scope = line.substring(0, split);
        byte[] der;
        try {
            // The MIME decoder ignores line breaks, and the spaces are stripped first; malformed
            // Base64 drops only this line.
            der = Base64.getMimeDecoder().decode(line.substring(split + 1).replace(" ", ""));
        } catch (IllegalArgumentException e) {
            return;
        }
        Certificate c;
        try {
            c = cf.generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            return;
        }
        // Lines with any other tag are parsed but ignored.
        if ("CU".equals(scope)) {
            user.add(c);
        } else if ("LM".equals(scope)) {
            machine.add(c);
        }
    }

    /**
     * Types such as "Windows-ROOT" come from the JDK's Windows provider; load(null, null) reads
     * the live system store. Any failure returns null, which counts as 0.
     */
    private static KeyStore windowsKeyStore(String type) {
        try {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies only trusted-certificate entries, so key entries never enter the merged store.
     */
    private static int copyStore(KeyStore dest, KeyStore src, String prefix) throws Exception {
        if (src == null) {
            return 0;
        }
        int added = 0;
        for (Enumeration<String> e = src.aliases(); e.hasMoreElements(); ) {
            String a = e.nextElement();
            if (a == null || !src.isCertificateEntry(a)) {
                continue;
            }
            Certificate c = src.getCertificate(a);
            if (c == null) {
                continue;
            }
            // Numbering follows the count added, not the source alias. Three source entries whose
            // second is a key entry become prefix-0 and prefix-1.
            dest.setCertificateEntry(prefix + "-" + added, c);
            added++;
        }
        return added;
    }

    private static int copyCerts(KeyStore dest, List<Certificate> certs, String prefix) throws Exception {
        int added = 0;
        for (Certificate cert : certs) {
            if (cert == null) {
                continue;
            }
            dest.setCertificateEntry(prefix + "-" + added, cert);
            added++;
        }
        return added;
    }

    /**
     * Carries the merged store together with the per-source counts and the status line built from
     * them.
     */
    static final class Material {
        final KeyStore keyStore;
        final int jvm;
        final int user;
        final int machine;
        final String status;

        Material(KeyStore keyStore, int jvm, int user, int machine, String status) {
            this.keyStore = keyStore;
            this.jvm = jvm;
            this.user = user;
            this.machine = machine;
            this.status = status;
        }
    }

    /**
     * Holds the parsed PowerShell export, split by the CU and LM scope tags.
     */
    private static final class WindowsRoots {
        final List<Certificate> user;
        final List<Certificate> machine;

        WindowsRoots(List<Certificate> user, List<Certificate> machine) {
            this.user = user;
            this.machine = machine;
        }
    }
}
