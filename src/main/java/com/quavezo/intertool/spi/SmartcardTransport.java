/*
 * What the runtime and the Calypso operations need from the reader layer: one exchange call for
 * the card and SAM slots, presence and ATR queries, the reader indices and a wait for reader
 * changes. PcscSmartcardTransport implements it over javax.smartcardio.
 */
package com.quavezo.intertool.spi;

/** Card and SAM slots behind one transport. */
public interface SmartcardTransport {

    /** The two logical slots a command can go to. */
    enum Slot { CARD, SAM }

    /** Radio or contact protocol of the card in the card slot, as shown in the log. */
    enum CardProtocol {
        ISO14443_A("ISO 14443-A"),
        ISO14443_B("ISO 14443-B"),
        ISO7816_CONTACT("ISO 7816 contact"),
        UNKNOWN("unknown protocol");

        private final String label;

        CardProtocol(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    TransmitResult transmit(Slot slot, byte[] commandApdu) throws SmartcardException;

    boolean isCardConnected();

    boolean isSamPresent();

    byte[] getCardAtr();

    int getCardReaderIndex();

    int getSamReaderIndex();

    int getTerminalCount();

    /** Waits up to {@code timeoutMs}; true when the reader list may have changed. */
    boolean waitForPresenceChange(long timeoutMs);

    /** Drops the card session, if any. */
    void disconnectCard();
}
