/*
 * Backs the resource store with one user data folder on disk, and uses the context class loader
 * for bundled defaults. User files are resolved inside that folder.
 * ensureUserFileFromBundledIfMissing seeds a missing file by copying the bundled resource of the
 * same name, or creates it empty when no such resource exists.
 */
package com.quavezo.intertool.desktop.fs;

import com.quavezo.intertool.spi.ResourceStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/** Desktop implementation of {@link ResourceStore}. */
public final class FileResourceStore implements ResourceStore {
  private final Path configDir;

  public FileResourceStore(Path configDir) {
    this.configDir = configDir;
  }

  @Override
  public Path userDataDirectory() {
    return configDir;
  }

  @Override
  public Optional<InputStream> openBundled(String relativeName) {
    InputStream cp = Thread.currentThread().getContextClassLoader().getResourceAsStream(relativeName);
    return Optional.ofNullable(cp);
  }

  @Override
  public Path resolveUserFile(String name) {
    return configDir.resolve(name);
  }

  @Override
  public void ensureUserFileFromBundledIfMissing(String name) throws IOException {
    Path target = resolveUserFile(name);
    // An existing file, even an empty one, is never overwritten.
    if (Files.exists(target)) {
      return;
    }
    Files.createDirectories(configDir);
    Optional<InputStream> in = openBundled(name);
    if (in.isPresent()) {
      try (InputStream stream = in.get()) {
        Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } else {
      Files.createFile(target);
    }
  }
}
