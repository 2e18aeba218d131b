/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. One reader: a file of the readers folder, named after it and
 * read at every presence check and connect. Like the JDK's PC/SC terminals, connecting a reader
 * whose card is still connected (not disconnected, file unchanged) gives back that same Card, even
 * through another CardTerminal object of the same reader; any other connect is a power-up of the
 * chip, which keeps the data written during the run.
 */
package standin.pcsc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/** CardTerminal backed by one reader file. */
final class StandInTerminal extends CardTerminal {
  /** The last Card connected in each reader, by file path. */
  private static final Map<String, StandInCard> CONNECTED = new HashMap<>();
  private final File file;

  StandInTerminal(File file) {
    this.file = file;
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public Card connect(String protocol) throws CardException {
    if (!protocol.equals("*") && !protocol.equalsIgnoreCase("T=0")
        && !protocol.equalsIgnoreCase("T=1")) {
      throw new IllegalArgumentException("Unsupported protocol " + protocol);
    }
    synchronized (CONNECTED) {
      String key = file.getAbsolutePath();
      StandInCard card = CONNECTED.get(key);
      if (card != null && card.isValid()) {
        if (protocol.equals("*") || protocol.equalsIgnoreCase(card.getProtocol())) {
          return card;
        }
        throw new CardException("Cannot connect using " + protocol
            + ", connection already established using " + card.getProtocol());
      }
      String text = ReaderFile.read(file);
      if (text == null) {
        throw new CardException("connect() failed: SCARD_E_UNKNOWN_READER");
      }
      if (ReaderFile.isEmpty(text)) {
        throw new CardNotPresentException("No card present");
      }
      Chip chip;
      try {
        chip = ReaderFile.chip(file, text);
      } catch (IllegalArgumentException e) {
        throw new CardException("Bad stand-in reader file " + file + ": " + e.getMessage(), e);
      }
      if (!protocol.equals("*") && !protocol.equalsIgnoreCase(chip.protocol)) {
        throw new CardException("connect() failed: SCARD_E_PROTO_MISMATCH");
      }
      synchronized (chip) {
        chip.powerUp();
      }
      card = new StandInCard(file, text, chip);
      CONNECTED.put(key, card);
      return card;
    }
  }

  @Override
  public boolean isCardPresent() throws CardException {
    String text = ReaderFile.read(file);
    if (text == null) {
      throw new CardException("isCardPresent() failed: SCARD_E_UNKNOWN_READER");
    }
    return !ReaderFile.isEmpty(text);
  }

  @Override
  public boolean waitForCardPresent(long timeout) {
    throw new UnsupportedOperationException("not used by the agent");
  }

  @Override
  public boolean waitForCardAbsent(long timeout) {
    throw new UnsupportedOperationException("not used by the agent");
  }

  @Override
  public String toString() {
    return "Stand-in PC/SC terminal: " + getName();
  }
}
