/*
 * Drives agent start-up with the harness's SAM reader file deleted, so the agent opens a modal
 * manual-PIN dialog owned by its main window. pinPrompt polls all windows until such a dialog
 * shows and checks its label text. answer sets the dialog's first text field on the Swing event
 * thread, then queues a button click and waits for the dialog to hide. One test checks the files
 * written into an empty folder and that a blank PIN brings the prompt back while Cancel ends
 * start-up. The other checks that a typed PIN becomes the SAM number and that config.txt lands in
 * an app subfolder holding server.txt.
 */
package com.quavezo.intertool.desktop;

import static com.quavezo.intertool.desktop.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up without a SAM: the manual PIN prompt, the config folder and the seeded files. */
class DesktopStartupTest {
    /**
     * A fresh temporary folder for each test, used both as the harness folder and as the folder
     * the agent starts from.
     */
    @TempDir Path dir;

    static JDialog pinPrompt(Window owner) throws Exception {
        // A one-element array lets the lambda passed to await hand back the dialog it found,
        // because a lambda can only capture effectively final locals.
        JDialog[] found = new JDialog[1];
        await("manual PIN prompt", () -> {
            // Only a showing JDialog whose owner is exactly the given window counts, so hidden
            // dialogs and dialogs owned by other windows are skipped.
            found[0] = (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog d && d.isShowing() && d.getOwner() == owner).findFirst().orElse(null);
            return found[0] != null;
        });
        // The label text check makes sure the owned dialog found is the PIN prompt and not some
        // other dialog of the same window.
        assertTrue(String.join(" ", labels(found[0])).contains("Enter Manual PIN"));
        return found[0];
    }

    static void answer(JDialog prompt, String pin, String button) throws Exception {
        // Swing components are changed on the event thread; the lambda returns null because onEdt
        // takes a callable that yields a value.
        onEdt(() -> {
            find(prompt, JTextField.class).get(0).setText(pin);
            return null;
        });
        // The click is only queued, so the wait below polls until the dialog is no longer showing.
        clickLater(prompt, button);
        await("prompt closed", () -> !prompt.isShowing());
    }

    @Test
    void emptyFolderIsSeededAndCancellingThePinPromptStopsStartUp() throws Exception {
        AgentHarness h = new AgentHarness(dir);
        // Without the SAM reader's file the agent finds no SAM reader, which is what brings up the
        // manual PIN prompt.
        Files.delete(h.readers.resolve(SAM));
        JFrame frame = h.start(dir);
        JDialog prompt = pinPrompt(frame);
        // With no server.txt in the folder, the agent seeds a default server.txt, the AID
        // registry, and a config.txt that names the card reader and None for the SAM.
        assertEquals("version,1,\nserver,https://server.example,\nroot_dir,service-preprod,\n",
                Files.readString(dir.resolve("server.txt")));
        assertTrue(Files.readString(dir.resolve("po_scan_AID_Registry.cfg")).contains(AID1));
        assertEquals("version,1,\nreader," + CARD + ",None,\n", Files.readString(dir.resolve("config.txt")));
        assertTrue(labels(frame).contains("SAM Reader: not configured"));
        // A PIN of only spaces counts as empty: the agent logs it and shows the prompt again, so
        // the next answer looks the dialog up afresh.
        answer(prompt, "  ", "OK");
        awaitLog(frame, "Manual PIN is empty; please enter a value or Cancel.");
        answer(pinPrompt(frame), "", "Cancel");
        awaitLog(frame, "Startup cancelled: manual PIN prompt dismissed.");
        awaitLog(frame, "Proxy thread stopped");
        // Index 8 is the link-state label, after the version label and the seven reader, identity
        // and server labels.
        assertEquals("Not connected to server", labels(frame).get(8));
        quit(frame);
        h.gateway.stop();
    }

    @Test
    void manualPinStandsInForTheSamSerialAndAppFolderHoldsTheConfig() throws Exception {
        AgentHarness h = new AgentHarness(dir);
        Files.delete(h.readers.resolve(SAM));
        Path app = Files.createDirectories(dir.resolve("app"));
        // server.txt exists only in the app subfolder; the assertions below expect config.txt to
        // be written beside it and not in the start folder.
        Files.writeString(app.resolve("server.txt"), h.serverTxt());
        JFrame frame = h.start(dir);
        // Spaces around the PIN are trimmed, so the SAM number label reads PIN42.
        answer(pinPrompt(frame), " PIN42 ", "OK");
        await("handshake", () -> h.gateway.agentCid() == 5);
        await("labels", () -> labels(frame).containsAll(java.util.List.of("User CID: 5", "SAM Number: PIN42",
                "Connected, card on reader, SAM locked/absent")));
        assertTrue(Files.exists(app.resolve("config.txt")));
        assertFalse(Files.exists(dir.resolve("config.txt")));
        quit(frame);
        h.gateway.stop();
    }
}
