/*
 * Part of a stand-in for PC/SC readers, a Calypso card and a SAM, for running the agent without
 * hardware; not part of the product. Finds the readers folder, reads reader files and turns their
 * text into a CardModel or SamModel.
 *
 * The readers folder is named by the system property standin.pcsc.readers, read at every use.
 * Each regular file in it (names starting with '.' are skipped) is one reader, named after the
 * file. A file with no content line is an empty reader; deleting the file unplugs the reader.
 *
 * Reader file format: one "keyword values" per line; '#' starts a comment; keywords are not case
 * sensitive; hex values may hold spaces; sizes and counts are decimal.
 *
 *   card | sam               what the reader holds (first content line)
 *   atr <hex>                the ATR
 *   protocol T=0|T=1         optional, default T=1
 * For a card:
 *   iso14443 A|B             optional, default B; type A answers FF CA 01 00 00 with the ATR's
 *                            historical bytes, type B with 6A81
 *   app <AID hex>            starts an application; the lines below belong to it
 *   serial <8 bytes hex>     application serial number (default zeros)
 *   startup <7 bytes hex>    startup info; its 3rd byte is the Calypso revision (below 20: rev 2)
 *   ef <SFI hex> <type> <record size> <records> [<file ID hex>]
 *                            type: linear, cyclic, counters or simulated (a simulated counter
 *                            EF is left out of SELECT first/next, as the agent probes for it)
 *   ef <SFI hex> binary <size> [<file ID hex>]
 *   rec <hex>                next record (1, 2, ...) of the last ef, zero-padded to the size
 *   data <hex>               appended to the content of the last binary ef, zero-padded
 * For a SAM (its serial number is ATR bytes 12-15):
 *   locked yes|no            whether it starts locked at each power-up (default no)
 *   unlock <hex>             the code INS 20 expects (default: any code)
 *
 * A chip is kept per file path and text for the whole run, so writes to a card survive
 * reconnects, and a changed text is a different card.
 */
package standin.pcsc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reader folder access and the reader-file parser. */
final class ReaderFile {
  private static final Map<String, Chip> CHIPS = new HashMap<>();

  private ReaderFile() {}

  /** Reader files of the folder named by standin.pcsc.readers, sorted by name; none if unset. */
  static List<File> list() {
    String dir = System.getProperty("standin.pcsc.readers");
    File[] files = dir == null || dir.isBlank() ? null : new File(dir).listFiles();
    List<File> out = new ArrayList<>();
    if (files != null) {
      for (File f : files) {
        if (f.isFile() && !f.getName().startsWith(".")) {
          out.add(f);
        }
      }
    }
    out.sort((a, b) -> a.getName().compareTo(b.getName()));
    return out;
  }

  /** The file's text, or null when the file is gone. */
  static String read(File f) {
    try {
      return Files.readString(f.toPath());
    } catch (IOException e) {
      return null;
    }
  }

  /** True when the text holds no content line: an empty reader. */
  static boolean isEmpty(String text) {
    return lines(text).isEmpty();
  }

  /** The chip the text describes, the same object for the same file and text during the run. */
  static synchronized Chip chip(File f, String text) {
    String key = f.getAbsolutePath() + '\0' + text;
    Chip c = CHIPS.get(key);
    if (c == null) {
      c = parse(text);
      CHIPS.put(key, c);
    }
    return c;
  }

  private static List<String[]> lines(String text) {
    List<String[]> out = new ArrayList<>();
    for (String line : text.split("\n")) {
      int hash = line.indexOf('#');
      String s = (hash >= 0 ? line.substring(0, hash) : line).trim();
      if (!s.isEmpty()) {
        out.add(s.split("\\s+"));
      }
    }
    return out;
  }

  /** Parses a reader file's text; throws IllegalArgumentException on a bad line. */
  static Chip parse(String text) {
    String kind = null;
    String protocol = "T=1";
    byte[] atr = null;
    boolean typeA = false;
    boolean locked = false;
    byte[] unlock = null;
    List<CardModel.App> apps = new ArrayList<>();
    CardModel.App app = null;
    CardModel.Ef ef = null;
    for (String[] w : lines(text)) {
      String key = w[0].toLowerCase(Locale.ROOT);
      String rest = String.join("", Arrays.copyOfRange(w, 1, w.length));
      try {
        if (app == null && Arrays.asList("serial", "startup", "ef", "rec", "data").contains(key)) {
          throw new IllegalArgumentException("no 'app' line before it");
        }
        if (ef == null && (key.equals("rec") || key.equals("data"))) {
          throw new IllegalArgumentException("no 'ef' line before it");
        }
        switch (key) {
          case "card", "sam" -> kind = key;
          case "atr" -> atr = hex(rest);
          case "protocol" -> protocol = w[1].toUpperCase(Locale.ROOT);
          case "iso14443" -> typeA = w[1].equalsIgnoreCase("A");
          case "locked" -> locked = w[1].equalsIgnoreCase("yes");
          case "unlock" -> unlock = hex(rest);
          case "app" -> {
            app = new CardModel.App(hex(rest));
            apps.add(app);
            ef = null;
          }
          case "serial" -> app.serial = sized(hex(rest), 8);
          case "startup" -> app.startup = sized(hex(rest), 7);
          case "ef" -> {
            int type = efType(w[2]);
            int recSize = Integer.parseInt(w[3]);
            int records = type == CardModel.BINARY ? 1 : Integer.parseInt(w[4]);
            int fidAt = type == CardModel.BINARY ? 4 : 5;
            int fid = w.length > fidAt ? Integer.parseInt(w[fidAt], 16) : -1;
            ef = new CardModel.Ef(Integer.parseInt(w[1], 16), type, recSize, records, fid);
            app.efs.add(ef);
          }
          case "rec" -> ef.addRecord(hex(rest));
          case "data" -> ef.addData(hex(rest));
          default -> throw new IllegalArgumentException("unknown keyword");
        }
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(
            "bad line '" + String.join(" ", w) + "': " + e.getMessage(), e);
      }
    }
    if (atr == null || kind == null) {
      throw new IllegalArgumentException("'card' or 'sam' and 'atr' are required");
    }
    if (!protocol.equals("T=0") && !protocol.equals("T=1")) {
      throw new IllegalArgumentException("protocol must be T=0 or T=1");
    }
    return kind.equals("sam")
        ? new SamModel(atr, protocol, locked, unlock)
        : new CardModel(atr, protocol, typeA, apps);
  }

  private static int efType(String name) {
    switch (name.toLowerCase(Locale.ROOT)) {
      case "binary": return CardModel.BINARY;
      case "linear": return CardModel.LINEAR;
      case "cyclic": return CardModel.CYCLIC;
      case "counters": return CardModel.COUNTERS;
      case "simulated": return CardModel.SIMULATED;
      default: throw new IllegalArgumentException("unknown EF type " + name);
    }
  }

  private static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  private static byte[] sized(byte[] b, int n) {
    if (b.length != n) {
      throw new IllegalArgumentException(n + " bytes expected");
    }
    return b;
  }
}
