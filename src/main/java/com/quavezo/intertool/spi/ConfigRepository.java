/*
 * Source of the configuration the proxy loops load when they start.
 */
package com.quavezo.intertool.spi;

import java.io.IOException;
import java.util.List;

/** Loads the AID registry lines. */
public interface ConfigRepository {
    /** Raw registry lines, comments and blanks included. */
    List<String> loadAidRegistry() throws IOException;
}
