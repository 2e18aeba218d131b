/*
 * Reads server.txt line by line into an immutable AppConfig, starting from AppConfig.defaults()
 * and rebuilding the whole record each time a known key line appears. A later line for the same
 * key replaces an earlier one, and unknown keys are ignored. If the file is missing, a default one
 * holding the version, server and root_dir is written first; the server and root_dir values can be
 * set through system properties. hasActiveKeyword is a separate read-only check for one key.
 * Values pass through stripCrLf, which removes the trailing comma that every line in this format
 * carries.
 */
package com.quavezo.intertool.core.config;

import com.quavezo.intertool.spi.model.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads {@code server.txt}, writing a default file first if it does not exist.
 */
public final class ServerConfigParser {
    /**
     * Static methods only.
     */
    private ServerConfigParser() {}

    public static AppConfig parse(Path serverFile) throws IOException {
        // Fields with no matching line keep their default values.
        AppConfig config = AppConfig.defaults();
        if (!Files.exists(serverFile)) {
            String server = defaultServerValue();
            String root = defaultRootDirValue();
            // Each line has the form key,value, with a trailing comma; no branch below reads the
            // version line.
            String body = "version,1,\n"
                    + "server,"
                    + server
                    + ",\n"
                    + "root_dir,"
                    + root
                    + ",\n";
            Files.writeString(serverFile, body, StandardCharsets.UTF_8);
        }
        try (BufferedReader r = Files.newBufferedReader(serverFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Only leading whitespace is removed here, and keys are matched case-sensitively
                // by prefix.
                line = line.stripLeading();
                // A line counts as a comment only when '#' is its first non-blank character.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The chain stops at the first prefix that matches; keys that end in a comma need
                // that comma, so "server_x,..." does not match "server,".
                if (line.startsWith("server,")) {
                    String v = fieldAfterFirstComma(line);
                    config = withServer(config, v);
                } else if (line.startsWith("root_dir,")) {
                    String v = fieldAfterFirstComma(line);
                    config = new AppConfig(
                            config.server(),
                            v,
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            config.caCertPath(),
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("uri_get_len_max,")) {
                    String v = fieldAfterFirstComma(line);
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            Integer.parseInt(v.trim()),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            config.caCertPath(),
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("dump_data_compress")) {
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            true,
                            config.enableSslVerify(),
                            config.caCertPath(),
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("ssl_verif")) {
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            true,
                            config.caCertPath(),
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("ca_certif,")) {
                    String v = fieldAfterFirstComma(line);
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            v,
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("proxy_enable")) {
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            config.caCertPath(),
                            true,
                            config.proxyAddrPort(),
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("proxyAddrPort,")) {
                    // proxyEnable follows the address: "proxyAddrPort,," turns it off even after a
                    // proxy_enable line, while a proxy_enable line placed later turns it back on.
                    String v = fieldAfterFirstComma(line);
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            config.caCertPath(),
                            !v.isBlank(),
                            v,
                            config.proxyUsernamePasswd(),
                            config.cid(),
                            config.aidRestrict());
                } else if (line.startsWith("proxyUsernamePasswd,")) {
                    String v = fieldAfterFirstComma(line);
                    config = new AppConfig(
                            config.server(),
                            config.rootDir(),
                            config.uriGetLenMax(),
                            config.dumpDataCompress(),
                            config.enableSslVerify(),
                            config.caCertPath(),
                            config.proxyEnable(),
                            config.proxyAddrPort(),
                            v,
                            config.cid(),
                            config.aidRestrict());
                }
            }
        }
        // No validation of the combined fields is done here.
        return config;
    }

    /**
     * True if a non-commented line (after strip) equals keyword (case-insensitive)
     * or starts with keyword followed by a comma.
     */
    public static boolean hasActiveKeyword(Path serverFile, String keyword) throws IOException {
        // Unlike parse, a missing file is simply reported as false and nothing is written.
        if (!Files.exists(serverFile)) return false;
        try (BufferedReader r = Files.newBufferedReader(serverFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.stripLeading();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Only the bare keyword is compared without regard to case: "SSL_VERIFY" matches
                // the keyword ssl_verify, but "SSL_VERIFY,1" does not. Trailing spaces also stop
                // the bare form from matching.
                if (line.equalsIgnoreCase(keyword) || line.startsWith(keyword + ",")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String defaultServerValue() {
        // The system property wins over the built-in fallback; stripCrLf keeps a stray newline out
        // of the generated file.
        String v = System.getProperty("intertool.defaultServer", "https://server.example");
        return stripCrLf(v);
    }

    private static String defaultRootDirValue() {
        String v = System.getProperty("intertool.defaultRootDir", "service-preprod");
        return stripCrLf(v);
    }

    /**
     * Rebuilds the record with only the server field replaced and cleaned.
     */
    private static AppConfig withServer(AppConfig c, String server) {
        return new AppConfig(
                stripCrLf(server),
                c.rootDir(),
                c.uriGetLenMax(),
                c.dumpDataCompress(),
                c.enableSslVerify(),
                c.caCertPath(),
                c.proxyEnable(),
                c.proxyAddrPort(),
                c.proxyUsernamePasswd(),
                c.cid(),
                c.aidRestrict());
    }

    private static String fieldAfterFirstComma(String line) {
        // Lines without a comma yield an empty value.
        int comma = line.indexOf(',');
        if (comma < 0) return "";
        return stripCrLf(line.substring(comma + 1));
    }

    private static String stripCrLf(String s) {
        // "  host,\r" trims to "host," and then, with the comma dropped, becomes "host".
        String t = s.trim();
        if (t.endsWith(",")) t = t.substring(0, t.length() - 1);
        // Also removes CR or LF embedded inside the value, not only at its ends.
        t = t.replace("\r", "").replace("\n", "");
        return t.trim();
    }
}
