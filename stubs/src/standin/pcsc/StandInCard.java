/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. One connection to the card or SAM of a reader file, with its
 * basic channel. As with the JDK's PC/SC cards: after disconnect() every use throws
 * IllegalStateException("Card has been disconnected"); a transmit that finds the reader file
 * emptied, changed or deleted throws CardException "transmit() failed: SCARD_W_REMOVED_CARD", and
 * from then on the Card throws IllegalStateException("Card has been removed"). Responses are
 * returned as the chip gives them: 61xx and 6Cxx are not followed up by the channel.
 */
package standin.pcsc;

import java.io.File;
import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** Card (connection) to a chip described by a reader file. */
final class StandInCard extends Card {
  private final File file;
  /** The file's text at connect: any other text means the card was taken out. */
  private final String text;
  private final Chip chip;
  /** null while connected, else the message of the IllegalStateException uses throw. */
  private volatile String state;
  private final CardChannel basic = new Channel();

  StandInCard(File file, String text, Chip chip) {
    this.file = file;
    this.text = text;
    this.chip = chip;
  }

  @Override
  public ATR getATR() {
    return new ATR(chip.atr);
  }

  @Override
  public String getProtocol() {
    return chip.protocol;
  }

  @Override
  public CardChannel getBasicChannel() {
    checkState();
    return basic;
  }

  @Override
  public CardChannel openLogicalChannel() throws CardException {
    checkState();
    throw new CardException("openLogicalChannel() is not supported by the stand-in");
  }

  @Override
  public void beginExclusive() {
    checkState();
  }

  @Override
  public void endExclusive() {
    checkState();
  }

  @Override
  public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
    checkState();
    throw new CardException("transmitControlCommand() is not supported by the stand-in");
  }

  @Override
  public void disconnect(boolean reset) {
    if (state == null) {
      state = "Card has been disconnected";
    }
  }

  /** Connected and still in the reader; marks the Card removed when the file says otherwise. */
  boolean isValid() {
    if (state != null) {
      return false;
    }
    if (!text.equals(ReaderFile.read(file))) {
      state = "Card has been removed";
      return false;
    }
    return true;
  }

  private void checkState() {
    String s = state;
    if (s != null) {
      throw new IllegalStateException(s);
    }
  }

  private byte[] transmit(CommandAPDU c) throws CardException {
    checkState();
    if (!isValid()) {
      throw new CardException("transmit() failed: SCARD_W_REMOVED_CARD");
    }
    synchronized (chip) {
      return chip.process(c);
    }
  }

  @Override
  public String toString() {
    return "Stand-in card in " + file.getName() + ", protocol " + chip.protocol
        + (state == null ? "" : ", " + state);
  }

  /** The basic channel (number 0). */
  private final class Channel extends CardChannel {
    @Override
    public Card getCard() {
      return StandInCard.this;
    }

    @Override
    public int getChannelNumber() {
      checkState();
      return 0;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
      return new ResponseAPDU(StandInCard.this.transmit(command));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
      byte[] cmd = new byte[command.remaining()];
      command.get(cmd);
      byte[] r = StandInCard.this.transmit(new CommandAPDU(cmd));
      response.put(r);
      return r.length;
    }

    @Override
    public void close() {
      checkState();
      throw new IllegalStateException("Cannot close basic logical channel");
    }
  }
}
