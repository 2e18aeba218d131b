/*
 * Standard Base64 (with padding) for compressed dump uploads.
 */
package com.quavezo.intertool.core.util;

import java.util.Base64;

/** Base64 encoding of byte arrays. */
public final class Base64Util {
    private Base64Util() {}

    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
