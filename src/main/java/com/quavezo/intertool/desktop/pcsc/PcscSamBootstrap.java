/*
 * Uses the transport's SAM slot for two start-up tasks: reading a serial number from the SAM's
 * answer-to-reset, and sending a probe command whose reply is passed to SamLockTracker. Both drop
 * any open SAM session first, so the SAM is always reconnected fresh. The serial read disconnects
 * again afterwards on every path; the probe leaves its new session open for later exchanges.
 */
package com.quavezo.intertool.desktop.pcsc;

import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.runtime.SamLockTracker;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.util.HexFormat;
import java.util.Optional;

/** SAM-specific PC/SC helpers. */
public final class PcscSamBootstrap {
  /** SAM serial number is taken from ATR bytes 12-15. */
  private static final int SAM_SN_ATR_START = 12;

  private static final int SAM_SN_ATR_LEN = 4;
  /** Default diversification data (8 bytes) sent in the lock probe. */
  private static final byte[] DEFAULT_DIV_DATA =
      HexFormat.of().parseHex("0000000011223344");

  private PcscSamBootstrap() {}

  /**
   * Reads SAM ATR and returns the serial number from it, or empty if no SAM/ATR.
   * Leaves no persistent SAM connection open on success.
   */
  public static Optional<String> readSamSerialFromAtr(PcscSmartcardTransport transport) {
    if (transport.getSamReaderIndex() < 0) {
      return Optional.empty();
    }
    // Disconnecting first forces a new connect, so the ATR read below comes from this session
    // rather than an earlier one.
    transport.disconnectSam();
    try {
      transport.connectSamIfNeeded();
    } catch (SmartcardException e) {
      transport.disconnectSam();
      return Optional.empty();
    }
    try {
      byte[] atr = transport.getSamAtr();
      // An ATR shorter than 16 bytes cannot hold bytes 12-15, so it yields empty.
      if (atr.length < SAM_SN_ATR_START + SAM_SN_ATR_LEN) {
        return Optional.empty();
      }
      return Optional.of(toUpperHex(atr, SAM_SN_ATR_START, SAM_SN_ATR_LEN));
    } finally {
      transport.disconnectSam();
    }
  }

  /**
   * Reconnects the SAM, sends a probe command (INS 0x14) and updates {@link SamLockTracker} from
   * the response.
   */
  public static void connectSamAndProbeLock(
      PcscSmartcardTransport transport, AgentRuntimeContext ctx, boolean traceApdu)
      throws SmartcardException {
    transport.disconnectSam();
    transport.connectSamIfNeeded();

    // Builds a 13-byte command: CLA 0x80, INS 0x14, P1 and P2 zero, Lc 8 taken from the array
    // length, then the 8 data bytes.
    byte[] apdu =
        new byte[5 + DEFAULT_DIV_DATA.length];
    apdu[0] = (byte) 0x80;
    apdu[1] = 0x14;
    apdu[2] = 0x00;
    apdu[3] = 0x00;
    apdu[4] = (byte) DEFAULT_DIV_DATA.length;
    System.arraycopy(DEFAULT_DIV_DATA, 0, apdu, 5, DEFAULT_DIV_DATA.length);

    if (traceApdu) {
      ctx.trace("SAM >> " + Hex.toHex(apdu));
    }
    TransmitResult result = transport.transmit(SmartcardTransport.Slot.SAM, apdu);
    if (traceApdu) {
      ctx.trace("SAM << " + Hex.toHex(result.response()) + " (" + result.durationMicros() + " us)");
    }
    // Any transmit failure throws before this line, so the tracker is only ever updated from a
    // real response.
    SamLockTracker.updateFromSamApdu(apdu, result.response(), ctx);
  }

  private static String toUpperHex(byte[] b, int offset, int len) {
    StringBuilder sb = new StringBuilder(len * 2);
    for (int i = 0; i < len; i++) {
      sb.append(String.format("%02X", b[offset + i]));
    }
    return sb.toString();
  }
}
