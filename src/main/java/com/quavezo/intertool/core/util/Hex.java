/*
 * Hex text for APDUs and traces: upper-case output without separators, strict parsing that
 * rejects odd lengths and non-hex digits, and removal of the separators a gateway may put between
 * bytes.
 */
package com.quavezo.intertool.core.util;

import java.util.HexFormat;

/** Upper-case hex encoding and strict decoding. */
public final class Hex {
    private static final HexFormat UPPER = HexFormat.of().withUpperCase();

    private Hex() {}

    public static String toHex(byte[] data) {
        return UPPER.formatHex(data);
    }

    public static String toHex(byte[] data, int off, int len) {
        return UPPER.formatHex(data, off, off + len);
    }

    /** Decodes hex of either case; an odd length or a non-hex digit is an IllegalArgumentException. */
    public static byte[] parseStrict(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** Drops white space, ':' and '-' between bytes, e.g. "00 A4:04-00" gives "00A40400". */
    public static String stripSeparators(String text) {
        return text.replaceAll("[\\s:\\-]", "");
    }
}
