/*
 * Holds one application entry as fixed-size arrays plus length counters, with single-byte fields
 * for selection and version data. The table's slots are reused in place, and copy gives an
 * independent duplicate.
 */
package com.quavezo.intertool.core.domain;

import java.util.Arrays;

/** AID + selection metadata for one entry in the card app table. */
public final class CalypsoApp {
    public static final int AID_MAX_LEN = 20;
    public static final int CSN_MAX_LEN = 8;

    /**
     * Counts the valid leading bytes of aid; anything beyond that is leftover content.
     */
    public int aidLen;
    public final byte[] aid = new byte[AID_MAX_LEN];
    /**
     * Counts the valid leading bytes of csn, up to CSN_MAX_LEN.
     */
    public int csnLen;
    public final byte[] csn = new byte[CSN_MAX_LEN];
    public byte byteSel;
    public byte ptfType;
    public byte calypsoRevision;
    public byte appSubtype;
    public byte manufacturer;
    public byte softwareVersion;
    public byte softwareRevision;

    /**
     * Copies the whole fixed arrays into new ones, so the copy shares no state with this entry.
     */
    public CalypsoApp copy() {
        CalypsoApp c = new CalypsoApp();
        c.aidLen = aidLen;
        System.arraycopy(aid, 0, c.aid, 0, aid.length);
        c.csnLen = csnLen;
        System.arraycopy(csn, 0, c.csn, 0, csn.length);
        c.byteSel = byteSel;
        c.ptfType = ptfType;
        c.calypsoRevision = calypsoRevision;
        c.appSubtype = appSubtype;
        c.manufacturer = manufacturer;
        c.softwareVersion = softwareVersion;
        c.softwareRevision = softwareRevision;
        return c;
    }

    @Override
    public String toString() {
        // Shows only the first aidLen bytes, e.g. aidLen 2 prints a two-element list.
        return "CalypsoApp{aid=" + Arrays.toString(Arrays.copyOf(aid, aidLen)) + "}";
    }
}
