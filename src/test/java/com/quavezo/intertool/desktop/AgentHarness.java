package com.quavezo.intertool.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import standin.gateway.GatewayStandIn;
import standin.pcsc.StandInProvider;

/**
 * Starts DesktopMain as a user does, in its own folder, against the PC/SC and gateway stand-ins,
 * and reads its window. Exits from the event thread are recorded instead of ending the test JVM.
 */
final class AgentHarness {
    static final String CARD = "Card Reader 0";
    static final String SAM = "SAM Reader 1";
    static final String AID1 = "315449432E49434131";
    static final String AID2 = "315449432E49434132";
    /** Exit statuses asked for by the agent. */
    static final List<Integer> EXITS = new CopyOnWriteArrayList<>();

    static {
        Security.addProvider(new StandInProvider());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (SwingUtilities.isEventDispatchThread()) {
                    EXITS.add(status);
                    throw new SecurityException("exit " + status + " recorded by the test");
                }
            }
        });
    }

    final Path dir;
    final Path readers;
    final GatewayStandIn gateway;

    /** A folder with the sample readers and a gateway stand-in knowing SAM 12345678 (cid 7) and PIN42 (cid 5). */
    AgentHarness(Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the agent window needs a display (xvfb-run)");
        this.dir = dir;
        this.readers = sampleReaders(dir);
        gateway = new GatewayStandIn(0, Map.of("12345678", "7", "PIN42", "5"), "3.0", dir.resolve("dumps"), 3).start();
    }

    /** Copies the sample card and SAM readers into dir/readers and points the PC/SC stand-in there. */
    static Path sampleReaders(Path dir) throws Exception {
        Path readers = Files.createDirectories(dir.resolve("readers"));
        for (String r : List.of(CARD, SAM)) {
            Files.copy(Path.of("stubs/sample/readers", r), readers.resolve(r));
        }
        System.setProperty("standin.pcsc.readers", readers.toString());
        return readers;
    }

    /** server.txt lines pointing at the stand-in, then the extra ones. */
    String serverTxt(String... extra) {
        return "version,1,\nserver,http://127.0.0.1:" + gateway.port() + ",\nroot_dir,gw,\nverbose\n"
                + String.join("\n", extra) + "\n";
    }

    /** Runs DesktopMain.main with the working folder set to {@code workDir}; returns its window. */
    JFrame start(Path workDir) throws Exception {
        System.setProperty("standin.pcsc.readers", readers.toString());
        System.setProperty("user.dir", workDir.toString());
        List<Window> before = List.of(Window.getWindows());
        DesktopMain.main(new String[0]);
        AtomicReference<JFrame> frame = new AtomicReference<>();
        await("agent window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame f && f.isShowing() && !before.contains(w)) {
                    frame.set(f);
                }
            }
            return frame.get() != null;
        });
        return frame.get();
    }

    /** Sends a gateway command (msg 2 unless given) and returns the agent's answer. */
    String send(String arg) throws Exception {
        String a = gateway.command(-1, 2, arg, 30);
        assertNotNull(a, "no answer to " + arg);
        return a;
    }

    String sendOk(String arg) throws Exception {
        return send(arg).replaceFirst("^msg=4 res=", "").replaceFirst(",\\d+$", "");
    }

    void writeReader(String name, String text) throws Exception {
        Files.writeString(readers.resolve(name), text);
    }

    String sample(String name) throws Exception {
        return Files.readString(Path.of("stubs/sample/readers", name));
    }

    /** Waits up to 30 s for the condition; an exception from it counts as not yet. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        Exception last = null;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + (last == null ? "" : ": " + last));
            Thread.sleep(50);
        }
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception ex) {
                e.set(ex);
            }
        });
        if (e.get() != null) {
            throw e.get();
        }
        return r.get();
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container k) {
                out.addAll(find(k, type));
            }
        }
        return out;
    }

    /** Texts of the window's labels, in order. */
    static List<String> labels(Container root) throws Exception {
        return onEdt(() -> find(root, JLabel.class).stream().map(JLabel::getText).toList());
    }

    static String log(Container root) throws Exception {
        return onEdt(() -> find(root, JTextArea.class).get(0).getText());
    }

    static void awaitLog(Container root, String text) throws Exception {
        await("log line \"" + text + "\"", () -> log(root).contains(text));
    }

    static void click(Container root, String buttonText) throws Exception {
        onEdt(() -> {
            find(root, AbstractButton.class).stream().filter(b -> b.getText().equals(buttonText)).findFirst()
                    .orElseThrow(() -> new AssertionError("no button " + buttonText)).doClick();
            return null;
        });
    }

    /** Clicks the button from a later event-thread task, for buttons whose action blocks or exits. */
    static void clickLater(Container root, String buttonText) {
        SwingUtilities.invokeLater(() -> find(root, AbstractButton.class).stream()
                .filter(b -> b.getText().equals(buttonText)).findFirst().orElseThrow().doClick());
    }

    /** Quit, as a user clicks it: the agent asks for exit 0. */
    static void quit(JFrame frame) throws Exception {
        EXITS.clear();
        clickLater(frame, "Quit");
        await("exit 0", () -> EXITS.contains(0));
    }
}
