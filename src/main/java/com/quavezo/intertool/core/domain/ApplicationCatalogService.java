/*
 * Fills a card's application table by trying each AID in the registry lines. Each usable hex line
 * is sent as a SELECT through CalypsoOperations. Accepted responses are decoded by FciParser into
 * the next slot of card.apps, and card.appCount is advanced. The optional trace gets select
 * attempts and hits, and in verbose mode also skipped lines and misses.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;

import java.util.List;
import java.util.function.Consumer;

/** Walks AID registry entries and populates {@code CardSnapshot.apps}. */
public final class ApplicationCatalogService {
    private final CalypsoOperations calypso;
    private final AgentOptions options;

    public ApplicationCatalogService(CalypsoOperations calypso, AgentOptions options) {
        this.calypso = calypso;
        this.options = options;
    }

    public int listApps(CardSnapshot card, List<String> aidRegistryLines) throws SmartcardException {
        return listApps(card, aidRegistryLines, null);
    }

    /**
     * @param trace optional sink for per-AID detail; no-op if null.
     */
    public int listApps(CardSnapshot card, List<String> aidRegistryLines, Consumer<String> trace)
            throws SmartcardException {
        // The slots in card.apps are overwritten in place from index 0, so results from a previous
        // run are replaced.
        card.appCount = 0;
        for (String raw : aidRegistryLines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            byte[] aid = parseAidLine(line);
            // An empty array is the parse-failure signal from parseAidLine.
            if (aid.length == 0) {
                if (trace != null && options.verbose()) {
                    trace.accept("listApps: skip registry line (parse failed or odd hex): \"" + preview(line, 96) + "\"");
                }
                continue;
            }
            String aidHex = Hex.toHex(aid);
            if (trace != null) {
                trace.accept("listApps: SELECT try aid=" + aidHex + " registry=\"" + preview(line, 96) + "\"");
            }
            CalypsoOperations.Tx t = calypso.selectApplicationTx((byte) 0x00, aid);
            CalypsoOperations.Sw rsw = calypso.swOf(t.response());
            // Accept 90xx and 6283 (selected file invalidated)
            if ((rsw.sw1() & 0xFF) == 0x90 || ((rsw.sw1() & 0xFF) == 0x62 && (rsw.sw2() & 0xFF) == 0x83)) {
                // The limit of 10 is checked only after a successful select, so an eleventh hit
                // ends the scan without being stored.
                if (card.appCount >= CardSnapshot.APP_MAX_COUNT) break;
                FciParser.clappFromFci(card.apps[card.appCount], t.response(), t.response().length);
                if (trace != null) {
                    trace.accept("listApps: SELECT ok aid=" + aidHex + " appIndex=" + card.appCount);
                }
                card.appCount++;
            } else if (trace != null && options.verbose()) {
                trace.accept("listApps: SELECT miss aid=" + aidHex + " SW="
                        + String.format("%02X%02X", rsw.sw1() & 0xFF, rsw.sw2() & 0xFF));
            }
        }
        // Always returns 0; the number of applications found is in card.appCount.
        return 0;
    }

    private static String preview(String line, int maxLen) {
        // A 100-character line with maxLen 96 becomes its first 96 characters plus "...".
        if (line.length() <= maxLen) return line;
        return line.substring(0, maxLen) + "...";
    }

    private static byte[] parseAidLine(String line) {
        try {
            // Inner spaces are removed, so "A0 00 00 04" parses; an odd digit count or a parse
            // exception gives an empty array.
            String t = line.replaceAll("\\s+", "");
            if (t.length() % 2 != 0) return new byte[0];
            return Hex.parseStrict(t);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
