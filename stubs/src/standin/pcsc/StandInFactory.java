/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. The terminal factory behind type "StandIn": each call gives
 * a fresh view of the readers folder named by the system property standin.pcsc.readers.
 */
package standin.pcsc;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/** TerminalFactorySpi of the stand-in readers. */
public final class StandInFactory extends TerminalFactorySpi {
  /** TerminalFactory.getInstance builds the Spi with its parameter, which is not used. */
  public StandInFactory(Object parameter) {}

  @Override
  protected CardTerminals engineTerminals() {
    return new StandInTerminals();
  }
}
