/*
 * Clock used for the ts field of gateway messages and the heartbeat timer.
 */
package com.quavezo.intertool.spi;

/** Current time in whole seconds since the epoch. */
public interface TimeProvider {
    long epochSeconds();
}
