/*
 * Reads the gateway's answer to a v1 request. The body is form-encoded like the request's query:
 * msg, seq and arg (URL-encoded), with sta, cid and ts when the gateway sends them, e.g.
 * "msg=2&seq=5&arg=0%3A00B2013C1D". A body that does not parse leaves msg 0, which the loops
 * treat as a status request.
 */
package com.quavezo.intertool.core.protocol;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Fills a {@link GatewayMessage} from a gateway answer body. */
public final class GatewayMessageParser {
    private GatewayMessageParser() {}

    public static void parse(String body, GatewayMessage in) {
        in.msg = 0;
        in.arg.setLength(0);
        if (body == null) {
            return;
        }
        try {
            for (String pair : body.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                switch (pair.substring(0, eq)) {
                    case "msg" -> in.msg = Integer.parseInt(value.trim());
                    case "seq" -> in.seq = Integer.parseInt(value.trim());
                    case "sta" -> in.sta = Integer.parseInt(value.trim());
                    case "cid" -> in.cid = Integer.parseInt(value.trim());
                    case "ts" -> in.ts = Integer.parseInt(value.trim());
                    case "arg" -> in.arg.append(value);
                    default -> {
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // A bad number or a bad %-escape: the whole body counts as unparsable.
            in.msg = 0;
            in.arg.setLength(0);
        }
    }
}
