/*
 * Holds the state the proxy loops and the app service share: the config reference, card snapshot,
 * transport, SAM state and AID registry lines. Volatile fields let the loop and watcher threads
 * see each other's writes.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CardSnapshot;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.model.AppConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Mutable runtime state shared by the proxy loops.
 */
public final class AgentRuntimeContext {
    public final AtomicReference<AppConfig> config;
    public final CardSnapshot card = new CardSnapshot();
    public final SmartcardTransport transport;

    /** SAM lock state. */
    public volatile boolean samLocked;
    /** Last SAM serial read, as hex. */
    public volatile String samSerialHex = "";
    public volatile List<String> aidRegistryLines = List.of();
    public final int agentVersionPacked;

    /** When non-null, low-level trace is sent here; {@link #trace} does nothing otherwise. */
    public volatile Consumer<String> traceSink;

    public AgentRuntimeContext(AtomicReference<AppConfig> config, SmartcardTransport transport, int agentVersionPacked) {
        this.config = config;
        this.transport = transport;
        this.agentVersionPacked = agentVersionPacked;
    }

    public void trace(String message) {
        // Reads the volatile sink once so a concurrent set to null between the check and the call
        // cannot cause a NullPointerException.
        Consumer<String> s = traceSink;
        if (s != null) {
            s.accept(message);
        }
    }
}
