/*
 * Decides which PC/SC terminals the transport uses for the CARD and SAM slots by matching the
 * reader names stored in config.txt against the live reader list, and keeps that file in step.
 * apply logs the file path and the current terminals first. It then either creates a default file
 * when none exists, or reads the first 'reader,' line and looks up both names by exact match,
 * accepting them only if both are found. Whenever defaults are used, the slots become terminals 0
 * and 1 (or -1 when there are too few readers). save then rewrites the file from the transport's
 * indices as a 'version,1,' line followed by one 'reader,CARD,SAM,' line. All messages go through
 * logLine, so a null log drops output.
 */
package com.quavezo.intertool.desktop.config;

import com.quavezo.intertool.desktop.pcsc.PcscSmartcardTransport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Reads/writes {@code config.txt} and applies the reader names from it to a {@link
 * com.quavezo.intertool.desktop.pcsc.PcscSmartcardTransport}.
 */
public final class ReaderConfigSupport {
  private ReaderConfigSupport() {}

  /**
   * The transport's terminal list should already be filled, since n and every name lookup come
   * from it. With zero terminals both slots end up -1 and the file is written with 'None' for
   * each.
   */
  public static void apply(Path configPath, PcscSmartcardTransport transport, Consumer<String> log) throws IOException {
    Path absConfig = configPath.toAbsolutePath();
    // Creating the parent folder up front lets the later save succeed on a first run.
    Files.createDirectories(absConfig.getParent());
    int n = transport.getTerminalCount();

    logLine(log, "Reader config: file " + absConfig);
    logLine(log, "PC/SC: " + n + " terminal(s) currently listed");
    logTerminals(transport, log);

    // A missing file takes the default branch and returns early, skipping the parse below.
    if (!Files.exists(configPath)) {
      logLine(log, "WARNING: config.txt not found â€” creating default (same as C agent)");
      // With n = 1 this gives CARD=0 and SAM=-1. With n = 3 it gives CARD=0 and SAM=1, leaving the
      // third reader unused.
      int cardIdx = n > 0 ? 0 : -1;
      int samIdx = n > 1 ? 1 : -1;
      transport.setReaderIndices(cardIdx, samIdx);
      if (n > 0) {
        logLine(log, "  Default CARD index=" + cardIdx + ": " + transport.terminalNameAt(0));
      } else {
        logLine(log, "  Default CARD index=-1 (no readers)");
      }
      if (n > 1) {
        logLine(log, "  Default SAM  index=" + samIdx + ": " + transport.terminalNameAt(1));
      } else {
        logLine(log, "  Default SAM  index=-1 (need 2+ readers for slot 1)");
      }
      logLine(log, "  You can edit config.txt to set exact reader names.");
      save(configPath, transport, log);
      logResolved(transport, log, "After default create");
      return;
    }

    String cfgCard = "";
    String cfgSam = "";
    boolean sawReaderTag = false;
    boolean parseOk = false;
    // Leading whitespace is stripped before the prefix and '#' checks. Only the first line
    // starting with 'reader,' is considered: the loop breaks after it whether or not it parsed, so
    // a later line is never reached.
    for (String raw : Files.readAllLines(configPath, StandardCharsets.UTF_8)) {
      String line = raw.stripLeading();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (!line.startsWith("reader,")) {
        continue;
      }
      sawReaderTag = true;
      String[] pair = parseReaderLine(line);
      if (pair != null) {
        cfgCard = pair[0];
        cfgSam = pair[1];
        parseOk = true;
      }
      break;
    }

    if (!sawReaderTag) {
      logLine(log, "config.txt: no line starting with 'reader,' â€” treating as mismatch, using defaults");
    } else if (!parseOk) {
      logLine(log, "config.txt: 'reader,...' line present but could not parse two names â€” using defaults");
    } else {
      logLine(log, "config.txt: CARD name from file: \"" + cfgCard + "\"");
      logLine(log, "config.txt: SAM  name from file: \"" + cfgSam + "\"");
    }

    // When there was no tag or the parse failed, both names are still empty, and nameIndex returns
    // -1 for them; that forces the fallback branch below.
    int cardFound = nameIndex(transport, cfgCard);
    int samFound = nameIndex(transport, cfgSam);
    logLine(log, "Name match: CARD â†’ index " + indexLabel(cardFound) + ", SAM â†’ index " + indexLabel(samFound));

    // Both names must match, so a partial match is discarded. For example, a file naming a present
    // card reader but an absent SAM reader is rewritten with indices 0 and 1.
    if (cardFound >= 0 && samFound >= 0) {
      // The file is left untouched here, so any comments or extra lines it holds are kept.
      transport.setReaderIndices(cardFound, samFound);
      logLine(log, "Reader indices set from config.txt (no rewrite).");
    } else {
      logLine(log, "WARNING: One or both names are missing from the PC/SC list (or line invalid) â€” rewriting config.txt with fallback indices");
      int cardIdx = n > 0 ? 0 : -1;
      int samIdx = n > 1 ? 1 : -1;
      transport.setReaderIndices(cardIdx, samIdx);
      if (n > 0) {
        logLine(log, "  Fallback CARD index=" + cardIdx + ": " + transport.terminalNameAt(0));
      }
      if (n > 1) {
        logLine(log, "  Fallback SAM  index=" + samIdx + ": " + transport.terminalNameAt(1));
      }
      save(configPath, transport, log);
    }
    logResolved(transport, log, "Summary");
  }

  private static void logLine(Consumer<String> log, String msg) {
    if (log != null) {
      log.accept(msg);
    }
  }

  private static void logTerminals(PcscSmartcardTransport transport, Consumer<String> log) {
    int n = transport.getTerminalCount();
    if (n == 0) {
      logLine(log, "  (no reader names to show)");
      return;
    }
    for (int i = 0; i < n; i++) {
      logLine(log, "  [" + i + "] " + transport.terminalNameAt(i));
    }
  }

  private static String indexLabel(int idx) {
    return idx < 0 ? "not found" : String.valueOf(idx);
  }

  /**
   * A terminal name is appended only for an index inside the current list, so an unset slot logs
   * as just 'index=-1'.
   */
  private static void logResolved(PcscSmartcardTransport transport, Consumer<String> log, String title) {
    int n = transport.getTerminalCount();
    int ci = transport.getCardReaderIndex();
    int si = transport.getSamReaderIndex();
    logLine(log, title + ": CARD index=" + ci
        + (ci >= 0 && ci < n ? " \"" + transport.terminalNameAt(ci) + "\"" : "")
        + ", SAM index=" + si
        + (si >= 0 && si < n ? " \"" + transport.terminalNameAt(si) + "\"" : ""));
  }

  /** Linear lookup of an exact reader name; -1 if absent or the name is empty. */
  private static int nameIndex(PcscSmartcardTransport transport, String name) {
    if (name == null || name.isEmpty()) {
      return -1;
    }
    int n = transport.getTerminalCount();
    for (int i = 0; i < n; i++) {
      if (name.equals(transport.terminalNameAt(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Parses {@code reader,NAME0,NAME1,}. Strips trailing field comma/CR/LF.
   */
  private static String[] parseReaderLine(String line) {
    // For 'reader,R0,R1,' the prefix is removed, the trailing comma is dropped and the first comma
    // splits the rest into 'R0' and 'R1'. Only the first comma splits, so a SAM part such as
    // 'R1,R2' keeps its inner comma. 'reader,R0,' leaves just 'R0', which has no comma, and yields
    // null.
    String rest = line.substring("reader,".length());
    rest = stripTrailingFieldComma(rest.trim());
    int comma = rest.indexOf(',');
    if (comma < 0) {
      return null;
    }
    String card = stripCrLf(rest.substring(0, comma).trim());
    String sam = stripCrLf(stripTrailingFieldComma(rest.substring(comma + 1).trim()));
    return new String[] {card, sam};
  }

  private static String stripTrailingFieldComma(String s) {
    if (s.endsWith(",")) {
      return s.substring(0, s.length() - 1);
    }
    return s;
  }

  private static String stripCrLf(String s) {
    return s.replace("\r", "").replace("\n", "").trim();
  }

  private static void save(Path configPath, PcscSmartcardTransport transport, Consumer<String> log) throws IOException {
    // Slots whose index is not in the current terminal list are written as "None".
    int n = transport.getTerminalCount();
    int ci = transport.getCardReaderIndex();
    int si = transport.getSamReaderIndex();
    String card = (ci >= 0 && ci < n) ? transport.terminalNameAt(ci) : "None";
    String sam = (si >= 0 && si < n) ? transport.terminalNameAt(si) : "None";
    // Files.writeString replaces the whole file, so any comments or other lines it held are lost.
    String body = "version,1,\nreader," + card + "," + sam + ",\n";
    Files.writeString(configPath, body, StandardCharsets.UTF_8);
    logLine(log, "Wrote config.txt: reader," + card + "," + sam + ",");
  }
}
