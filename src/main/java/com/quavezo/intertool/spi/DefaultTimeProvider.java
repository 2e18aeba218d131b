/*
 * The real clock: the system time in seconds.
 */
package com.quavezo.intertool.spi;

/** {@link TimeProvider} over the system clock. */
public final class DefaultTimeProvider implements TimeProvider {
    @Override
    public long epochSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
