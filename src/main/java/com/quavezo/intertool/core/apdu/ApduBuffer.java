/*
 * Assembles a short ISO-7816 command (CLA, INS, P1, P2, Lc, data) into a growable byte array, and
 * reads the two trailing status bytes from a response. Call initCommand first, optionally append
 * more bytes, then take a trimmed copy with commandBytes.
 */
package com.quavezo.intertool.core.apdu;

import com.quavezo.intertool.core.util.Hex;

import java.util.Arrays;

/** Builds ISO-7816 APDU bytes from typed headers + optional data. */
public final class ApduBuffer {
    /**
     * Starts at 256 bytes and only grows; reset keeps the array and rewinds the length.
     */
    private byte[] buffer = new byte[256];
    private int bufferLen;

    public void reset() {
        bufferLen = 0;
    }

    public void initCommand(byte cla, byte ins, byte p1, byte p2, int lc, byte[] data) {
        reset();
        appendByte(cla);
        appendByte(ins);
        appendByte(p1);
        appendByte(p2);
        // Only the low 8 bits of lc are written, so an lc of 300 gives an Lc byte of 0x2C.
        appendByte((byte) lc);
        if (lc > 0 && data != null) {
            appendBytes(data, 0, Math.min(lc, data.length));
        }
    }

    public void appendByte(byte b) {
        ensure(bufferLen + 1);
        buffer[bufferLen++] = b;
    }

    public void appendBytes(byte[] data, int off, int len) {
        ensure(bufferLen + len);
        System.arraycopy(data, off, buffer, bufferLen, len);
        bufferLen += len;
    }

    private void ensure(int cap) {
        if (cap > buffer.length) {
            int n = buffer.length;
            while (n < cap) n <<= 1;
            buffer = Arrays.copyOf(buffer, n);
        }
    }

    public byte[] commandBytes() {
        return Arrays.copyOf(buffer, bufferLen);
    }

    public static byte[] swFromResponse(byte[] response) {
        if (response == null || response.length < 2) {
            // A null or one-byte response yields FF FF instead of throwing.
            return new byte[] {(byte) 0xFF, (byte) 0xFF};
        }
        return new byte[] {response[response.length - 2], response[response.length - 1]};
    }

    public static String responseToHexForWire(byte[] response) {
        return Hex.toHex(response);
    }
}
