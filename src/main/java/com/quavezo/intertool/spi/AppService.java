/*
 * What the desktop shell drives: the shared configuration and the two proxy loops, with the
 * callbacks the loops use to report card, reader and gateway events back to the window.
 */
package com.quavezo.intertool.spi;

import com.quavezo.intertool.spi.model.AppConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/** Configuration access and the v1/v2 proxy loops. */
public interface AppService {

    /** Events the proxy loops report; called on the loop's own threads. */
    interface LoopCallbacks {
        void onCardPresented(String csnHex);

        void onCardRemoved();

        void onDiagnostic(String message);

        void onReadersChanged(int readerCount);
    }

    AppConfig currentConfig();

    void updateConfig(AppConfig config);

    /** v1 long-poll loop; blocks until stopped or failed. */
    void runProxyLoop(AtomicBoolean stopFlag, LoopCallbacks callbacks) throws Exception;

    /** v2 event-stream loop for a session opened by the v2 handshake; blocks until stopped. */
    void runProxyLoopV2(AtomicBoolean stopFlag, LoopCallbacks callbacks, String sessionId, String agentVersion)
            throws Exception;
}
