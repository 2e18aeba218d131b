/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. The reader list: one reader per file of the readers folder,
 * sorted by file name, taken anew at every call, so a file added or deleted is a reader plugged
 * in or unplugged. waitForChange polls the folder every 50 ms.
 */
package standin.pcsc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/** CardTerminals over the readers folder. */
final class StandInTerminals extends CardTerminals {
  /** Card presence by reader name at the last change seen by waitForChange, and before it. */
  private Map<String, Boolean> seen;
  private Map<String, Boolean> before = new HashMap<>();

  @Override
  public List<CardTerminal> list(State state) throws CardException {
    List<CardTerminal> out = new ArrayList<>();
    for (File f : ReaderFile.list()) {
      StandInTerminal t = new StandInTerminal(f);
      // Insertion and removal compare the two sides of the last change waitForChange saw.
      boolean was = Boolean.TRUE.equals(before.get(t.getName()));
      boolean is = seen != null && Boolean.TRUE.equals(seen.get(t.getName()));
      boolean keep;
      switch (state) {
        case CARD_PRESENT: keep = presence(t); break;
        case CARD_ABSENT: keep = !presence(t); break;
        case CARD_INSERTION: keep = is && !was; break;
        case CARD_REMOVAL: keep = !is && was && seen.containsKey(t.getName()); break;
        default: keep = true;
      }
      if (keep) {
        out.add(t);
      }
    }
    return out;
  }

  private static boolean presence(StandInTerminal t) {
    try {
      return t.isCardPresent();
    } catch (CardException e) {
      return false;
    }
  }

  private static Map<String, Boolean> snapshot() {
    Map<String, Boolean> m = new HashMap<>();
    for (File f : ReaderFile.list()) {
      StandInTerminal t = new StandInTerminal(f);
      m.put(t.getName(), presence(t));
    }
    return m;
  }

  @Override
  public boolean waitForChange(long timeout) throws CardException {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
    }
    if (seen == null) {
      seen = snapshot();
    }
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      Map<String, Boolean> now = snapshot();
      if (!now.equals(seen)) {
        before = seen;
        seen = now;
        return true;
      }
      if (timeout != 0 && System.currentTimeMillis() >= end) {
        return false;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new CardException("waitForChange() interrupted", e);
      }
    }
  }
}
