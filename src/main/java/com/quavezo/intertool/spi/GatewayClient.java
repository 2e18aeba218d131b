/*
 * HTTP access to the reader gateway: the GET used by the handshake, the long-poll loop and small
 * dump uploads, and the POST used for dumps too long for a URL. Headers come as "Name: value"
 * lines in UTF-8.
 */
package com.quavezo.intertool.spi;

import java.io.IOException;

/** HTTP calls the agent makes to the gateway. */
public interface GatewayClient {

    /** HTTP status and body of a dump upload. */
    record UploadResult(int httpStatus, byte[] body) {}

    /** GET; a non-2xx status or a transport failure is an IOException. */
    byte[] poll(String url, byte[] headers) throws IOException;

    /** POST of a card dump as form fields z and data; returns the status whatever it is. */
    UploadResult uploadDump(String url, boolean compress, byte[] json, byte[] headers) throws IOException;
}
