/*
 * Fills a CalypsoApp from a SELECT response by reading positions derived from the AID length,
 * without walking TLV tags. It returns early at each stage when the buffer is too short.
 */
package com.quavezo.intertool.core.domain;

/**
 * Parses minimal FCI fields into {@link CalypsoApp}.
 */
public final class FciParser {
  private FciParser() {
  }

  /**
   * Extract AID, CSN and calypsoRev etc. from FCI/SELECT response.
   * Mutates {@code clapp}. Returns without changes if fciLen &lt; 24; resets aidLen to 0 if the
   * AID length is invalid; stops early when the FCI is too short for the next fields.
   */
  public static void clappFromFci(final CalypsoApp clapp, final byte[] fci, final int fciLen) {
    int fciCurIndex = 0;
    if (fciLen < 24) {
      return;
    }

    fciCurIndex++; // 0x6F
    fciCurIndex++; // FCI length
    fciCurIndex++; // 0x84
    // Three tag and length bytes are skipped unchecked; the AID length is read at index 3 and the
    // AID starts at index 4.
    clapp.aidLen = fci[fciCurIndex++] & 0xFF;
    if (clapp.aidLen > CalypsoApp.AID_MAX_LEN || fciCurIndex + clapp.aidLen > fciLen) {
      clapp.aidLen = 0;
      return;
    }

    System.arraycopy(fci, fciCurIndex, clapp.aid, 0, clapp.aidLen);
    // Positions are fixed offsets from the AID length: with aidLen 7 the AID fills 4–10, the CSN
    // 18–25, and byteSel sits at 28.
    fciCurIndex = clapp.aidLen + 11;
    if (fciCurIndex + CalypsoApp.CSN_MAX_LEN > fciLen) {
      return;
    }

    clapp.csnLen = CalypsoApp.CSN_MAX_LEN;
    System.arraycopy(fci, fciCurIndex, clapp.csn, 0, clapp.csnLen);
    fciCurIndex = clapp.aidLen + 21;
    if (fciCurIndex + 7 > fciLen) {
      return;
    }

    // Seven bytes are read in order starting at aidLen + 21.
    clapp.byteSel = fci[fciCurIndex++];
    clapp.ptfType = fci[fciCurIndex++];
    clapp.calypsoRevision = fci[fciCurIndex++];
    clapp.appSubtype = fci[fciCurIndex++];
    clapp.manufacturer = fci[fciCurIndex++];
    clapp.softwareVersion = fci[fciCurIndex++];
    clapp.softwareRevision = fci[fciCurIndex++];
  }
}
