/*
 * Checks which exceptions count as a lost card session: isDeadSession looks only at the exception
 * given, while causedByDeadSession also follows its cause.
 */
package com.quavezo.intertool.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.spi.SmartcardException;

import org.junit.jupiter.api.Test;

/** Which failures count as a lost card session. */
class CardSessionLossTest {
    @Test
    void disconnectedCardOrClosedChannelAnywhereInTheChain() {
        // Only an IllegalStateException with one of these two messages counts. Another message, no
        // message, or the same text on a RuntimeException does not.
        assertTrue(CardSessionLoss.isDeadSession(new IllegalStateException("Card has been disconnected")));
        assertTrue(CardSessionLoss.isDeadSession(new IllegalStateException("Logical channel has been closed")));
        assertFalse(CardSessionLoss.isDeadSession(new IllegalStateException("Card has been removed")));
        assertFalse(CardSessionLoss.isDeadSession(new IllegalStateException()));
        assertFalse(CardSessionLoss.isDeadSession(new RuntimeException("Card has been disconnected")));

        Exception wrapped = new SmartcardException("Card absent or removed during transmit",
                new IllegalStateException("Card has been disconnected"));
        // The wrapper itself is not a dead session, but its cause is.
        assertFalse(CardSessionLoss.isDeadSession(wrapped));
        assertTrue(CardSessionLoss.causedByDeadSession(wrapped));
        assertFalse(CardSessionLoss.causedByDeadSession(new SmartcardException("Transmit failed after retries")));
    }
}
