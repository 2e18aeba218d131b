/*
 * Performs the v2 handshake as a single hello call on V2GatewayApi, writes the returned cid and
 * aid restriction into the shared config, and returns the session id.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * v2 session handshake: a single {@code hello} call returns the resolved {@code cid},
 * the {@code aid_restrict} value and a {@code sessionId}, in place of
 * {@link ServerHandshake#initCid} + {@link ServerHandshake#initComm}.
 */
public final class ServerHandshakeV2
{
    private ServerHandshakeV2()
    {
    }

    /**
     * Issue {@code hello} and apply the {@code cid} and {@code aid_restrict} to
     * {@code configRef}. Returns the {@code sessionId} from the response.
     */
    public static String initSession(
            V2GatewayApi api,
            AtomicReference<AppConfig> configRef,
            String samSerialHex,
            String packageVersion,
            Consumer<String> log) throws IOException
    {
        // hello receives the config as it is now; an IOException from it propagates and leaves
        // configRef unchanged.
        V2GatewayApi.HelloResult hello = api.hello(configRef.get(), samSerialHex, packageVersion, log);

        AppConfig c = configRef.get();
        // The cid is always replaced, with no range check; a null or empty aidRestrict from hello
        // keeps the current value.
        configRef.set(c.withCid(hello.cid())
                .withAidRestrict(hello.aidRestrict() == null || hello.aidRestrict().isEmpty()
                        ? c.aidRestrict()
                        : hello.aidRestrict()));

        // Logging is optional; a null consumer skips it.
        if (log != null)
        {
            log.accept("v2 handshake OK — cid=" + hello.cid() + " sessionId=" + hello.sessionId());
        }
        return hello.sessionId();
    }
}
