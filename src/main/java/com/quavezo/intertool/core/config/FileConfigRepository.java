/*
 * Loads configuration from user files held by the ResourceStore, making sure each file exists
 * before reading it. Server settings go to ServerConfigParser, and the AID registry comes back as
 * raw lines. An optional trace sink echoes each registry step.
 */
package com.quavezo.intertool.core.config;

import com.quavezo.intertool.spi.ConfigRepository;
import com.quavezo.intertool.spi.ResourceStore;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

public final class FileConfigRepository implements ConfigRepository {
    private final ResourceStore store;
    /**
     * Volatile so a sink set from another thread is seen by later loads.
     */
    private volatile Consumer<String> traceSink;

    public FileConfigRepository(ResourceStore store) {
        this.store = store;
    }

    /** Optional: mirror loadAidRegistry steps. */
    public void setTraceSink(Consumer<String> sink) {
        this.traceSink = sink;
    }

    private void trace(String s) {
        // Reads the field once so a concurrent setTraceSink(null) cannot clear it between the
        // check and the call.
        Consumer<String> t = traceSink;
        if (t != null) {
            t.accept(s);
        }
    }

    public AppConfig loadServerConfig() throws IOException {
        // The bundled copy is written first, so the parser normally finds the file.
        store.ensureUserFileFromBundledIfMissing("server.txt");
        return ServerConfigParser.parse(store.resolveUserFile("server.txt"));
    }

    @Override
    public List<String> loadAidRegistry() throws IOException {
        trace("loadAidRegistry: ensureUserFile po_scan_AID_Registry.cfg");
        store.ensureUserFileFromBundledIfMissing("po_scan_AID_Registry.cfg");
        Path path = store.resolveUserFile("po_scan_AID_Registry.cfg");
        trace("loadAidRegistry: path=" + path.toAbsolutePath());
        // The file can still be absent after the ensure step; callers then get an immutable empty
        // list.
        if (!Files.exists(path)) {
            trace("loadAidRegistry: file missing, returning empty list");
            return List.of();
        }
        // Lines come back unfiltered, comments and blanks included; ApplicationCatalogService
        // skips them.
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        trace("loadAidRegistry: read " + lines.size() + " raw lines from disk");
        return lines;
    }
}
