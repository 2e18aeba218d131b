/*
 * Turns the filled application table into one byte stream: each AID becomes FE, length, bytes, and
 * 90 00 is appended.
 */
package com.quavezo.intertool.core.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Encodes the card's application AIDs as FE-tagged TLVs followed by status 9000. */
public final class ApplicationsTlvFormatter {
    private ApplicationsTlvFormatter() {}

    public static byte[] format(CardSnapshot card) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < card.appCount; i++) {
            CalypsoApp a = card.apps[i];
            // Slots with no AID are left out, and with no apps the result is just 90 00.
            if (a.aidLen <= 0) continue;
            out.write(0xFE);
            // A 7-byte AID produces FE 07 followed by its 7 bytes.
            out.write(a.aidLen);
            out.write(a.aid, 0, a.aidLen);
        }
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }
}
