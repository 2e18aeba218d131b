/*
 * The real pause: Thread.sleep.
 */
package com.quavezo.intertool.spi;

/** {@link Sleeper} over {@link Thread#sleep(long)}. */
public final class DefaultSleeper implements Sleeper {
    @Override
    public void sleepMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
