/*
 * Where the agent keeps its user files (server.txt, config.txt, the AID registry) and where it
 * finds the bundled defaults that seed them.
 */
package com.quavezo.intertool.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

/** User data folder plus bundled default resources. */
public interface ResourceStore {
    Path userDataDirectory();

    /** The bundled resource of that name, if the application carries one. */
    Optional<InputStream> openBundled(String relativeName);

    Path resolveUserFile(String name);

    /** Copies the bundled file into the user folder when the user file does not exist yet. */
    void ensureUserFileFromBundledIfMissing(String name) throws IOException;
}
