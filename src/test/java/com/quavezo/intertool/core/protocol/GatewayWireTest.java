/*
 * Checks that GatewayUrlBuilder and GatewayMessageParser agree on the v1 query format, and that
 * the parser resets its fields when a body cannot be read.
 */
package com.quavezo.intertool.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.spi.model.AppConfig;

import java.net.URI;
import org.junit.jupiter.api.Test;

/** The v1 request URL and the parsing of the gateway's answers. */
class GatewayWireTest {
    @Test
    void urlQueryRoundTripsThroughTheParser() {
        AppConfig cfg = new AppConfig("http://gw.test", "root", 100, false, false, "", false, "", "", 7, "");
        GatewayMessage out = new GatewayMessage();
        out.sta = -2;
        out.cid = 7;
        out.seq = 12;
        out.ts = 1700000000;
        out.msg = 4;
        out.res.append("9000,15 & more");
        URI url = URI.create(GatewayUrlBuilder.buildReaderGwUrl(cfg, out));
        // The path is built from rootDir root.
        assertEquals("/root/reader_gw.php", url.getPath());

        GatewayMessage back = new GatewayMessage();
        // The builder sends the answer as res while the parser reads arg, so the rename lets the
        // same query be parsed. The comma, spaces and & survive encoding and decoding.
        GatewayMessageParser.parse(url.getRawQuery().replace("res=", "arg="), back);
        assertEquals(-2, back.sta);
        assertEquals(7, back.cid);
        assertEquals(12, back.seq);
        assertEquals(1700000000, back.ts);
        assertEquals(4, back.msg);
        assertEquals("9000,15 & more", back.arg.toString());
    }

    @Test
    void unparsableBodyLeavesMsgZero() {
        GatewayMessage in = new GatewayMessage();
        // %3A and %25 are decoded to ':' and '%'.
        GatewayMessageParser.parse("msg=2&seq=3&arg=0%3A00B2%25", in);
        assertEquals(2, in.msg);
        assertEquals("0:00B2%", in.arg.toString());

        // A non-numeric msg gives 0.
        GatewayMessageParser.parse("msg=two&arg=x", in);
        assertEquals(0, in.msg);
        // A body with no key=value pairs resets msg to 0 and arg to empty, clearing the earlier
        // values.
        GatewayMessageParser.parse("<html>busy</html>", in);
        assertEquals(0, in.msg);
        assertEquals("", in.arg.toString());
    }
}
