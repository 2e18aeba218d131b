/*
 * Recognises a PC/SC card session that died under the agent: javax.smartcardio then throws an
 * IllegalStateException saying the card was disconnected or the channel closed. The proxy loops
 * use it to clear the session or restart instead of reporting a card error.
 */
package com.quavezo.intertool.core.util;

import com.quavezo.intertool.spi.SmartcardTransport;

import java.util.Locale;

/** Detection and clean-up of dead card sessions. */
public final class CardSessionLoss {
    private CardSessionLoss() {}

    /** True for javax.smartcardio's "Card has been disconnected" / "channel has been closed". */
    public static boolean isDeadSession(Throwable t) {
        if (!(t instanceof IllegalStateException) || t.getMessage() == null) {
            return false;
        }
        String m = t.getMessage().toLowerCase(Locale.ROOT);
        return (m.contains("card") || m.contains("channel"))
                && (m.contains("disconnected") || m.contains("closed"));
    }

    /** True when t or any exception in its cause chain is a dead session. */
    public static boolean causedByDeadSession(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (isDeadSession(c)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the card session; the transport's close hook then clears the card snapshot. */
    public static void clearCard(SmartcardTransport transport) {
        transport.disconnectCard();
    }
}
