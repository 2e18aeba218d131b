/*
 * Checks PcscCardProtocol.detect, which names the protocol from the ATR when it can and otherwise
 * sends one GET DATA and decides from the answer.
 */
package com.quavezo.intertool.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.spi.SmartcardTransport.CardProtocol;

import org.junit.jupiter.api.Test;

/** Card protocol from the ATR and, for ISO 14443-4 cards, one GET DATA. */
class PcscCardProtocolTest {
    /**
     * Fails the test if detect sends any command, proving these ATRs are decided without one.
     */
    static final PcscCardProtocol.Transmitter NEVER = c -> {
        throw new AssertionError("no command expected");
    };

    @Test
    void atrDecidesWhereItCanElseOneGetData() {
        assertEquals(CardProtocol.ISO7816_CONTACT, PcscCardProtocol.detect(Hex.parseStrict("3B6800000073C84013009000"), NEVER));
        assertEquals(CardProtocol.ISO14443_A,
                PcscCardProtocol.detect(Hex.parseStrict("3B8F8001804F0CA000000306030001000000006A"), NEVER));
        assertEquals(CardProtocol.ISO14443_B,
                PcscCardProtocol.detect(Hex.parseStrict("3B8F8001804F0CA000000306070001000000006A"), NEVER));
        byte[] iso4 = Hex.parseStrict("3B8A8001803180641122334490008A");
        // The ATR alone is not enough here, so exactly FFCA010000 is sent. An answer ending in
        // 9000 gives A, the error status 6A81 gives B, and a thrown exception gives UNKNOWN.
        assertEquals(CardProtocol.ISO14443_A, PcscCardProtocol.detect(iso4, c -> {
            assertEquals("FFCA010000", Hex.toHex(c));
            return Hex.parseStrict("80318064112233449000");
        }));
        assertEquals(CardProtocol.ISO14443_B, PcscCardProtocol.detect(iso4, c -> Hex.parseStrict("6A81")));
        assertEquals(CardProtocol.UNKNOWN, PcscCardProtocol.detect(iso4, c -> {
            throw new IllegalStateException("Card has been disconnected");
        }));
        // An empty ATR gives UNKNOWN without sending anything.
        assertEquals(CardProtocol.UNKNOWN, PcscCardProtocol.detect(new byte[0], NEVER));
    }
}
