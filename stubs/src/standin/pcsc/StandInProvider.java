/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. The security provider that makes the stand-in a
 * javax.smartcardio terminal factory of type "StandIn". Listed in stubs/pcsc.security, and chosen
 * as the default factory with -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn, it is what
 * TerminalFactory.getDefault() returns, with no change to the agent.
 */
package standin.pcsc;

import java.security.Provider;

/** Registers {@code TerminalFactory.StandIn}. */
public final class StandInProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public StandInProvider() {
    super("StandInPCSC", "1.0", "Stand-in PC/SC readers described by files (no hardware)");
    put("TerminalFactory.StandIn", StandInFactory.class.getName());
  }
}
