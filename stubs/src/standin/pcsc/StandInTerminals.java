/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. The reader list: one reader per file of the readers folder,
 * sorted by file name, taken anew at every call, so a file added or deleted is a reader plugged
 * in or unplugged.
 */
package standin.pcsc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/** CardTerminals over the readers folder; the agent only lists all readers. */
final class StandInTerminals extends CardTerminals {
  @Override
  public List<CardTerminal> list(State state) {
    if (state != State.ALL) {
      throw new UnsupportedOperationException("the stand-in lists all readers only");
    }
    List<CardTerminal> out = new ArrayList<>();
    for (File f : ReaderFile.list()) {
      out.add(new StandInTerminal(f));
    }
    return out;
  }

  @Override
  public boolean waitForChange(long timeout) {
    throw new UnsupportedOperationException("not used by the agent");
  }
}
