/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. A Calypso card described by a reader file: its applications
 * and their EFs, answering the commands the agent sends.
 *
 * Commands: SELECT by AID (A4 04 00, prefix match; FCI 6F 84 A5 BF0C C7 <serial> 53 <startup>;
 * 6283 when the DF is invalidated), SELECT DF (A4 09), SELECT first/next EF (A4 02 00 / 02 02),
 * SELECT by file ID (A4 00 00), all EF selects answering the 85 17 descriptor (first/next skip
 * simulated counter EFs); READ RECORD (B2),
 * READ BINARY (B0, 6Cxx when Le runs past the end), UPDATE RECORD (DC, the data replaces the start
 * of the record), APPEND RECORD (E2, cyclic EFs), INVALIDATE (04), REHABILITATE (44), OPEN and
 * CLOSE SECURE SESSION (8A / 8E), and the reader's GET DATA FF CA 01 00. Class 94 opens a rev 2
 * session; an application whose revision byte is below 20 takes only class 94 after its SELECT.
 *
 * Secure session (no cryptography): the open answers the 3-byte transaction counter (from FFFF,
 * less one per open), one "random" byte (CRC32 of the challenge, last byte), ratification 00,
 * KIF (21/27/30 for key 1/2/3), KVC 79, the data length and the record asked for (rev 2: KVC,
 * counter, random, record). Writes made after the open go to a copy, which the close commits; a
 * second open, a SELECT by AID or a new connection drops it. The close answers CRC32 of the
 * 4-byte SAM half signature it receives, the value SamModel's DIGEST AUTHENTICATE accepts.
 */
package standin.pcsc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;

/** A Calypso card with applications and EFs kept in memory. */
final class CardModel extends Chip {
  static final int BINARY = 1;
  static final int LINEAR = 2;
  static final int CYCLIC = 4;
  static final int COUNTERS = 8;
  static final int SIMULATED = 9;
  private static final byte[] KIF = {0x21, 0x27, 0x30};
  private static final byte KVC = 0x79;

  /** One elementary file; a binary EF has one "record" holding its whole content. */
  static final class Ef {
    final int sfi;
    final int type;
    final int recSize;
    final int fid;
    final byte[][] recs;
    private int filled;
    private int dataLen;

    Ef(int sfi, int type, int recSize, int records, int fid) {
      this.sfi = sfi;
      this.type = type;
      this.recSize = recSize;
      this.fid = fid;
      this.recs = new byte[records][recSize];
    }

    void addRecord(byte[] b) {
      if (type == BINARY || filled >= recs.length || b.length > recSize) {
        throw new IllegalArgumentException("record does not fit the EF");
      }
      System.arraycopy(b, 0, recs[filled++], 0, b.length);
    }

    void addData(byte[] b) {
      if (type != BINARY || dataLen + b.length > recSize) {
        throw new IllegalArgumentException("data does not fit the binary EF");
      }
      System.arraycopy(b, 0, recs[0], dataLen, b.length);
      dataLen += b.length;
    }

    Ef copy() {
      Ef e = new Ef(sfi, type, recSize, recs.length, fid);
      for (int i = 0; i < recs.length; i++) {
        e.recs[i] = recs[i].clone();
      }
      return e;
    }

    /** 85 17, then SFI, 04 (EF), EF type, record size, records (binary: size high, low), access
     * conditions and key numbers (zeros), DF status 00, file ID (0000 if none), 7 zero bytes. */
    byte[] descriptor() {
      byte[] d = new byte[25];
      d[0] = (byte) 0x85;
      d[1] = 0x17;
      d[2] = (byte) sfi;
      d[3] = 0x04;
      d[4] = (byte) type;
      d[5] = (byte) (type == BINARY ? recSize >> 8 : recSize);
      d[6] = (byte) (type == BINARY ? recSize : recs.length);
      if (fid >= 0) {
        d[16] = (byte) (fid >> 8);
        d[17] = (byte) fid;
      }
      return d;
    }
  }

  /** One application (DF). */
  static final class App {
    final byte[] aid;
    byte[] serial = new byte[8];
    byte[] startup = new byte[7];
    final List<Ef> efs = new ArrayList<>();
    boolean invalid;

    App(byte[] aid) {
      this.aid = aid;
    }

    App copy() {
      App a = new App(aid);
      a.serial = serial;
      a.startup = startup;
      a.invalid = invalid;
      for (Ef e : efs) {
        a.efs.add(e.copy());
      }
      return a;
    }

    boolean rev2() {
      return (startup[2] & 0xFF) < 0x20;
    }
  }

  private final boolean typeA;
  /** Committed data, kept for the run. */
  private List<App> apps;
  private int txCounter = 0xFFFF;
  /** Working copy while a secure session is open, else null. */
  private List<App> session;
  private int appIdx;
  private int efIdx;

  CardModel(byte[] atr, String protocol, boolean typeA, List<App> apps) {
    super(atr, protocol);
    this.typeA = typeA;
    this.apps = apps;
    powerUp();
  }

  @Override
  void powerUp() {
    session = null;
    appIdx = -1;
    efIdx = -1;
  }

  private App app() {
    return appIdx < 0 ? null : (session != null ? session : apps).get(appIdx);
  }

  @Override
  byte[] process(CommandAPDU c) {
    int cla = c.getCLA();
    int ins = c.getINS();
    int p1 = c.getP1();
    int p2 = c.getP2();
    byte[] d = c.getData();
    if (cla == 0xFF) {
      if (ins != 0xCA) {
        return sw(0x6D00);
      }
      return p1 == 0x01 && typeA ? ok(historicalBytes()) : sw(0x6A81);
    }
    if (cla != 0x00 && cla != 0x94) {
      return sw(0x6E00);
    }
    if (ins == 0xA4 && p1 == 0x04) {
      return selectAid(p2, d);
    }
    App app = app();
    if (app != null && app.rev2() && cla != 0x94) {
      return sw(0x6E00);
    }
    switch (ins) {
      case 0xA4: return app == null ? sw(0x6A82) : select(app, p1, p2, d);
      case 0xB2: return readRecord(app, p1, p2);
      case 0xB0: return readBinary(app, p1, p2, c.getNe());
      case 0xDC: return updateRecord(app, p1, p2, d);
      case 0xE2: return appendRecord(app, p2, d);
      case 0x04:
      case 0x44: return invalidate(app, ins == 0x04);
      case 0x8A: return openSession(cla == 0x94, p1, p2, d);
      case 0x8E: return closeSession(d);
      default: return sw(0x6D00);
    }
  }

  private byte[] historicalBytes() {
    int k = atr[1] & 0x0F;
    int pos = 2;
    int y = (atr[1] & 0xFF) >> 4;
    while (true) {
      pos += Integer.bitCount(y & 7);
      if ((y & 8) == 0 || pos >= atr.length) {
        break;
      }
      y = (atr[pos++] & 0xFF) >> 4;
    }
    return Arrays.copyOfRange(atr, Math.min(pos, atr.length), Math.min(pos + k, atr.length));
  }

  private byte[] selectAid(int p2, byte[] aid) {
    if (p2 != 0x00) {
      return sw(0x6B00);
    }
    if (aid.length < 5 || aid.length > 16) {
      return sw(0x6700);
    }
    session = null;
    for (int i = 0; i < apps.size(); i++) {
      App a = apps.get(i);
      if (a.aid.length >= aid.length && Arrays.equals(a.aid, 0, aid.length, aid, 0, aid.length)) {
        appIdx = i;
        efIdx = -1;
        return fci(a);
      }
    }
    return sw(0x6A82);
  }

  private static byte[] fci(App a) {
    int n = a.aid.length;
    byte[] f = new byte[n + 30];
    int i = 0;
    f[i++] = 0x6F;
    f[i++] = (byte) (n + 26);
    f[i++] = (byte) 0x84;
    f[i++] = (byte) n;
    System.arraycopy(a.aid, 0, f, i, n);
    i += n;
    f[i++] = (byte) 0xA5;
    f[i++] = 22;
    f[i++] = (byte) 0xBF;
    f[i++] = 0x0C;
    f[i++] = 19;
    f[i++] = (byte) 0xC7;
    f[i++] = 8;
    System.arraycopy(a.serial, 0, f, i, 8);
    i += 8;
    f[i++] = 0x53;
    f[i++] = 7;
    System.arraycopy(a.startup, 0, f, i, 7);
    i += 7;
    f[i++] = (byte) (a.invalid ? 0x62 : 0x90);
    f[i] = (byte) (a.invalid ? 0x83 : 0x00);
    return f;
  }

  private byte[] select(App app, int p1, int p2, byte[] d) {
    if (p1 == 0x09) {
      // DF FCP: 62 L 82 01 38 (DF) 84 <AID> 8A 01 <life cycle: 05 valid, 04 invalidated>.
      efIdx = -1;
      int n = app.aid.length;
      byte[] f = new byte[n + 10];
      f[0] = 0x62;
      f[1] = (byte) (n + 8);
      f[2] = (byte) 0x82;
      f[3] = 1;
      f[4] = 0x38;
      f[5] = (byte) 0x84;
      f[6] = (byte) n;
      System.arraycopy(app.aid, 0, f, 7, n);
      f[n + 7] = (byte) 0x8A;
      f[n + 8] = 1;
      f[n + 9] = (byte) (app.invalid ? 0x04 : 0x05);
      return ok(f);
    }
    int next;
    if (p1 == 0x02 && (p2 == 0x00 || p2 == 0x02)) {
      // Simulated counter EFs are left out of the walk: they are found by file ID or SFI.
      next = p2 == 0x00 ? 0 : efIdx + 1;
      while (next < app.efs.size() && app.efs.get(next).type == SIMULATED) {
        next++;
      }
    } else if (p1 == 0x00 && p2 == 0x00) {
      if (d.length != 2) {
        return sw(0x6700);
      }
      int fid = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
      next = -1;
      for (int i = 0; i < app.efs.size(); i++) {
        if (app.efs.get(i).fid == fid) {
          next = i;
        }
      }
    } else {
      return sw(0x6B00);
    }
    if (next < 0 || next >= app.efs.size()) {
      return sw(0x6A82);
    }
    efIdx = next;
    return ok(app.efs.get(next).descriptor());
  }

  /** The EF named by an SFI (0: the current EF), made current; null if none. */
  private Ef ef(App app, int sfi) {
    if (app == null) {
      return null;
    }
    if (sfi == 0) {
      return efIdx < 0 ? null : app.efs.get(efIdx);
    }
    for (int i = 0; i < app.efs.size(); i++) {
      if (app.efs.get(i).sfi == sfi) {
        efIdx = i;
        return app.efs.get(i);
      }
    }
    return null;
  }

  private byte[] readRecord(App app, int rec, int p2) {
    if ((p2 & 7) != 4) {
      return sw(0x6B00);
    }
    Ef ef = ef(app, p2 >> 3);
    if (ef == null) {
      return sw(0x6A82);
    }
    if (ef.type == BINARY) {
      return sw(0x6981);
    }
    if (rec < 1 || rec > ef.recs.length) {
      return sw(0x6A83);
    }
    return ok(ef.recs[rec - 1]);
  }

  private byte[] readBinary(App app, int p1, int p2, int ne) {
    boolean bySfi = (p1 & 0x80) != 0;
    Ef ef = ef(app, bySfi ? p1 & 0x1F : 0);
    int offset = bySfi ? p2 : (p1 << 8) | p2;
    if (ef == null) {
      return sw(0x6A82);
    }
    if (ef.type != BINARY) {
      return sw(0x6981);
    }
    int left = ef.recSize - offset;
    if (left <= 0) {
      return sw(0x6B00);
    }
    int n = ne == 256 ? Math.min(256, left) : ne;
    if (n > left) {
      return sw(0x6C00 | left);
    }
    return ok(Arrays.copyOfRange(ef.recs[0], offset, offset + n));
  }

  private byte[] updateRecord(App app, int rec, int p2, byte[] d) {
    if ((p2 & 7) != 4) {
      return sw(0x6B00);
    }
    Ef ef = ef(app, p2 >> 3);
    if (ef == null) {
      return sw(0x6A82);
    }
    if (ef.type == BINARY) {
      return sw(0x6981);
    }
    if (d.length == 0 || d.length > ef.recSize) {
      return sw(0x6700);
    }
    if (rec < 1 || rec > ef.recs.length) {
      return sw(0x6A83);
    }
    System.arraycopy(d, 0, ef.recs[rec - 1], 0, d.length);
    return sw(0x9000);
  }

  private byte[] appendRecord(App app, int p2, byte[] d) {
    if ((p2 & 7) != 0) {
      return sw(0x6B00);
    }
    Ef ef = ef(app, p2 >> 3);
    if (ef == null) {
      return sw(0x6A82);
    }
    if (ef.type != CYCLIC) {
      return sw(0x6981);
    }
    if (d.length == 0 || d.length > ef.recSize) {
      return sw(0x6700);
    }
    System.arraycopy(ef.recs, 0, ef.recs, 1, ef.recs.length - 1);
    ef.recs[0] = Arrays.copyOf(d, ef.recSize);
    return sw(0x9000);
  }

  private byte[] invalidate(App app, boolean invalidate) {
    if (app == null) {
      return sw(0x6A82);
    }
    if (invalidate && app.invalid) {
      return sw(0x6985);
    }
    app.invalid = invalidate;
    return sw(0x9000);
  }

  private byte[] openSession(boolean rev2, int p1, int p2, byte[] challenge) {
    session = null;
    if (appIdx < 0) {
      return sw(0x6A82);
    }
    int key = p1 & 7;
    int rec = (rev2 ? p1 & 0x7F : p1) >> 3;
    int sfi = p2 >> 3;
    if (key < 1 || key > 3) {
      return sw(0x6B00);
    }
    if (challenge.length != 4 && challenge.length != 8) {
      return sw(0x6700);
    }
    byte[] data = new byte[0];
    if (rec > 0 && sfi > 0) {
      byte[] r = readRecord(apps.get(appIdx), rec, sfi * 8 + 4);
      if (r.length == 2) {
        return r;
      }
      data = Arrays.copyOf(r, r.length - 2);
    }
    txCounter = (txCounter - 1) & 0xFFFFFF;
    byte[] ctr = {(byte) (txCounter >> 16), (byte) (txCounter >> 8), (byte) txCounter};
    byte random = crc(challenge)[3];
    byte[] head = rev2
        ? new byte[] {KVC, ctr[0], ctr[1], ctr[2], random}
        : new byte[] {ctr[0], ctr[1], ctr[2], random, 0x00, KIF[key - 1], KVC, (byte) data.length};
    session = new ArrayList<>();
    for (App a : apps) {
      session.add(a.copy());
    }
    byte[] out = Arrays.copyOf(head, head.length + data.length);
    System.arraycopy(data, 0, out, head.length, data.length);
    return ok(out);
  }

  private byte[] closeSession(byte[] samHalf) {
    if (session == null) {
      return sw(0x6985);
    }
    if (samHalf.length != 4) {
      return sw(0x6700);
    }
    apps = session;
    session = null;
    return ok(crc(samHalf));
  }
}
