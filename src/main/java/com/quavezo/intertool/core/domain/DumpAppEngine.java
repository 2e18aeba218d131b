/*
 * Reads one Calypso application from a card through CalypsoOperations.cardTx and writes it as a
 * JSON fragment into a caller's StringBuilder. dumpApp selects the AID, parses the FCI with
 * FciParser, selects the DF, then walks its EFs with select-first/select-next. Each EF's content
 * is read by cmdReadBinary or cmdReadRecords, and fixed SFIs are probed afterwards when no counter
 * EF was seen. All helpers share the CLA chosen from the Calypso revision and a one-element micros
 * accumulator. JSON braces are opened in one method and closed in another, so the order of appends
 * must be kept.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;

import java.util.function.Consumer;

/**
 * Dumps a Calypso application as JSON using the APDU sequence
 * SELECT AID -&gt; SELECT DF -&gt; SELECT EF + READ BINARY/READ RECORDS -&gt;
 * simulated counters.
 */
public final class DumpAppEngine {

  private final CalypsoOperations calypso;
  private final AgentOptions options;
  /**
   * Optional diagnostic sink; null disables tracing, and even when set it is only called if
   * options.verbose() is true.
   */
  private final Consumer<String> trace;

  public DumpAppEngine(final CalypsoOperations calypso, final AgentOptions options) {
    this(calypso, options, null);
  }

  public DumpAppEngine(final CalypsoOperations calypso, final AgentOptions options,
      final Consumer<String> trace) {
    this.calypso = calypso;
    this.options = options;
    this.trace = trace;
  }

  /**
   * Appends the JSON object for one application into db, preceded by a separator when aidNum &gt; 0.
   * Returns 0 on success, 0xFD on a short SELECT response and 0xFF (with retSw set) on a SELECT error.
   */
  public int dumpApp(final StringBuilder db, final String aidHex, final CalypsoOperations.Sw[] retSw,
      final long[] cmdDurationTotal, final int aidNum) throws SmartcardException {

    // Time is collected here and passed by array so the helpers can add to it; it reaches
    // cmdDurationTotal only on the two paths that return 0, never on 0xFD or 0xFF.
    final long[] micros = { 0 };

    byte cla = 0x00;
    final byte ins = (byte) 0xA4;
    byte p1 = 0x04;
    byte p2 = 0x00;
    final int aidLen = aidHex.length() / 2;

    // Builds a SELECT by name with CLA 00, INS A4, P1 04, P2 00, Lc as the AID byte count, the
    // AID, then Le 00; aidHex "0102030405" gives "00A4040005010203040500".
    String sApduIn = String.format("%02X%02X%02X%02X%02X%s00", cla, ins, p1, p2, aidLen, aidHex);
    CalypsoOperations.Tx tx = calypso.cardTx(Hex.parseStrict(sApduIn));
    micros[0] += tx.micros();

    byte[] apduOut = tx.response();
    if (apduOut.length < 2) {
      return 0xFD;
    }

    byte sw1 = apduOut[apduOut.length - 2];
    byte sw2 = apduOut[apduOut.length - 1];

    // Both 9000 and 6283 count as success; any other status goes back through retSw before
    // anything is written to db.
    if (!((sw1 == (byte) 0x90 && sw2 == 0x00) || (sw1 == 0x62 && sw2 == (byte) 0x83))) {
      retSw[0] = new CalypsoOperations.Sw(sw1, sw2);
      return 0xFF;
    }

    // The separator is written only after a successful SELECT, so a rejected AID adds nothing to
    // db.
    if (aidNum > 0) {
      db.append(',');
    }

    final CalypsoApp clapp = new CalypsoApp();
    // The whole response, status word included, is passed; FciParser reads fixed offsets and
    // leaves fields unset when the FCI is short.
    FciParser.clappFromFci(clapp, apduOut, apduOut.length);

    final String sAid = Hex.toHex(clapp.aid, 0, clapp.aidLen);
    final String sCsn = Hex.toHex(clapp.csn, 0, clapp.csnLen);

    db.append('"').append(sAid).append("\": {");
    db.append("\"po_csn\": \"").append(sCsn).append("\",");
    db.append("\"calypsoRev\": \"").append(String.format("%02X", clapp.calypsoRevision)).append("\",");
    db.append("\"subType\": \"").append(String.format("%02X", clapp.appSubtype)).append("\",");
    db.append("\"fci\": \"");
    // The FCI is hex-dumped without its two status bytes.
    for (int i = 0; i < apduOut.length - 2; i++) {
      db.append(String.format("%02X", apduOut[i]));
    }
    db.append("\",");

    final byte p1Df = 0x09;
    final byte p2Df = 0x00;
    // The CLA chosen here is reused by every later command: EF selects, reads and counter probes.
    // A revision of 0x20 or above gives "00A40900020000"; a lower one, e.g. 0x10, gives
    // "94A4090000". The & 0xFF makes the revision unsigned, so 0x80 and above also take the first
    // branch.
    if ((clapp.calypsoRevision & 0xFF) >= 0x20) {
      cla = 0x00;
      sApduIn = String.format("%02X%02X%02X%02X%02X%s", cla & 0xFF, ins & 0xFF, p1Df & 0xFF, p2Df & 0xFF, 2, "0000");
    } else {
      cla = (byte) 0x94;
      sApduIn = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1Df & 0xFF, p2Df & 0xFF, 0);
    }

    if (trace != null && options.verbose()) {
      trace.accept(String.format(
          "dumpApp: aid=%s calypsoRevision=%02X cla=%02X (after FCI, select DF)",
          sAid, clapp.calypsoRevision & 0xFF, cla & 0xFF));
    }

    tx = calypso.cardTx(Hex.parseStrict(sApduIn));
    micros[0] += tx.micros();
    apduOut = tx.response();

    sw1 = apduOut[apduOut.length - 2];
    sw2 = apduOut[apduOut.length - 1];

    db.append("\"fcp\": \"");
    for (int i = 0; i < apduOut.length - 2; i++) {
      db.append(String.format("%02X", apduOut[i]));
    }
    db.append("\",");
    db.append("\"files\": {");
    // A failed DF select still closes the JSON with an empty files object and the application's
    // closing brace, and its time is still counted.
    if (sw1 != (byte) 0x90) {
      db.append("}}");
      cmdDurationTotal[0] += micros[0];
      return 0;
    }

    boolean first = true;
    boolean efCounterOneSupported = false;
    // P2 00 selects the first EF and P2 02 each next one. The loop ends on the first select that
    // does not return 9000; the continue below jumps straight to that check, so a failed select
    // ends the walk rather than skipping one EF.
    do {
      final byte p1Ef = 0x02;
      final byte p2Ef = first ? (byte) 0x00 : (byte) 0x02;
      if ((clapp.calypsoRevision & 0xFF) >= 0x20) {
        sApduIn = String.format("%02X%02X%02X%02X%02X%s", cla & 0xFF, ins & 0xFF, p1Ef & 0xFF, p2Ef & 0xFF, 2, "0000");
      } else {
        sApduIn = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1Ef & 0xFF, p2Ef & 0xFF, 0);
      }

      tx = calypso.cardTx(Hex.parseStrict(sApduIn));
      micros[0] += tx.micros();
      apduOut = tx.response();
      sw1 = apduOut[apduOut.length - 2];
      sw2 = apduOut[apduOut.length - 1];
      if (sw1 != (byte) 0x90) {
        continue;
      }

      // first flips only after a successful select, so commas appear only between written EF
      // entries.
      if (!first) {
        db.append(',');
      }
      first = false;

      int recOffset = 0;
      int recLen = 0;
      byte sfi = 0;
      // Defaults apply when the response does not start with tag 0x85: SFI 00, a record EF with
      // 0x1D-byte records and numRec 0, which still reads record 1 once.
      byte efType = 0x04;
      byte sizeRec = 0x1D;
      byte numRec = 0x00;

      // Fields sit at fixed positions in the 0x85 descriptor: SFI at byte 2, EF type at 4, record
      // size at 5, record count at 6.
      if (apduOut.length > 0 && (apduOut[0] & 0xFF) == 0x85) {
        sfi = apduOut[2];
        efType = apduOut[4];
        sizeRec = apduOut[5];
        numRec = apduOut[6];
      }

      db.append('"').append(String.format("%02X", sfi)).append("\": {");
      db.append("\"fcp\": \"");
      for (int i = 0; i < apduOut.length - 2; i++) {
        db.append(String.format("%02X", apduOut[i]));
      }
      db.append("\",");

      db.append("\"rec\": {");

      if (efType == 0x01) {
        // For a binary EF the two bytes form a big-endian length; sizeRec 0x01 and numRec 0x40
        // give 0x0140, which is 320 bytes.
        recLen = ((sizeRec & 0xFF) << 8) | (numRec & 0xFF);
        cmdReadBinary(db, recOffset, cla, recLen, micros);
      } else {
        if (efType == 0x08) {
          // One EF of type 0x08 is enough to skip the simulated counter probe after the loop.
          efCounterOneSupported = true;
        }
        cmdReadRecords(db, cla, sizeRec, numRec, micros);
      }
      db.append('}');
    } while (sw1 == (byte) 0x90 && sw2 == 0x00);

    if (!efCounterOneSupported) {
      appendSimulatedCounters(db, cla, micros);
    }

    // Closes the files object, then the application object.
    db.append('}');
    db.append('}');
    cmdDurationTotal[0] += micros[0];
    return 0;
  }

  private void cmdReadBinary(final StringBuilder db, final int offset, final byte cla,
      final int maxLen, final long[] micros) throws SmartcardException {
    // Reads in 0x20-byte chunks, with the offset split into P1 (high byte) and P2 (low byte);
    // offset 0x0140 gives P1 01, P2 40. All chunks go into a single entry keyed "00".
    int dataOutLen = 0x20;
    int readOffset = offset;
    final byte ins = (byte) 0xB0;
    byte p1;
    byte p2;
    byte sw1;
    byte sw2;
    byte[] apduOut;

    db.append("\"00\": \"");
    while (readOffset < maxLen) {
      p1 = (byte) ((readOffset >> 8) & 0xFF);
      p2 = (byte) (readOffset & 0xFF);
      final String sApduIn = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1 & 0xFF, p2 & 0xFF, dataOutLen);
      final CalypsoOperations.Tx tx = calypso.cardTx(Hex.parseStrict(sApduIn));
      micros[0] += tx.micros();
      apduOut = tx.response();
      sw1 = apduOut[apduOut.length - 2];
      sw2 = apduOut[apduOut.length - 1];

      if (sw1 == (byte) 0x90) {
        // The offset advances by the requested length, whatever number of bytes came back.
        readOffset += dataOutLen;
        for (int i = 0; i < apduOut.length - 2; i++) {
          db.append(String.format("%02X", apduOut[i]));
        }
        continue;
      }

      // Wrong length: re-read the remaining bytes with the exact length
      if (sw1 == 0x6C) {
        // The length comes from the card's status: with maxLen 0x50, chunks start at 0x00, 0x20
        // and 0x40; the last asks 0x20 and, on 6C10, is sent again asking 0x10.
        dataOutLen = sw2 & 0xFF;
        final String sApduIn2 = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1 & 0xFF, p2 & 0xFF, dataOutLen);
        final CalypsoOperations.Tx tx2 = calypso.cardTx(Hex.parseStrict(sApduIn2));
        micros[0] += tx2.micros();
        apduOut = tx2.response();
        for (int i = 0; i < apduOut.length - 2; i++) {
          db.append(String.format("%02X", apduOut[i]));
        }
      }
      // Any status other than 9000 ends the read, whether or not a retry was made.
      break;
    }
    db.append('"');
    db.append('}');
  }

  private void cmdReadRecords(final StringBuilder db, final byte cla, final byte sizeRec, final byte numRec,
      final long[] micros) throws SmartcardException {
    final byte ins = (byte) 0xB2;
    // P2 04 reads the record numbered in P1 from the currently selected EF; Le is the record size
    // from the EF descriptor.
    final byte p2 = 0x04;
    int idxRecord = 0x01;
    final int dataOutLen = sizeRec & 0xFF;
    byte sw1;
    byte sw2;

    // Records are read from 1 up to numRec, stopping at the first non-9000 status, whose data is
    // still written. The do-while always reads record 1, even when numRec is 0.
    do {
      final byte p1 = (byte) idxRecord;
      final String sApduIn = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, ins & 0xFF, p1 & 0xFF, p2 & 0xFF, dataOutLen);
      final CalypsoOperations.Tx tx = calypso.cardTx(Hex.parseStrict(sApduIn));
      micros[0] += tx.micros();
      final byte[] apduOut = tx.response();
      sw1 = apduOut[apduOut.length - 2];
      sw2 = apduOut[apduOut.length - 1];
      // Keys are two-digit decimal record numbers, so record 10 is "10", not "0A".
      db.append(String.format("\"%02d\": \"", idxRecord));
      for (int i = 0; i < apduOut.length - 2; i++) {
        db.append(String.format("%02X", apduOut[i]));
      }
      // A comma follows only when another record will be read: this one answered 9000 and
      // idxRecord is below numRec.
      if (sw1 == (byte) 0x90 && sw2 == 0x00 && idxRecord < (numRec & 0xFF)) {
        db.append("\",");
      } else {
        db.append('"');
      }
      idxRecord++;
    } while (sw1 == (byte) 0x90 && sw2 == 0x00 && idxRecord <= (numRec & 0xFF));
    db.append('}');
  }

  private void appendSimulatedCounters(final StringBuilder db, final byte cla, final long[] micros)
      throws SmartcardException {
    // Probes SFI 0x0A..0x0D when no counter EF was found in the DF.
    for (int sf = 0x0A; sf <= 0x0D; sf++) {
      // Sends CLA, A4, 00, 00, Lc 02, data 20 and sf+0x20, then 0x19; with CLA 00 and sf 0x0A this
      // is "00A4000002202A19".
      final String sApduIn = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
          cla & 0xFF, 0xA4, 0x00, 0x00, 0x02, 0x20, sf + 0x20, 0x19);
      final CalypsoOperations.Tx tx = calypso.cardTx(Hex.parseStrict(sApduIn));
      micros[0] += tx.micros();
      final byte[] apduOut = tx.response();
      if (apduOut.length < 2) {
        continue;
      }
      final byte sw1 = apduOut[apduOut.length - 2];
      final byte sw2 = apduOut[apduOut.length - 1];
      if (sw1 != (byte) 0x90 || sw2 != 0x00) {
        continue;
      }

      // A found EF is added as another files entry keyed by sf in hex, preceded by a comma unless
      // it is the first entry of the files object.
      if (db.charAt(db.length() - 1) != '{') {
        db.append(',');
      }
      db.append('"').append(String.format("%02X", sf)).append("\": {");
      db.append("\"fcp\": \"");
      for (int i = 0; i < apduOut.length - 2; i++) {
        db.append(String.format("%02X", apduOut[i]));
      }
      // Reads record 1 with P2 = 0x04 + 8 * sf, placing sf in the upper five bits; sf 0x0A gives
      // P2 0x54, with Le 0x1D.
      final String sApduIn2 = String.format("%02X%02X%02X%02X%02X", cla & 0xFF, 0xB2, 0x01, (0x04 + 8 * sf) & 0xFF, 0x1D);
      final CalypsoOperations.Tx tx2 = calypso.cardTx(Hex.parseStrict(sApduIn2));
      micros[0] += tx2.micros();
      final byte[] apduOut2 = tx2.response();
      final byte sw1b = apduOut2[apduOut2.length - 2];
      final byte sw2b = apduOut2[apduOut2.length - 1];
      // A failed read still closes the fcp string and writes an empty rec object, keeping the
      // entry well formed.
      if (sw1b == (byte) 0x90 && sw2b == 0x00) {
        db.append("\",");
        db.append("\"rec\": {");
        db.append("\"01\": \"");
        for (int i = 0; i < apduOut2.length - 2; i++) {
          db.append(String.format("%02X", apduOut2[i]));
        }
        db.append("\"}}");
      } else {
        db.append("\",");
        db.append("\"rec\": {}}");
      }
    }
  }
}
