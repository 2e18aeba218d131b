/*
 * Wraps javax.smartcardio so callers address two logical slots, CARD and SAM, each bound by index
 * to a terminal in a cached reader list. pcscLock guards the list, the indices, the sessions and
 * channels, the cached ATRs and the detected protocol. APDU exchanges and protocol detection run
 * on a channel copied out under the lock, so slow card I/O does not hold it. Callers refresh
 * readers, set the indices and connect before transmitting; transmit throws when no session is
 * open. Every way of closing the card session clears its cached ATR and protocol and runs the
 * onCardSessionClosed hook.
 */
package com.quavezo.intertool.desktop.pcsc;

import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.core.util.PcscCardProtocol;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/** javax.smartcardio implementation of {@link SmartcardTransport}. */
public final class PcscSmartcardTransport implements SmartcardTransport {
  /**
   * Caps the attempts in transmit. With a 1 s pause between attempts, a persistently failing
   * exchange takes about nine seconds before giving up.
   */
  private static final int MAX_TRIES = 10;
  /** Guards reader list + sessions. */
  private final Object pcscLock = new Object();

  /**
   * -1 means the slot is unassigned. The connect and refresh checks treat an index past the end of
   * terminals the same way. Volatile because the getters read them without the lock.
   */
  private volatile int cardReaderIndex = -1;
  private volatile int samReaderIndex = -1;
  private CardTerminal[] terminals = new CardTerminal[0];

  private Card cardSession;
  /** The terminal the card session was opened on. */
  private CardTerminal cardTerminal;
  private Card samSession;
  private CardChannel cardChannel;
  private CardChannel samChannel;
  /**
   * These are empty arrays rather than null when no session is open, so the ATR getters can always
   * clone them.
   */
  private byte[] cachedAtr = new byte[0];
  private byte[] samCachedAtr = new byte[0];
  /**
   * null means the protocol has not yet been detected for the current session; connect and
   * disconnect both reset it.
   */
  private CardProtocol cardProtocol;
  /**
   * Volatile because the setter is unsynchronized, while the disconnect paths read the hook inside
   * the lock.
   */
  private volatile Runnable onCardSessionClosed;

  /** Refreshes reader list and drops card/SAM sessions if their slot index no longer exists. */
  public void refreshReaders() {
    synchronized (pcscLock) {
      try {
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> list = factory.terminals().list();
        terminals = list.toArray(new CardTerminal[0]);
      } catch (CardException ex) {
        // If listing fails, the old terminal array and any open sessions are kept unchanged.
        return;
      }
      // Sessions are dropped only when an index falls out of range. A reader replaced by a
      // different one at the same index keeps its session.
      if (cardReaderIndex < 0 || cardReaderIndex >= terminals.length) {
        disconnectCardLocked();
      }
      if (samReaderIndex < 0 || samReaderIndex >= terminals.length) {
        disconnectSamLocked();
      }
    }
  }

  public int getTerminalCount() {
    synchronized (pcscLock) {
      return terminals.length;
    }
  }

  public String terminalNameAt(int index) {
    synchronized (pcscLock) {
      // An out-of-range index gives an empty name, which nameIndex never matches.
      if (index < 0 || index >= terminals.length) {
        return "";
      }
      return terminals[index].getName();
    }
  }

  /**
   * No range check or reconnect happens here; open sessions stay on their old terminals until they
   * are disconnected or refreshReaders finds the index out of range.
   */
  public void setReaderIndices(int cardIndex, int samIndex) {
    synchronized (pcscLock) {
      this.cardReaderIndex = cardIndex;
      this.samReaderIndex = samIndex;
    }
  }

  /**
   * Hook run whenever the card slot session is closed, without requiring an APDU transmit.
   */
  public void setOnCardSessionClosed(Runnable hook) {
    this.onCardSessionClosed = hook;
  }

  private void fireCardSessionClosed() {
    // The volatile field is read once, so a concurrent setter cannot swap the hook between the
    // null check and the run. The hook always runs with pcscLock held.
    Runnable r = onCardSessionClosed;
    if (r != null) {
      r.run();
    }
  }

  /**
   * Drops any open card session if the slot reader is missing or reports no card, using the same
   * PC/SC terminal the card session is connected to.
   */
  public void syncCardPresenceWithReader() {
    synchronized (pcscLock) {
      if (cardChannel == null) {
        return;
      }
      if (cardReaderIndex < 0 || cardReaderIndex >= terminals.length) {
        disconnectCardLocked();
        return;
      }
      try {
        if (!cardTerminal.isCardPresent()) {
          disconnectCardLocked();
        }
      } catch (CardException ex) {
        // A failed presence query is handled the same way as an empty reader.
        disconnectCardLocked();
      }
    }
  }

  /**
   * Sleeps for {@code timeoutMs} (at least 1 ms), then checks whether the reader count changed.
   *
   * @return {@code true} if interrupted or the reader count changed, so the caller may refresh
   *     readers / card state
   */
  public boolean waitForPresenceChange(long timeoutMs) {
    // A zero or negative timeout becomes 1 ms, so the call still pauses.
    long timeout = Math.max(1L, timeoutMs);
    int knownCount;
    synchronized (pcscLock) {
      knownCount = terminals.length;
    }
    sleepQuiet(timeout);
    // sleepQuiet restored the interrupt flag, so it is checked here and left set for the caller.
    if (Thread.currentThread().isInterrupted()) {
      return true;
    }
    return readerCountDiffers(knownCount);
  }

  private boolean readerCountDiffers(int knownCount) {
    try {
      // This queries PC/SC directly and does not update terminals; the caller must call
      // refreshReaders to pick up a new list.
      int n = TerminalFactory.getDefault().terminals().list().size();
      return n != knownCount;
    } catch (CardException ex) {
      // When listing fails, a known count of 2 reports a change, while a known count of 0 reports
      // none.
      return knownCount != 0;
    }
  }

  private static void sleepQuiet(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
  }

  public int getCardReaderIndex() {
    // Math.max maps any value below -1 to -1. The upper bound is not checked, so the index may
    // exceed the current list.
    return Math.max(-1, cardReaderIndex);
  }

  public int getSamReaderIndex() {
    return Math.max(-1, samReaderIndex);
  }

  public void connectCardIfNeeded() throws SmartcardException {
    synchronized (pcscLock) {
      if (cardReaderIndex < 0 || cardReaderIndex >= terminals.length) {
        return;
      }
      // An open channel is reused, so repeated calls keep the same session.
      if (cardChannel != null) {
        return;
      }
      try {
        CardTerminal t = terminals[cardReaderIndex];
        if (!t.isCardPresent()) {
          // No card in the reader: treat as card not ready, not fatal.
          disconnectCardLocked();
          return;
        }
        // The card slot only requests T=1; a card that refuses it lands in the CardException
        // branch.
        cardSession = t.connect("T=1");
        cardTerminal = t;
        cardChannel = cardSession.getBasicChannel();
        cachedAtr = cardSession.getATR().getBytes();
        // Protocol detection is deferred to the first getCardProtocol call for this session.
        cardProtocol = null;
      } catch (CardNotPresentException ex) {
        disconnectCardLocked();
      } catch (IllegalStateException ex) {
        disconnectCardLocked();
        // A dead session during connect is treated like an absent card: the slot stays closed and
        // no exception reaches the caller.
        if (CardSessionLoss.isDeadSession(ex)) {
          return;
        }
        throw new SmartcardException("Card connect failed: " + ex.getMessage(), ex);
      } catch (CardException ex) {
        disconnectCardLocked();
        // Messages meaning "no card": treat as absent card, not a reader fault.
        String m = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
        if (m.contains("no card")
            || m.contains("no smart card")
            || m.contains("0x8010000c")
            || m.contains("scard_e_no_smartcard")) {
          return;
        }
        throw new SmartcardException("Card connect failed: " + ex.getMessage(), ex);
      }
    }
  }

  public void connectSamIfNeeded() throws SmartcardException {
    synchronized (pcscLock) {
      if (samReaderIndex < 0 || samReaderIndex >= terminals.length) {
        return;
      }
      if (samChannel != null) {
        return;
      }
      try {
        CardTerminal t = terminals[samReaderIndex];
        // Fall back to T=0 when T=1 cannot be negotiated.
        try {
          samSession = t.connect("T=1");
        } catch (CardException ex1) {
          samSession = t.connect("T=0");
        }
        samChannel = samSession.getBasicChannel();
        samCachedAtr = samSession.getATR().getBytes();
      } catch (IllegalStateException ex) {
        // Unlike the card slot, every SAM connect failure is thrown, so callers such as
        // readSamSerialFromAtr can tell a failed connect from success.
        disconnectSamLocked();
        throw new SmartcardException("SAM connect failed", ex);
      } catch (CardException ex) {
        disconnectSamLocked();
        throw new SmartcardException("SAM connect failed", ex);
      }
    }
  }

  public void disconnectCard() {
    synchronized (pcscLock) {
      disconnectCardLocked();
    }
  }

  public void disconnectSam() {
    synchronized (pcscLock) {
      disconnectSamLocked();
    }
  }

  private void disconnectCardLocked() {
    try {
      if (cardSession != null) {
        // disconnect(false) leaves the card unreset. Errors from an already dead handle are
        // ignored because the fields below are cleared regardless.
        cardSession.disconnect(false);
      }
    } catch (Exception ignored) {
    }
    cardSession = null;
    cardChannel = null;
    cachedAtr = new byte[0];
    cardProtocol = null;
    // Runs even when no session was open, so the hook can fire on repeated disconnects or from
    // refreshReaders with no card connected.
    fireCardSessionClosed();
  }

  private void disconnectSamLocked() {
    try {
      if (samSession != null) {
        samSession.disconnect(false);
      }
    } catch (Exception ignored) {
    }
    samSession = null;
    samChannel = null;
    samCachedAtr = new byte[0];
  }

  public byte[] getSamAtr() {
    synchronized (pcscLock) {
      // Returns a clone, so callers cannot alter the cached ATR.
      return samCachedAtr.clone();
    }
  }

  /** Whether a card session is currently open. */
  public boolean isCardConnected() {
    synchronized (pcscLock) {
      return this.cardChannel != null;
    }
  }

  public boolean isSamPresent() {
    synchronized (pcscLock) {
      return this.samChannel != null;
    }
  }

  public byte[] getCardAtr() {
    synchronized (pcscLock) {
      return this.cachedAtr.clone();
    }
  }

  /**
   * Returns the cached card protocol, detecting it on first use. Detection transmits outside the
   * lock; if the session turns out dead, the card session is closed and UNKNOWN is returned.
   */
  public CardProtocol getCardProtocol() {
    CardChannel ch;
    byte[] atr;
    synchronized (pcscLock) {
      if (cardChannel == null) {
        return CardProtocol.UNKNOWN;
      }
      if (cardProtocol != null) {
        return cardProtocol;
      }
      ch = cardChannel;
      // The channel and ATR are copied under the lock, then detection transmits without it, so
      // other threads are not blocked during card I/O.
      atr = cachedAtr.clone();
    }
    boolean[] deadSession = {false};
    CardProtocol detected = PcscCardProtocol.detect(atr, cmd -> {
      try {
        return ch.transmit(new CommandAPDU(cmd)).getBytes();
      } catch (IllegalStateException ex) {
        if (CardSessionLoss.isDeadSession(ex)) {
          // The one-element array lets the lambda record a dead session; the exception is still
          // rethrown to detect.
          deadSession[0] = true;
        }
        throw ex;
      }
    });
    if (deadSession[0]) {
      synchronized (pcscLock) {
        // Comparing channel identity ensures a session opened by another thread after detection
        // began is neither closed nor given the old session's protocol.
        if (cardChannel == ch) {
          disconnectCardLocked();
        }
      }
      return CardProtocol.UNKNOWN;
    }
    synchronized (pcscLock) {
      if (cardChannel == ch) {
        cardProtocol = detected;
      }
    }
    return detected;
  }

  /**
   * Transmits an APDU, retrying up to {@link #MAX_TRIES} times with a 1 s pause. On a dead PC/SC
   * session the slot is reopened and the APDU sent once more; when the card is reported absent the
   * slot session is closed (and {@link #setOnCardSessionClosed} may fire).
   */
  public TransmitResult transmit(Slot slot, byte[] commandApdu) throws SmartcardException {
    CardChannel ch;
    synchronized (pcscLock) {
      ch = slot == Slot.CARD ? this.cardChannel : this.samChannel;
      if (ch == null) {
        throw new SmartcardException("No session for " + slot);
      }
    }
    if (commandApdu == null || commandApdu.length == 0) {
      throw new SmartcardException("Empty command APDU for " + slot);
    }
    final CommandAPDU cmd;
    try {
      cmd = new CommandAPDU(commandApdu);
    } catch (IllegalArgumentException ex) {
      throw new SmartcardException(
          "PC/SC rejected command APDU (javax.smartcardio.CommandAPDU is strict ISO 7816-4 layout): "
              + ex.getMessage()
              + " | slot="
              + slot
              + " len="
              + commandApdu.length
              + " hex="
              + Hex.toHex(commandApdu),
          ex);
    }
    // The reported duration starts before the first attempt, so it includes retry pauses and any
    // reconnect.
    long t0 = System.nanoTime();
    CardException last = null;
    for (int i = 0; i < MAX_TRIES; i++) {
      if (i > 0) {
        try {
          // An interrupt during a pause aborts the whole transmit, with the flag restored.
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new SmartcardException("Interrupted", ie);
        }
      }
      try {
        ResponseAPDU rapdu = ch.transmit(cmd);
        long micros = (System.nanoTime() - t0) / 1000;
        return new TransmitResult(rapdu.getBytes(), micros);
      } catch (IllegalStateException ex) {
        // An IllegalStateException that is not a dead session is never retried.
        if (!CardSessionLoss.isDeadSession(ex)) {
          throw new SmartcardException("Transmit rejected: " + ex.getMessage(), ex);
        }
        // After a dead session the slot is reopened and the command is resent at once. A
        // CardException from that resend falls through to the next loop pass, which reuses the
        // reopened channel, because ch was reassigned.
        ch = reopenAfterDeadSession(slot, ch);
        if (ch == null) {
          throw new SmartcardException(absentDuringTransmit(slot), ex);
        }
        try {
          ResponseAPDU rapdu = ch.transmit(cmd);
          long micros = (System.nanoTime() - t0) / 1000;
          return new TransmitResult(rapdu.getBytes(), micros);
        } catch (IllegalStateException ex2) {
          // A second IllegalStateException right after reopening is treated as the card being
          // gone.
          disconnectSlot(slot);
          throw new SmartcardException(absentDuringTransmit(slot), ex2);
        } catch (CardException ex2) {
          last = ex2;
          if (isNoSmartcardError(ex2)) {
            disconnectSlot(slot);
            throw new SmartcardException(absentDuringTransmit(slot), ex2);
          }
        }
      } catch (CardException ex) {
        last = ex;
        // No-card errors end the loop at once and close the slot; other CardExceptions are retried
        // until MAX_TRIES is reached.
        if (isNoSmartcardError(ex)) {
          disconnectSlot(slot);
          throw new SmartcardException(absentDuringTransmit(slot), ex);
        }
      }
    }
    throw new SmartcardException("Transmit failed after retries", last);
  }

  private CardChannel channelLocked(Slot slot) {
    return slot == Slot.CARD ? cardChannel : samChannel;
  }

  private void disconnectSlot(Slot slot) {
    if (slot == Slot.CARD) {
      // Goes through the public disconnect methods, which take the lock, because transmit calls
      // this without holding it.
      disconnectCard();
    } else {
      disconnectSam();
    }
  }

  private static String absentDuringTransmit(Slot slot) {
    return slot == Slot.CARD
        ? "Card absent or removed during transmit"
        : "SAM absent or removed during transmit";
  }

  /**
   * If another thread connected a fresh handle after dead-session disconnect, use it; otherwise
   * reconnect this slot (card uses connectCardIfNeeded; SAM uses connectSamIfNeeded). Returns null
   * if reconnect failed and no channel is open.
   */
  private CardChannel reopenAfterDeadSession(Slot slot, CardChannel stale) throws SmartcardException {
    synchronized (pcscLock) {
      CardChannel current = channelLocked(slot);
      // A channel different from the stale one means another thread already reconnected, so it is
      // used without a new connect.
      if (current != null && current != stale) {
        return current;
      }
    }
    if (slot == Slot.CARD) {
      disconnectCard();
      // A card reconnect can finish with no channel when the card is absent, which returns null
      // below; its thrown errors still propagate to transmit. The SAM branch instead turns a
      // failed connect into null.
      connectCardIfNeeded();
    } else {
      disconnectSam();
      try {
        connectSamIfNeeded();
      } catch (SmartcardException ex) {
        return null;
      }
    }
    // Re-read under the lock, since the connect methods released it.
    synchronized (pcscLock) {
      return channelLocked(slot);
    }
  }

  /**
   * True when PC/SC reports no usable card (removed, reset, not present).
   */
  private static boolean isNoSmartcardError(CardException ex) {
    // CardNotPresentException always counts. Otherwise the lowercased message is searched for the
    // listed removal, reset and no-card texts, so a reset card is also reported as absent.
    if (ex instanceof CardNotPresentException) {
      return true;
    }
    String m = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
    return m.contains("no card")
        || m.contains("no smart card")
        || m.contains("removed")
        || m.contains("0x8010000c")
        || m.contains("scard_e_no_smartcard")
        || m.contains("0x80100069")
        || m.contains("scard_w_removed_card")
        || m.contains("0x80100068")
        || m.contains("scard_w_reset_card");
  }
}
