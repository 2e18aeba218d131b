/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. The common base of the two chips a reader file can describe:
 * the ATR, the transmission protocol, the answer to one command APDU, and the power-up that every
 * new connection makes. Also holds the one checksum the stand-in's secure session uses (CRC32,
 * 4 bytes big-endian) in place of any cryptography.
 */
package standin.pcsc;

import java.util.zip.CRC32;

import javax.smartcardio.CommandAPDU;

/** A card or SAM described by a reader file; calls are made with the chip's monitor held. */
abstract class Chip {
  final byte[] atr;
  /** "T=0" or "T=1". */
  final String protocol;

  Chip(byte[] atr, String protocol) {
    this.atr = atr;
    this.protocol = protocol;
  }

  /** Answers one command with response data followed by SW1 SW2. */
  abstract byte[] process(CommandAPDU c);

  /** Resets what a power cycle resets; the data written during the run is kept. */
  abstract void powerUp();

  static byte[] sw(int sw) {
    return new byte[] {(byte) (sw >> 8), (byte) sw};
  }

  /** {@code data} followed by 90 00. */
  static byte[] ok(byte[] data) {
    byte[] r = new byte[data.length + 2];
    System.arraycopy(data, 0, r, 0, data.length);
    r[data.length] = (byte) 0x90;
    return r;
  }

  /** CRC32 of the concatenated parts, as 4 bytes big-endian. */
  static byte[] crc(byte[]... parts) {
    CRC32 c = new CRC32();
    for (byte[] p : parts) {
      c.update(p);
    }
    long v = c.getValue();
    return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
  }
}
