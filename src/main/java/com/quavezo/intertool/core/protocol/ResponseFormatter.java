/*
 * The text an answer to a card, SAM or agent command carries in res: the response bytes as
 * upper-case hex, a comma, then the exchange time in microseconds, e.g. "9000,1532".
 */
package com.quavezo.intertool.core.protocol;

import com.quavezo.intertool.core.util.Hex;

/** Formats APDU answers for the gateway. */
public final class ResponseFormatter {
    private ResponseFormatter() {}

    public static String formatApduResponse(byte[] data, long micros) {
        return Hex.toHex(data) + "," + micros;
    }
}
