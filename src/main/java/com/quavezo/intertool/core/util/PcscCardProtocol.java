/*
 * Tells the card protocol from a PC/SC ATR. A contactless card's ATR as PC/SC readers build it
 * (3B 8n 80 01 ...) names the standard of a storage card in its historical bytes; for an ISO
 * 14443-4 card it does not, so one GET DATA (FF CA 01 00 00, the ATS historical bytes, which only
 * type A cards have) settles A or B. Any other ATR is a contact card.
 */
package com.quavezo.intertool.core.util;

import com.quavezo.intertool.spi.SmartcardTransport.CardProtocol;

import java.util.Arrays;

/** Card protocol detection from the ATR and at most one command. */
public final class PcscCardProtocol {
    /** PC/SC GET DATA for the historical bytes of an ISO 14443-A card's ATS. */
    private static final byte[] GET_ATS_HISTORICAL = {(byte) 0xFF, (byte) 0xCA, 0x01, 0x00, 0x00};
    /** Historical bytes of a PC/SC storage-card ATR: 80 4F 0C, then the PC/SC RID. */
    private static final byte[] STORAGE_CARD_PREFIX = {(byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06};

    /** Sends one command APDU to the card and returns the response. */
    @FunctionalInterface
    public interface Transmitter {
        byte[] transmit(byte[] command) throws Exception;
    }

    private PcscCardProtocol() {}

    public static CardProtocol detect(byte[] atr, Transmitter transmitter) {
        if (atr == null || atr.length < 4) {
            return CardProtocol.UNKNOWN;
        }
        boolean contactless = (atr[0] & 0xFF) == 0x3B && (atr[1] & 0xF0) == 0x80
                && (atr[2] & 0xFF) == 0x80 && atr[3] == 0x01;
        if (!contactless) {
            return CardProtocol.ISO7816_CONTACT;
        }
        // A storage card's standard byte: 01-03 ISO 14443-A parts 1-3, 05-07 ISO 14443-B.
        if (atr.length > 12 && Arrays.equals(atr, 4, 12, STORAGE_CARD_PREFIX, 0, STORAGE_CARD_PREFIX.length)) {
            int ss = atr[12] & 0xFF;
            return ss >= 0x01 && ss <= 0x03 ? CardProtocol.ISO14443_A
                    : ss >= 0x05 && ss <= 0x07 ? CardProtocol.ISO14443_B : CardProtocol.UNKNOWN;
        }
        try {
            byte[] r = transmitter.transmit(GET_ATS_HISTORICAL.clone());
            boolean ok = r != null && r.length >= 2 && (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
            return ok ? CardProtocol.ISO14443_A : CardProtocol.ISO14443_B;
        } catch (Exception e) {
            return CardProtocol.UNKNOWN;
        }
    }
}
