/*
 * Holds one card inventory in fixed-size, reusable storage: a 33-byte ATR buffer and its hex form,
 * plus ten pre-built CalypsoApp slots of which only the first appCount are in use.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.util.Hex;

import java.util.Arrays;

/**
 * Compact results from a card inventory: ATR, applications, AIDs and CSNs.
 */
public final class CardSnapshot {
  public static final int APP_MAX_COUNT = 10;
  public static final int ATR_MAX_LEN = 33;

  public final byte[] atr = new byte[ATR_MAX_LEN];
  public int atrLen;
  public String satr = "";

  public int appCount;
  public final CalypsoApp[] apps = new CalypsoApp[APP_MAX_COUNT];
  public boolean appsListed;

  /** Creates an empty snapshot with pre-allocated application slots. */
  public CardSnapshot() {
    for (int i = 0; i < apps.length; i++) {
      apps[i] = new CalypsoApp();
    }
  }

  /** Clears card-derived inventory: ATR, application count and each slot's AID/CSN length. */
  public void clearCard() {
    appsListed = false;
    atrLen = 0;
    Arrays.fill(atr, (byte) 0);
    satr = "";
    appCount = 0;
    // Slots are reused, not replaced; only their AID and CSN lengths are reset.
    for (CalypsoApp app : apps) {
      app.aidLen = 0;
      app.csnLen = 0;
    }
  }

  /**
   * Resets only the ATR, leaving the application list and appsListed unchanged.
   */
  public void clearAtrOnly() {
    atrLen = 0;
    Arrays.fill(atr, (byte) 0);
    satr = "";
  }

  public void setAtr(byte[] source, int len) {
    // Lengths over 33 are clamped; a negative len, or a source shorter than the clamped length,
    // makes System.arraycopy throw.
    atrLen = Math.min(len, atr.length);
    System.arraycopy(source, 0, atr, 0, atrLen);
    satr = Hex.toHex(atr, 0, atrLen);
  }
}
