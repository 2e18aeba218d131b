/*
 * Builds the v1 reader-gateway request: a GET of reader_gw.php under <server>/<root_dir>/ whose
 * query carries the outgoing message, res URL-encoded.
 */
package com.quavezo.intertool.core.protocol;

import com.quavezo.intertool.spi.model.AppConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** v1 request URL from the config and an outgoing message. */
public final class GatewayUrlBuilder {
    private GatewayUrlBuilder() {}

    /** E.g. {@code https://host/root/reader_gw.php?sta=-2&cid=7&seq=0&ts=1700000000&msg=3&res=3%2C3B..}. */
    public static String buildReaderGwUrl(AppConfig config, GatewayMessage m) {
        return String.format("%s/%s/reader_gw.php?sta=%d&cid=%d&seq=%d&ts=%d&msg=%d&res=%s",
                config.server(), config.rootDir(), m.sta, m.cid, m.seq, m.ts, m.msg,
                URLEncoder.encode(m.res.toString(), StandardCharsets.UTF_8));
    }
}
