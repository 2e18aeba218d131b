/*
 * Carries one response APDU, status word included, and the time the transport measured for the
 * exchange.
 */
package com.quavezo.intertool.spi;

/** A response APDU and its exchange time in microseconds. */
public record TransmitResult(byte[] response, long durationMicros) {
    /** A copy of the response, so the caller may keep or change it freely. */
    public byte[] responseCopy() {
        return response.clone();
    }
}
