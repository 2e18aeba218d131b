/*
 * Each test builds reader files in its temporary folder, makes a PcscSmartcardTransport and
 * refreshes its reader list, then sets reader indices directly or through
 * ReaderConfigSupport.apply. The upload test wires a ReaderCommandProcessor from a runtime
 * context, CalypsoOperations and a JavaHttpGatewayClient. That client reads its AppConfig through
 * an AtomicReference, so the config can be swapped between calls. The local server behind it
 * answers every request with status 500.
 */
package com.quavezo.intertool.desktop;

import static com.quavezo.intertool.desktop.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.desktop.config.ReaderConfigSupport;
import com.quavezo.intertool.desktop.pcsc.PcscSmartcardTransport;
import com.quavezo.intertool.http.JavaHttpGatewayClient;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.runtime.ReaderCommandProcessor;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.model.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.txt matching and rewriting, a card connect error, and a dump whose upload fails, over the PC/SC stand-in. */
class ReaderSetupTest {
    @TempDir Path dir;

    @Test
    void configTxtNamesAreMatchedOrRewrittenWithFallbackIndices() throws Exception {
        // The sample readers list CARD at index 0 and SAM at index 1, as the fallback assertions
        // below show.
        sampleReaders(dir);
        PcscSmartcardTransport t = new PcscSmartcardTransport();
        t.refreshReaders();
        Path cfg = dir.resolve("config.txt");
        // The reader names are written in swapped order. Matching by name gives card index 1 and
        // SAM index 0, and the file, including its comment line, is left untouched.
        String mine = "# swapped on purpose\nversion,1,\nreader," + SAM + "," + CARD + ",\n";
        Files.writeString(cfg, mine);
        ReaderConfigSupport.apply(cfg, t, null);
        assertEquals(1, t.getCardReaderIndex());
        assertEquals(0, t.getSamReaderIndex());
        assertEquals(mine, Files.readString(cfg));

        // One line names an unknown SAM reader and the other has no SAM field. Both fall back to
        // indices 0 and 1 and rewrite the file as just the version line and the actual reader
        // names.
        for (String bad : new String[] {"reader," + CARD + ",Gone,\n", "reader," + CARD + ",\n"}) {
            Files.writeString(cfg, bad);
            // The indices are set to 5 first, so the asserted 0 and 1 can only come from apply.
            t.setReaderIndices(5, 5);
            ReaderConfigSupport.apply(cfg, t, null);
            assertEquals(0, t.getCardReaderIndex());
            assertEquals(1, t.getSamReaderIndex());
            assertEquals("version,1,\nreader," + CARD + "," + SAM + ",\n", Files.readString(cfg));
        }
    }

    @Test
    void cardRefusingTheProtocolIsAConnectErrorNotAnAbsentCard() throws Exception {
        Path readers = sampleReaders(dir);
        // The extra line makes the card refuse the protocol the transport asks for.
        Files.writeString(readers.resolve(CARD), Files.readString(readers.resolve(CARD)) + "protocol T=0\n");
        PcscSmartcardTransport t = new PcscSmartcardTransport();
        t.refreshReaders();
        t.setReaderIndices(0, 1);
        // The failure must surface as a SmartcardException with no connection kept, rather than
        // being reported as an absent card.
        assertThrows(SmartcardException.class, t::connectCardIfNeeded);
        assertFalse(t.isCardConnected());
    }

    @Test
    void failedDumpUploadAnswersFf01ByGetAndByPost() throws Exception {
        sampleReaders(dir);
        PcscSmartcardTransport t = new PcscSmartcardTransport();
        t.refreshReaders();
        t.setReaderIndices(0, 1);
        t.connectCardIfNeeded();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 500 with no body.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            AtomicReference<AppConfig> cfg = new AtomicReference<>(
                    new AppConfig(url, "gw", 100_000, false, false, "", false, "", "", 7, ""));
            // 34 is the packed agent version given to the context.
            AgentRuntimeContext ctx = new AgentRuntimeContext(cfg, t, 34);
            AgentOptions opts = new AgentOptions(false, false, false);
            ReaderCommandProcessor proc = new ReaderCommandProcessor(ctx, new CalypsoOperations(t, opts),
                    new JavaHttpGatewayClient(cfg::get), opts);
            // One reply object serves both calls. Its message field must be 4 after the second
            // call.
            GatewayMessage reply = new GatewayMessage();
            proc.process("255:02" + AID2, reply, new AtomicBoolean());
            assertTrue(reply.res.toString().startsWith("FF01,"), reply.res.toString());
            cfg.set(new AppConfig(url, "gw", 10, true, false, "", false, "", "", 7, ""));
            proc.process("255:02" + AID2, reply, new AtomicBoolean());
            assertTrue(reply.res.toString().startsWith("FF01,"), reply.res.toString());
            assertEquals(4, reply.msg);
        } finally {
            server.stop(0);
        }
    }
}
