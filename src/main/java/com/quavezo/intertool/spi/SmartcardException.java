/*
 * The one checked exception of the smartcard layer: the transport and the Calypso operations throw
 * it when an exchange cannot be made, keeping the PC/SC cause when there is one.
 */
package com.quavezo.intertool.spi;

/** A card or SAM exchange that could not be made. */
public class SmartcardException extends Exception {
    public SmartcardException(String message) {
        super(message);
    }

    public SmartcardException(String message, Throwable cause) {
        super(message, cause);
    }
}
