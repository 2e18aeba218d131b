/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. A SAM described by a reader file, answering the commands the
 * agent sends with class 80.
 *
 * Commands: INS 20 unlock (data = the file's unlock code, or any code when the file gives none;
 * a wrong code answers 6982), SELECT DIVERSIFIER 14 (4 or 8 bytes), GET CHALLENGE 84 (Le 4),
 * DIGEST INIT 8A, DIGEST UPDATE 8C, DIGEST CLOSE 8E (Le 4), DIGEST AUTHENTICATE 82. While locked
 * every command but INS 20 answers 6985. A power-up (each new connection) takes the lock state
 * from the file and forgets the diversifier and any digest.
 *
 * No cryptography: the challenge is CRC32 of the ATR and a running count; the digest is CRC32 of
 * every byte given to DIGEST INIT and DIGEST UPDATE, and DIGEST CLOSE answers it (the SAM half
 * signature). DIGEST AUTHENTICATE accepts exactly CRC32 of that value, which is what CardModel's
 * CLOSE SECURE SESSION answers when it received it (9000), and answers 6988 to anything else.
 */
package standin.pcsc;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.smartcardio.CommandAPDU;

/** A SAM with a lock, a diversifier and a checksum digest. */
final class SamModel extends Chip {
  private final boolean startsLocked;
  /** Unlock code, or null for any. */
  private final byte[] unlockCode;
  private boolean locked;
  private byte[] diversifier;
  private CRC32 digest;
  /** The card half signature DIGEST AUTHENTICATE accepts, set by DIGEST CLOSE. */
  private byte[] expected;
  private int challenges;

  SamModel(byte[] atr, String protocol, boolean startsLocked, byte[] unlockCode) {
    super(atr, protocol);
    this.startsLocked = startsLocked;
    this.unlockCode = unlockCode;
    powerUp();
  }

  @Override
  void powerUp() {
    locked = startsLocked;
    diversifier = null;
    digest = null;
    expected = null;
  }

  @Override
  byte[] process(CommandAPDU c) {
    if (c.getCLA() != 0x80) {
      return sw(0x6E00);
    }
    int ins = c.getINS();
    byte[] d = c.getData();
    if (ins == 0x20) {
      if (d.length == 0) {
        return sw(0x6700);
      }
      if (unlockCode != null && !Arrays.equals(d, unlockCode)) {
        return sw(0x6982);
      }
      locked = false;
      return sw(0x9000);
    }
    if (ins != 0x14 && ins != 0x84 && ins != 0x8A && ins != 0x8C && ins != 0x8E && ins != 0x82) {
      return sw(0x6D00);
    }
    if (locked) {
      return sw(0x6985);
    }
    switch (ins) {
      case 0x14:
        if (d.length != 4 && d.length != 8) {
          return sw(0x6700);
        }
        diversifier = d;
        return sw(0x9000);
      case 0x84:
        if (c.getNe() != 4) {
          return sw(0x6700);
        }
        return ok(crc(atr, new byte[] {(byte) (challenges >> 8), (byte) challenges++}));
      case 0x8A:
        if (diversifier == null) {
          return sw(0x6985);
        }
        if (d.length < 2) {
          return sw(0x6700);
        }
        digest = new CRC32();
        digest.update(d);
        expected = null;
        return sw(0x9000);
      case 0x8C:
        if (digest == null) {
          return sw(0x6985);
        }
        if (d.length == 0) {
          return sw(0x6700);
        }
        digest.update(d);
        return sw(0x9000);
      case 0x8E:
        if (digest == null) {
          return sw(0x6985);
        }
        if (c.getNe() != 4) {
          return sw(0x6700);
        }
        long v = digest.getValue();
        byte[] half = {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
        digest = null;
        expected = crc(half);
        return ok(half);
      default: // 0x82
        if (expected == null) {
          return sw(0x6985);
        }
        boolean good = Arrays.equals(d, expected);
        expected = null;
        return sw(good ? 0x9000 : 0x6988);
    }
  }
}
