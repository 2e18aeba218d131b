/*
 * Pause used by the handshakes and proxy loops between attempts, kept behind an interface so the
 * loops can be driven without real waiting.
 */
package com.quavezo.intertool.spi;

/** Pauses the calling thread. */
public interface Sleeper {
    void sleepMillis(long millis) throws InterruptedException;
}
