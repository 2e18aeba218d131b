/*
 * Implements AppService over a shared config reference and AgentRuntimeContext, with config reads
 * and writes going straight to the AtomicReference. Each proxy entry point loads the AID registry
 * into the context first, then builds a ReaderCommandProcessor and a loop with real time and sleep
 * providers and blocks in its run. runProxyLoop drives AgentProxyLoop, and runProxyLoopV2 drives
 * AgentProxyLoopV2 over a V2GatewayApi.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.ConfigRepository;
import com.quavezo.intertool.spi.DefaultSleeper;
import com.quavezo.intertool.spi.DefaultTimeProvider;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.model.AppConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class DefaultIntertoolAppService implements AppService {
    private final AtomicReference<AppConfig> config;
    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final ConfigRepository configRepository;
    private final AgentOptions options;
    private final Consumer<LoopCallbacks> readerRefresh;

    public DefaultIntertoolAppService(
            AtomicReference<AppConfig> config,
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            GatewayClient gateway,
            ConfigRepository configRepository,
            AgentOptions options,
            Consumer<LoopCallbacks> readerRefresh) {
        this.config = config;
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.configRepository = configRepository;
        this.options = options;
        this.readerRefresh = readerRefresh;
    }

    @Override
    public AppConfig currentConfig() {
        return config.get();
    }

    @Override
    public void updateConfig(AppConfig c) {
        config.set(c);
    }

    @Override
    public void runProxyLoop(AtomicBoolean stopFlag, LoopCallbacks callbacks) throws Exception {
        List<String> loaded = configRepository.loadAidRegistry();
        ctx.aidRegistryLines = loaded;
        ctx.trace("runProxyLoop: ctx.aidRegistryLines assigned, size=" + loaded.size());
        int effective = 0;
        // Only counts and traces, while the context keeps the raw list. Blank and # lines are
        // skipped, the first 8 others are traced with their raw index, and a 120 character line
        // shows its first 96 characters plus "...". For ["# x", "", "A0"] the count is 1, traced
        // as line[2].
        for (int i = 0; i < loaded.size(); i++) {
            String raw = loaded.get(i);
            String t = raw == null ? "" : raw.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            if (++effective <= 8) {
                String show = t.length() > 96 ? t.substring(0, 96) + "..." : t;
                ctx.trace("  aidRegistry line[" + i + "]: " + show);
            }
        }
        ctx.trace("runProxyLoop: aid registry effective lines (non-empty, not #) = " + effective);
        ReaderCommandProcessor proc = new ReaderCommandProcessor(ctx, calypso, gateway, options);
        AgentProxyLoop loop = new AgentProxyLoop(
            ctx, calypso, gateway, proc, new DefaultTimeProvider(), new DefaultSleeper(), readerRefresh);
        loop.run(stopFlag, callbacks);
    }

    @Override
    public void runProxyLoopV2(AtomicBoolean stopFlag, LoopCallbacks callbacks, String sessionId, String agentVersion) throws Exception {
        runProxyLoopV2(stopFlag, callbacks, sessionId, agentVersion, new V2GatewayApi());
    }

    public void runProxyLoopV2(
            AtomicBoolean stopFlag,
            LoopCallbacks callbacks,
            String sessionId,
            String agentVersion,
            V2GatewayApi v2Api) throws Exception {
        List<String> loaded = configRepository.loadAidRegistry();
        ctx.aidRegistryLines = loaded;
        // Unlike runProxyLoop, no per-line trace of the registry is written here.
        ctx.trace("runProxyLoopV2: ctx.aidRegistryLines assigned, size=" + loaded.size());
        ReaderCommandProcessor proc = new ReaderCommandProcessor(ctx, calypso, gateway, options);
        AgentProxyLoopV2 loop = new AgentProxyLoopV2(
                ctx,
                calypso,
                gateway,
                proc,
                new DefaultTimeProvider(),
                new DefaultSleeper(),
                readerRefresh,
                v2Api == null ? new V2GatewayApi() : v2Api,
                sessionId,
                agentVersion);
        loop.run(stopFlag, callbacks);
    }
}
