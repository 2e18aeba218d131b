/*
 * Builds Calypso card and SAM command APDUs, sends them through a SmartcardTransport slot, and
 * returns or records the raw response, status word and timing. Every exchange goes through
 * transmitTraced, which optionally logs the command, the response or the failure to a trace
 * consumer. Most operations report through caller-owned one-element arrays: swHolder[0] is
 * overwritten with the latest status word, and durationHolder[0] accumulates microseconds across
 * calls, so one holder can time a whole sequence. Secure-session writes follow a fixed order: the
 * command is fed to the SAM digest, then sent to the card, and on 90 00 the card's response is fed
 * to the digest too.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.apdu.ApduBuffer;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * High-level Calypso/SAM operations expressed as {@link SmartcardTransport} calls.
 */
public final class CalypsoOperations {
  /** A SW1/SW2 status-word pair read from a response APDU. */
  public record Sw(byte sw1, byte sw2) {}

  /** A raw response APDU and the time the transport reported it took, in microseconds. */
  public record Tx(byte[] response, long micros) {}

  /**
   * Table of fallback KIF values indexed by key number; each lookup clamps the index to the last
   * entry, so key numbers 3 and above all map to the final value.
   */
  private static final byte[] DFLT_CAL_REV2_RT_KIF = { 0, 0x21, 0x27, 0x30 };

  private final SmartcardTransport transport;
  /**
   * Optional sink for APDU trace lines; null turns tracing off in both trace helpers.
   */
  private final Consumer<String> apduTrace;

  /** Builds a {@link CalypsoOperations} over {@code transport} with no APDU tracing. */
  public CalypsoOperations(SmartcardTransport transport, AgentOptions options) {
    this(transport, options, null);
  }

  /**
   * Builds a {@link CalypsoOperations} over {@code transport}, optionally tracing each APDU
   * exchange (command, response, timing) to {@code apduTrace} when it is non-null.
   */
  public CalypsoOperations(SmartcardTransport transport, AgentOptions options,
      Consumer<String> apduTrace) {
    this.transport = transport;
    this.apduTrace = apduTrace;
  }

  /** Transmits {@code cmd} to the CARD and returns the response APDU and timing. */
  public Tx cardTx(byte[] cmd) throws SmartcardException {
    return transmitTraced(SmartcardTransport.Slot.CARD, "CARD", cmd);
  }

  /** Transmits {@code cmd} to the SAM and returns the response APDU and timing. */
  public Tx samTx(byte[] cmd) throws SmartcardException {
    return transmitTraced(SmartcardTransport.Slot.SAM, "SAM", cmd);
  }

  /**
   * Shared send path for both slots and every operation. The response is copied out of the
   * TransmitResult before tracing, and a SmartcardException is traced under the same label and
   * then rethrown unchanged, so callers always see the transport failure.
   */
  private Tx transmitTraced(SmartcardTransport.Slot slot, String label, byte[] cmd)
      throws SmartcardException {
    try {
      TransmitResult result = transport.transmit(slot, cmd);
      byte[] resp = result.responseCopy();
      long micros = result.durationMicros();
      traceApduExchange(label, cmd, resp, micros);
      return new Tx(resp, micros);
    } catch (SmartcardException e) {
      traceApduFailure(label, cmd, e);
      throw e;
    }
  }

  private void traceApduExchange(String label, byte[] cmd, byte[] resp, long micros) {
    Consumer<String> trace = apduTrace;
    if (trace == null) return;
    trace.accept(label + " >> " + formatApduHex(cmd));
    trace.accept(label + " << " + formatApduHex(resp) + " (" + micros + " us)");
  }

  private void traceApduFailure(String label, byte[] cmd, SmartcardException e) {
    Consumer<String> trace = apduTrace;
    if (trace == null) return;
    trace.accept(label + " >> " + formatApduHex(cmd));
    trace.accept(label + " !! " + e.getMessage());
  }

  /**
   * Null and empty arrays both trace as an empty string rather than reaching Hex.toHex.
   */
  private static String formatApduHex(byte[] apdu) {
    if (apdu == null || apdu.length == 0) return "";
    return Hex.toHex(apdu);
  }

  /** Sends the APDU held in {@code apdu} to the CARD and returns the response and timing. */
  public Tx cardTxrxApdu(ApduBuffer apdu) throws SmartcardException {
    return transmitTraced(SmartcardTransport.Slot.CARD, "CARD apdu", apdu.commandBytes());
  }

  /** Sends the APDU held in {@code apdu} to the SAM and returns the response and timing. */
  public Tx samTxrxApdu(ApduBuffer apdu) throws SmartcardException {
    return transmitTraced(SmartcardTransport.Slot.SAM, "SAM apdu", apdu.commandBytes());
  }

  /** Extracts the SW1/SW2 status-word pair from a raw response APDU. */
  public Sw swOf(byte[] resp) {
    // Takes the first two bytes of whatever ApduBuffer.swFromResponse extracts from the response.
    byte[] swBytes = ApduBuffer.swFromResponse(resp);
    return new Sw(swBytes[0], swBytes[1]);
  }

  /**
   * SELECT by name (P1 0x04, P2 0x00) using the caller's class byte, with a trailing Le of 0x00
   * appended after the AID; a null or empty AID still sends the command, with Lc 0.
   */
  public Tx selectApplicationTx(byte poCla, byte[] aid) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // Case 4: class + 0xA4 + P1/P2 + Lc + AID + Le.
    // Without an AID the command is sent with Lc = 0.
    if (aid != null && aid.length > 0) {
      apdu.initCommand(poCla, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aid.length, aid);
    } else {
      apdu.initCommand(poCla, (byte) 0xA4, (byte) 0x04, (byte) 0x00, 0, null);
    }
    apdu.appendByte((byte) 0x00);

    return cardTxrxApdu(apdu);
  }

  /** Selects the application identified by {@code aid}, writing the FCI into {@code fciHexOut}. */
  public void selectApplication(
      byte poCla,
      byte[] aid,
      StringBuilder fciHexOut,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    Tx tx = selectApplicationTx(poCla, aid);
    // Adds to the running total rather than replacing it, so the caller must zero
    // durationHolder[0] to time just this call.
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    if (fciHexOut != null) {
      // The builder is cleared even when the response is too short, so a response under two bytes
      // leaves it empty; otherwise it gets every byte before SW1/SW2.
      fciHexOut.setLength(0);
      if (tx.response().length >= 2) {
        fciHexOut.append(Hex.toHex(tx.response(), 0, tx.response().length - 2));
      }
    }
  }

  /** Selects the next matching application (P2 = 0x02) from the current iteration. */
  public Tx selectNextAidTx() throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // Class 0x00 + 0xA4 + P1 0x04/P2 0x02, no AID (Lc = 0) and no Le.
    apdu.initCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x02, 0, null);

    return cardTxrxApdu(apdu);
  }

  /** @sideeffects Mutates {@code swHolder} and adds elapsed APDU time to {@code durationHolder}. */
  public void selectNextAid(Sw[] swHolder, long[] durationHolder) throws SmartcardException {
    Tx tx = selectNextAidTx();
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
  }

  /** Requests a SAM random challenge and returns it without the trailing SW1/SW2. */
  public byte[] getChallenge(
      byte samCla,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // CLA 84 00 00 04, expected response data.
    apdu.initCommand(samCla, (byte) 0x84, (byte) 0x00, (byte) 0x00, 0x04, null);

    Tx tx = samTxrxApdu(apdu);

    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    // A response shorter than the two status bytes yields an empty challenge instead of a negative
    // copy length.
    if (tx.response().length < 2) {
      return new byte[0];
    }
    return Arrays.copyOf(tx.response(), tx.response().length - 2);
  }

  /** Selects the SAM diversifier/CSN before diversified SAM commands. */
  public void selectDiversifier(
      byte samCla,
      byte[] csn,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // Class + 0x14 + P1/P2 + Lc + data.
    apdu.initCommand(samCla, (byte) 0x14, (byte) 0x00, (byte) 0x00, csn.length, csn);

    Tx tx = samTxrxApdu(apdu);

    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
  }

  /** Starts a secure session on the card (Open Secure Session), returning the card data and KIF/KVC through the output parameters. */
  public byte[] openSecureSession(
      int calRev,
      byte[] poClaHolder,
      byte[] challenge,
      byte keyNum,
      byte sfi,
      byte numRec,
      byte[] kifOut,
      byte[] kvcOut,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    // Revisions below 3 use class 0x94 and revision 3 and above use 0x00; the class chosen is
    // handed back through poClaHolder[0] so later card commands in the session can reuse it.
    byte poCla = (calRev < 3) ? (byte) 0x94 : (byte) 0x00;
    poClaHolder[0] = poCla;

    // P1 packs the record count and key number as numRec*8 + keyNum, plus 0x80 below revision 3;
    // for example numRec 1 and keyNum 2 give 0x8A below revision 3 and 0x0A otherwise.
    byte p1;
    if (calRev < 3) {
      p1 = (byte) (0x80 + ((numRec & 0xFF) * 8) + (keyNum & 0xFF));
    } else {
      p1 = (byte) (((numRec & 0xFF) * 8) + (keyNum & 0xFF));
    }
    // P2 is sfi*8, plus 1 from revision 3 on; for example sfi 7 gives 0x38 or 0x39.
    byte p2 = (calRev < 3) ? (byte) (sfi * 8) : (byte) ((sfi * 8) + 1);

    ApduBuffer apdu = new ApduBuffer();

    // Case 4: class + 0x8A + P1/P2 + Lc + data + Le.
    apdu.initCommand(poCla, (byte) 0x8A, p1, p2, challenge.length, challenge);
    apdu.appendByte((byte) 0x00);

    Tx tx = cardTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    // KIF and KVC are filled in only on 90 00; on any other status kifOut and kvcOut are left
    // untouched and an empty array is returned.
    if (swHolder[0].sw1() == (byte) 0x90 && swHolder[0].sw2() == 0x00) {
      byte[] out = tx.response();

      // Revision 2 takes the KIF from the default table and the KVC from
      // the first byte; otherwise KIF/KVC are bytes 5/6, with an 0xFF KIF
      // falling back to the default table.
      if (calRev == 2) {
        kifOut[0] = DFLT_CAL_REV2_RT_KIF[Math.min(keyNum & 0xFF, DFLT_CAL_REV2_RT_KIF.length - 1)];
        kvcOut[0] = out[0];
      } else {
        kifOut[0] = out.length > 5 && (out[5] & 0xFF) == 0xFF
            ? DFLT_CAL_REV2_RT_KIF[Math.min(keyNum & 0xFF, DFLT_CAL_REV2_RT_KIF.length - 1)]
            : (out.length > 5 ? out[5] : 0);
        kvcOut[0] = out.length > 6 ? out[6] : 0;
      }
      // Returns the card's response with SW1/SW2 removed, the same data kifKvcFromOpenSession
      // expects as responseNoSw.
      return Arrays.copyOf(out, out.length - 2);
    }

    return new byte[0];
  }

  /**
   * Recovers KIF/KVC from an Open Secure Session command and its response without the status word,
   * using the same rules as openSecureSession. Revision 2 is inferred from class 0x94 or from P1
   * bit 0x80, and the key number comes from the low three bits of P1. A missing or
   * shorter-than-three-byte command keeps the defaults of key 1 and the non-revision-2 layout.
   */
  public void kifKvcFromOpenSession(
      byte[] openApdu,
      byte[] responseNoSw,
      byte[] kifOut,
      byte[] kvcOut
  ) {
    int keyNum = 1;
    boolean rev2 = false;
    if (openApdu != null && openApdu.length >= 3) {
      int cla = openApdu[0] & 0xFF;
      int p1 = openApdu[2] & 0xFF;
      rev2 = cla == 0x94 || (p1 & 0x80) != 0;
      keyNum = p1 & 0x07;
    }

    // A null response is treated as empty, so every KIF/KVC falls back to 0 unless the revision-2
    // table branch applies.
    byte[] resp = responseNoSw == null ? new byte[0] : responseNoSw;
    if (rev2) {
      kifOut[0] = DFLT_CAL_REV2_RT_KIF[Math.min(keyNum, DFLT_CAL_REV2_RT_KIF.length - 1)];
      kvcOut[0] = resp.length > 0 ? resp[0] : 0;
    } else {
      // Byte 5 is the KIF unless it is 0xFF, which selects the table entry for the key number;
      // byte 6 is the KVC, and short responses give 0.
      kifOut[0] = resp.length > 5 && (resp[5] & 0xFF) == 0xFF
          ? DFLT_CAL_REV2_RT_KIF[Math.min(keyNum, DFLT_CAL_REV2_RT_KIF.length - 1)]
          : (resp.length > 5 ? resp[5] : 0);
      kvcOut[0] = resp.length > 6 ? resp[6] : 0;
    }
  }

  /** Builds a complete case-4 Open Secure Session APDU from a prebuilt header prefix and the SAM challenge. */
  public static byte[] completeOpenSessionApdu(byte[] partial, byte[] challenge) {
    byte[] ch = challenge == null ? new byte[0] : challenge;
    // Without a usable four-byte header the result is only the challenge followed by a zero byte.
    if (partial == null || partial.length < 4) {
      byte[] out = new byte[ch.length + 1];
      System.arraycopy(ch, 0, out, 0, ch.length);
      return out;
    }
    // A five-byte prefix counts as a bare header only when its fifth byte already equals the
    // challenge length; otherwise it falls through and is kept whole, with the challenge and Le
    // appended after it.
    if (partial.length == 4 || (partial.length == 5 && (partial[4] & 0xFF) == ch.length)) {
      byte[] out = new byte[5 + ch.length + 1];
      System.arraycopy(partial, 0, out, 0, 4);
      out[4] = (byte) ch.length;
      System.arraycopy(ch, 0, out, 5, ch.length);
      out[out.length - 1] = 0;
      return out;
    }

    byte[] out = new byte[partial.length + ch.length + 1];
    System.arraycopy(partial, 0, out, 0, partial.length);
    System.arraycopy(ch, 0, out, partial.length, ch.length);
    out[out.length - 1] = 0;
    return out;
  }

  /** Strips the trailing Le from a command APDU when computing the SAM digest input. */
  public static byte[] commandBytesForDigest(byte[] command) {
    if (command == null || command.length < 6) {
      return command;
    }
    int lc = command[4] & 0xFF;
    if (lc == 0) {
      if (command.length == 6) {
        return Arrays.copyOf(command, 5);
      }
      if (command.length < 9) {
        return command;
      }
      // Extended Lc is big-endian in bytes 5 and 6; for example 00 10 with 25 bytes in total (9 +
      // 16) is cut to 23.
      int extLc = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
      if (command.length == 9 + extLc) {
        return Arrays.copyOf(command, 7 + extLc);
      }
      return command;
    }
    // Short case 4: for example Lc 4 with 10 bytes in total is cut to 9.
    if (command.length == 6 + lc) {
      return Arrays.copyOf(command, 5 + lc);
    }
    // A three-byte Le starting with 0x00 after the data is dropped as well.
    if (command.length == 8 + lc && command[5 + lc] == 0) {
      return Arrays.copyOf(command, 5 + lc);
    }
    return command;
  }

  /** Initializes the SAM digest with the KIF/KVC and the given digest data. */
  public void digestInit(
      byte samCla,
      byte kif,
      byte kvc,
      byte[] digest,
      int digestLen,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // CLA 8A 00 FF Lc KIF KVC data.
    int lc = 2 + digestLen;
    // Lc is declared as 2 + digestLen before the KIF, KVC and digest bytes are appended, so
    // digestLen must match the number of bytes actually added; digestLen 0 sends only KIF and KVC.
    apdu.initCommand(samCla, (byte) 0x8A, (byte) 0x00, (byte) 0xFF, lc, null);
    apdu.appendByte(kif);
    apdu.appendByte(kvc);
    if (digestLen > 0) {
      apdu.appendBytes(digest, 0, digestLen);
    }

    Tx tx = samTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
  }

  /** Feeds data (a command or a response APDU) into the SAM digest. */
  public void digestUpdate(
      byte samCla,
      byte[] data,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // CLA 8C 00 00 + Lc + data.
    apdu.initCommand(samCla, (byte) 0x8C, (byte) 0x00, (byte) 0x00, data.length, data);

    Tx tx = samTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
  }

  /**
   * Hex form of digestUpdate; the string is decoded with Hex.parseStrict before anything is sent.
   */
  public void digestUpdateHex(
      byte samCla,
      String hexData,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    byte[] data = Hex.parseStrict(hexData);
    digestUpdate(samCla, data, swHolder, durationHolder);
  }

  /**
   * Digests a command APDU after commandBytesForDigest has removed any trailing Le.
   */
  public void digestUpdateCommand(
      byte samCla,
      byte[] command,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    digestUpdate(samCla, commandBytesForDigest(command), swHolder, durationHolder);
  }

  /** Feeds a full command APDU (given as hex) into the SAM digest. */
  public void digestUpdateCommandHex(
      byte samCla,
      String commandHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    byte[] command = Hex.parseStrict(commandHex);
    digestUpdateCommand(samCla, command, swHolder, durationHolder);
  }

  /** Closes the digest and returns the SAM response data (without trailing SW) as hex, or empty. */
  public String digestClose(
      byte samCla,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    ApduBuffer apdu = new ApduBuffer();

    // CLA 8E 00 00 04.
    apdu.initCommand(samCla, (byte) 0x8E, (byte) 0x00, (byte) 0x00, 0x04, null);

    Tx tx = samTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    // As with getChallenge, a response under two bytes gives an empty string rather than failing.
    if (tx.response().length < 2) {
      return "";
    }
    return Hex.toHex(tx.response(), 0, tx.response().length - 2);
  }

  /** Sends Close Secure Session to the CARD, passing the SAM half session signature and returning the card's response data. */
  public String closeSecureSession(
      byte poCla,
      String halfSessSamHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    // The SAM half-session signature is decoded from hex and sent as the data field.
    byte[] halfSessSam = Hex.parseStrict(halfSessSamHex);
    ApduBuffer apdu = new ApduBuffer();

    // Class + 0x8E + P1 0x80/P2 0x00 + Lc + data + Le.
    apdu.initCommand(poCla, (byte) 0x8E, (byte) 0x80, (byte) 0x00, halfSessSam.length, halfSessSam);
    apdu.appendByte((byte) 0x00);

    Tx tx = cardTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
    if (tx.response().length < 2) {
      return "";
    }
    return Hex.toHex(tx.response(), 0, tx.response().length - 2);
  }

  /**
   * Passes the card's half-session signature, decoded from hex, to the SAM with INS 0x82; only the
   * status word and the time are reported back, and the caller judges the result from swHolder[0].
   */
  public void digestAuth(
      byte samCla,
      String halfSessPoHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    byte[] data = Hex.parseStrict(halfSessPoHex);
    ApduBuffer apdu = new ApduBuffer();
    apdu.initCommand(samCla, (byte) 0x82, (byte) 0x00, (byte) 0x00, data.length, data);

    Tx tx = samTxrxApdu(apdu);
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());
  }

  /**
   * Builds the case-3 CARD UPDATE_RECORD APDU for a target record, digests it,
   * sends it, and digests the response if the card returns success.
   */
  public void updateRecord(
      byte poCla,
      byte samCla,
      byte sfi,
      byte numRec,
      String recordHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    // P2 is (SFI * 8) + 4: the record number is given in P1.

    int dataInLen = recordHex.length() / 2;

    // Build case-3 APDU: CLA, INS=DC, P1, P2, Lc
    String sApduIn = String.format(
        "%02X%02X%02X%02X%02X%s",
        poCla & 0xFF,
        0xDC,
        numRec & 0xFF,
        (sfi * 8 + 4) & 0xFF,
        dataInLen & 0xFF,
        recordHex
    );

    // 1. Digest the command APDU
    digestUpdateCommandHex(samCla, sApduIn, swHolder, durationHolder);

    // 2. Send to the Card
    Tx tx = cardTx(Hex.parseStrict(sApduIn));
    // The card's status replaces the SAM status left by the command digest; it is this card status
    // that decides whether the response is digested.
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    // 3. In case of success, digest the response
    if (swHolder[0].sw1() == (byte) 0x90 && swHolder[0].sw2() == 0x00) {
      // The whole response, SW1/SW2 included, goes to the digest; after success swHolder[0]
      // therefore holds the SAM's status from that digest update, not the card's.
      digestUpdateHex(samCla, Hex.toHex(tx.response()), swHolder, durationHolder);
    }
  }

  /**
   * Builds the case-3 CARD APPEND_RECORD APDU for a target file, digests it,
   * sends it, and digests the response if the card returns success.
   */
  public void appendRecord(
      byte poCla,
      byte samCla,
      byte sfi,
      String recordHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {

    // 1. Build the command APDU (case-3).
    String sApduIn = String.format(
        "%02X%02X%02X%02X%02X%s",
        poCla & 0xFF,
        0xE2,
        0x00,
        (sfi * 8) & 0xFF,
        (recordHex.length() / 2) & 0xFF,
        recordHex
    );

    // 2. Digest the command APDU
    digestUpdateCommandHex(samCla, sApduIn, swHolder, durationHolder);

    // 3. Send to the Card
    Tx tx = cardTx(Hex.parseStrict(sApduIn));
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    // 4. On success, digest the response
    if (swHolder[0].sw1() == (byte) 0x90 && swHolder[0].sw2() == 0x00) {
      digestUpdateHex(samCla, Hex.toHex(tx.response()), swHolder, durationHolder);
    }
  }

  /**
   * Same digest, send, digest-on-success sequence as updateRecord, with INS 0x04, zero P1/P2, a
   * fixed 0x00 length byte and recordHex appended after it as given.
   */
  public void invalidate(
      byte poCla,
      byte samCla,
      String recordHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    String sApduIn = String.format(
        "%02X%02X%02X%02X%02X%s",
        poCla & 0xFF,
        0x04,
        0x00,
        0x00,
        0x00,
        recordHex
    );

    digestUpdateCommandHex(samCla, sApduIn, swHolder, durationHolder);
    Tx tx = cardTx(Hex.parseStrict(sApduIn));
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    if (swHolder[0].sw1() == (byte) 0x90 && swHolder[0].sw2() == 0x00) {
      digestUpdateHex(samCla, Hex.toHex(tx.response()), swHolder, durationHolder);
    }
  }

  /**
   * Mirrors invalidate with INS 0x44: the command is digested, sent to the card, and the response
   * is digested only on 90 00.
   */
  public void rehabilitate(
      byte poCla,
      byte samCla,
      String recordHex,
      Sw[] swHolder,
      long[] durationHolder
  ) throws SmartcardException {
    String sApduIn = String.format(
        "%02X%02X%02X%02X%02X%s",
        poCla & 0xFF,
        0x44,
        0x00,
        0x00,
        0x00,
        recordHex
    );

    digestUpdateCommandHex(samCla, sApduIn, swHolder, durationHolder);
    Tx tx = cardTx(Hex.parseStrict(sApduIn));
    durationHolder[0] += tx.micros();
    swHolder[0] = swOf(tx.response());

    if (swHolder[0].sw1() == (byte) 0x90 && swHolder[0].sw2() == 0x00) {
      digestUpdateHex(samCla, Hex.toHex(tx.response()), swHolder, durationHolder);
    }
  }

  /** Sends a hex-encoded command APDU to the CARD and returns the response. */
  public Tx cardSendRawHex(
      String apduHex,
      long[] durationHolder
  ) throws SmartcardException {
    // Unlike the secure-session writes, nothing is digested and swHolder is not touched; only the
    // time is added to durationHolder[0].
    Tx tx = cardTx(Hex.parseStrict(apduHex));
    durationHolder[0] += tx.micros();
    return tx;
  }
}
