/*
 * Switches read from server.txt keywords and handed to the Calypso operations, the catalog and
 * the dump engine.
 */
package com.quavezo.intertool.spi;

/** Agent switches: verbose traces, debug mode and APDU tracing. */
public record AgentOptions(boolean verbose, boolean debug, boolean traceApdu) {
}
