/*
 * Starts a single-instance Swing agent that links a PC/SC card reader and SAM reader to a gateway
 * server and shows the link state in a small window. main installs platform trust, then on the
 * Swing event thread it takes a lock file, builds the window, loads server.txt and config.txt,
 * enumerates readers and wires a runtime context, Calypso operations, an HTTP gateway client and
 * the app service around one shared AppConfig reference. A background "intertool-proxy" thread
 * reads the SAM serial (or prompts for a manual PIN), runs the v1 or v2 handshake and then the
 * matching proxy loop. That thread and the event thread share state only through atomic flags and
 * references, and post every UI change back with invokeLater. Quit or window close runs one
 * shutdown path that stops the loop, ends any v2 session and exits the JVM.
 */
package com.quavezo.intertool.desktop;

import com.quavezo.intertool.core.config.FileConfigRepository;
import com.quavezo.intertool.core.config.ServerConfigParser;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.desktop.config.ReaderConfigSupport;
import com.quavezo.intertool.desktop.fs.FileResourceStore;
import com.quavezo.intertool.desktop.pcsc.PcscSamBootstrap;
import com.quavezo.intertool.desktop.pcsc.PcscSmartcardTransport;
import com.quavezo.intertool.desktop.tls.PlatformTrust;
import com.quavezo.intertool.http.JavaHttpGatewayClient;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.runtime.DefaultIntertoolAppService;
import com.quavezo.intertool.runtime.ReaderCommandProcessor;
import com.quavezo.intertool.runtime.ServerHandshake;
import com.quavezo.intertool.runtime.ServerHandshakeV2;
import com.quavezo.intertool.runtime.V2GatewayApi;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.DefaultSleeper;
import com.quavezo.intertool.spi.DefaultTimeProvider;
import com.quavezo.intertool.spi.model.AppConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * JFC/Swing desktop entry (PC/SC card and SAM readers via {@link PcscSmartcardTransport}).
 * Gateway HTTP goes through {@link com.quavezo.intertool.http.JavaHttpGatewayClient}, SAM/card work through
 * {@link CalypsoOperations}.
 * <p>
 * v2 mode ({@code transport_v2} in {@code server.txt}): {@link ServerHandshakeV2#initSession} after the SAM probe,
 * the v1 {@code initCid}/{@code initComm} handshake is skipped and {@code runProxyLoopV2} is used.
 * <p>
 * The window shows version, card/SAM readers, CID, SAM number, server, root dir and AID restriction, plus a
 * status indicator (gray = not connected). The proxy starts automatically. Quit exits the JVM. A second agent
 * started from the same working folder is refused.
 */
public final class DesktopMain {
	/**
	 * Used as the title when neither the intertool.appName system property nor branding.properties
	 * gives a non-blank name.
	 */
	private static final String DEFAULT_APP_NAME = "Intertool Agent";
	/**
	 * Fixed width of the main window and of every styled dialog; the height is the full size with
	 * the log shown and the upper bound for the collapsed size.
	 */
	private static final int WINDOW_WIDTH = 400;
	private static final int WINDOW_HEIGHT = 600;
	/** Held for the JVM lifetime so another {@link #main} in the same install dir fails fast. */
	private static FileChannel instanceLockChannel;
	/**
	 * Both fields are assigned only in tryAcquireInstanceLock; the lock is non-null only after
	 * tryLock succeeded, and the static references keep channel and lock reachable.
	 */
	private static FileLock instanceLock;

	/**
	 * Trust setup runs on the launching thread before any UI exists; everything after it runs in
	 * one task on the event dispatch thread.
	 */
	public static void main(String[] args) {
		// The returned status is kept until the log area exists and is appended only when it is
		// non-empty.
		String trustStatus = PlatformTrust.install();
		SwingUtilities.invokeLater(() -> {
			final String appName = loadAppName();
			// The lock is checked before any frame is built, so a refused second copy shows only
			// the warning dialog and exits with status 0.
			if (!tryAcquireInstanceLock()) {
				showAlreadyRunningWarning(appName);
				System.exit(0);
				return;
			}
			final JFrame frame = new JFrame(appName);
			// The close button does nothing by itself; windowClosing below sends it through
			// shutdownAgent, exactly like Quit.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setResizable(false);
			applyAppIcon(frame);

			frame.setLayout(new BorderLayout());

			JPanel header = new JPanel(new BorderLayout());
			JPanel info = new JPanel();
			info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
			JLabel versionLabel = new JLabel();
			JLabel cardReaderLabel = new JLabel();
			JLabel samReaderLabel = new JLabel();
			JLabel cidLabel = new JLabel();
			JLabel samNumberLabel = new JLabel();
			JLabel serverLabel = new JLabel();
			JLabel rootDirLabel = new JLabel();
			JLabel aidRestrictLabel = new JLabel();
			applyPlainFont(versionLabel, cardReaderLabel, samReaderLabel, cidLabel, samNumberLabel, serverLabel,
				rootDirLabel, aidRestrictLabel);
			info.add(versionLabel);
			info.add(cardReaderLabel);
			info.add(samReaderLabel);
			info.add(cidLabel);
			info.add(samNumberLabel);
			info.add(serverLabel);
			info.add(rootDirLabel);
			info.add(aidRestrictLabel);

			JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
			// Repaints only when the colour actually changes, so the 300 ms indicator timer
			// setting the same colour every tick causes no repaint.
			final class IndicatorDot extends JPanel {
				private Color color = Color.GRAY;
				IndicatorDot() {
					setOpaque(false);
					setPreferredSize(new Dimension(22, 22));
				}
				void setColor(Color c) {
					if (!c.equals(color)) {
						color = c;
						repaint();
					}
				}
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(color);
					// A 20 px circle offset by 1 inside the 22 px preferred square keeps the
					// antialiased edge within the component bounds.
					g2.fillOval(1, 1, 20, 20);
					g2.dispose();
				}
			}
			IndicatorDot statusDot = new IndicatorDot();
			JLabel statusText = new JLabel("Not connected to server");
			applyPlainFont(statusText);
			statusPanel.add(statusDot);
			statusPanel.add(statusText);
			header.add(info, BorderLayout.CENTER);
			header.add(statusPanel, BorderLayout.SOUTH);
			frame.add(header, BorderLayout.NORTH);

			JTextArea log = new JTextArea();
			log.setEditable(false);
			log.setBorder(new EmptyBorder(8, 10, 8, 10));
			log.setBackground(FIELD_BG);
			log.setForeground(TEXT_FG);
			log.setFont(monospacedLogFont());
			JScrollPane logScroll = new JScrollPane(log);
			logScroll.setBorder(BorderFactory.createEmptyBorder());
			JPanel logHolder = new JPanel(new BorderLayout());
			logHolder.setOpaque(true);
			logHolder.setBackground(FIELD_BG);
			logHolder.add(logScroll, BorderLayout.CENTER);
			// The log starts hidden to match the unselected toggle; applyWindowLayout keeps the
			// two in step afterwards.
			logHolder.setVisible(false);
			frame.add(logHolder, BorderLayout.CENTER);

			JToggleButton toggleLog = new FlatToggleButton("Show log");
			toggleLog.setSelected(false);
			toggleLog.setToolTipText("Show or hide the message log");
			JButton quit = new FlatButton("Quit");
			JPanel footer = new JPanel(new BorderLayout());
			footer.setBackground(PANEL_BG);
			footer.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, HAIRLINE),
				new EmptyBorder(6, 10, 8, 10)));
			JPanel footerLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			footerLeft.setOpaque(false);
			footerLeft.add(toggleLog);
			JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			footerRight.setOpaque(false);
			footerRight.add(quit);
			footer.add(footerLeft, BorderLayout.WEST);
			footer.add(footerRight, BorderLayout.EAST);
			frame.add(footer, BorderLayout.SOUTH);

			// With the log shown the frame is 400x600; hidden, its height is the content pane's
			// preferred height plus top and bottom frame insets, clamped to 1..600. Example:
			// preferred 250, insets 31 and 8, gives 289.
			Runnable applyWindowLayout = () -> {
				boolean show = toggleLog.isSelected();
				logHolder.setVisible(show);
				toggleLog.setText(show ? "Hide log" : "Show log");
				if (show) {
					frame.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
				} else {
					// Shrink to the smallest height that fits header + footer with no gap above the buttons.
					frame.getContentPane().invalidate();
					frame.getContentPane().validate();
					Dimension pref = frame.getContentPane().getPreferredSize();
					Insets insets = frame.getInsets();
					int height = pref.height + insets.top + insets.bottom;
					frame.setSize(WINDOW_WIDTH, Math.min(Math.max(height, 1), WINDOW_HEIGHT));
				}
				frame.validate();
				frame.repaint();
			};
			toggleLog.addActionListener(a -> applyWindowLayout.run());

			// True from launchProxy's compareAndSet until the worker's finally block, so at most
			// one proxy thread runs at a time.
			AtomicBoolean running = new AtomicBoolean(false);
			// Handed to the proxy loop as its stop signal; set by shutdownAgent and cleared at the
			// start of every launch.
			AtomicBoolean stopFlag = new AtomicBoolean(false);
			// Set once by shutdownAgent and never cleared; it blocks new launches and automatic
			// restarts.
			AtomicBoolean closing = new AtomicBoolean(false);
			// Repeated SAM connect failures must not spam the log every poll.
			AtomicBoolean samConnectFailLogged = new AtomicBoolean(false);
			// Indicator is gray until handshake + proxy loop is live, and again after disconnect.
			AtomicBoolean serverConnected = new AtomicBoolean(false);
			AtomicReference<Thread> workerRef = new AtomicReference<>();
			// Filled by the proxy thread only in v2 mode, so shutdownAgent can abort the stream
			// and send bye for the live session.
			AtomicReference<V2GatewayApi> v2ApiRef = new AtomicReference<>();
			AtomicReference<String> v2SessionRef = new AtomicReference<>();

			// The config directory is chosen before the store exists; bundled server.txt and AID
			// registry are copied in only when missing, and a copy failure is logged while startup
			// continues.
			Path installDir = installRoot();
			Path configDir = resolveConfigDirectory(installDir);
			FileResourceStore store = new FileResourceStore(configDir);
			FileConfigRepository cfgRepo = new FileConfigRepository(store);
			try {
				store.ensureUserFileFromBundledIfMissing("server.txt");
				store.ensureUserFileFromBundledIfMissing("po_scan_AID_Registry.cfg");
			} catch (Exception e) {
				log.append("Resource init: " + e.getMessage() + "\n");
			}
			log.append("Install directory: " + installDir + "\n");
			log.append("Config directory: " + configDir.toAbsolutePath() + "\n");
			AppConfig initial;
			try {
				// A load failure falls back to AppConfig.defaults(), so labels and the handshake
				// still have values to use.
				initial = cfgRepo.loadServerConfig();
				log.append("Loaded server.txt\n");
			} catch (Exception e) {
				initial = AppConfig.defaults();
				log.append("server.txt: load failed, using defaults (" + e.getMessage() + ")\n");
			}
			log.append("Server: " + initial.server() + "\n");
			if (!trustStatus.isEmpty()) {
				log.append(trustStatus + "\n");
			}
			log.append("Root dir: "
				+ (initial.rootDir() != null && !initial.rootDir().isEmpty() ? initial.rootDir() : "(none)") + "\n");

			String uiVersion = loadAppVersion();
			String packageVersion = loadProtocolVersion();
			versionLabel.setText("Agent Version: " + uiVersion);
			cidLabel.setText("User CID: " + initial.cid());
			samNumberLabel.setText("SAM Number: -");
			serverLabel.setText("Server: " + displayConfigValue(initial.server()));
			rootDirLabel.setText("Root dir: " + displayConfigValue(initial.rootDir()));
			aidRestrictLabel.setText("AID restrict: " + initial.aidRestrict());

			// The single config instance shared by the context, the gateway client and the
			// handshakes; labels re-read it every 500 ms, so any change made through this
			// reference becomes visible.
			AtomicReference<AppConfig> config = new AtomicReference<>(initial);
			PcscSmartcardTransport transport = new PcscSmartcardTransport();
			try {
				log.append("PC/SC: enumerating readers...\n");
				// Readers are enumerated before ReaderConfigSupport applies config.txt so it works
				// on the current list; an index outside 0..n-1 shows "not configured", e.g. card
				// index 2 with two readers.
				transport.refreshReaders();
				ReaderConfigSupport.apply(store.resolveUserFile("config.txt"), transport, m -> {
					log.append(m + "\n");
				});
				int ci = transport.getCardReaderIndex();
				int si = transport.getSamReaderIndex();
				int n = transport.getTerminalCount();
				cardReaderLabel.setText("Card Reader: "
					+ (ci >= 0 && ci < n ? transport.terminalNameAt(ci) : "not configured"));
				samReaderLabel.setText("SAM Reader: "
					+ (si >= 0 && si < n ? transport.terminalNameAt(si) : "not configured"));
			} catch (Exception e) {
				log.append("PC/SC setup failed: " + e + "\n");
				// Walking the cause chain logs each wrapped exception, so the underlying PC/SC
				// reason is visible and not only the outer wrapper.
				for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
					log.append("  caused by: " + c + "\n");
				}
			}

			// The protocol version, not the UI version, is packed for the context; "3.4" becomes
			// 34.
			int verPacked = packedAgentVersion(packageVersion);
			AgentRuntimeContext ctx = new AgentRuntimeContext(config, transport, verPacked);
			final Path serverFile = store.resolveUserFile("server.txt");
			final boolean verboseEnabled;
			final boolean debugEnabled;
			final boolean transportV2Enabled;
			{
				boolean v = false;
				boolean d = false;
				boolean t2 = false;
				try {
					v = ServerConfigParser.hasActiveKeyword(serverFile, "verbose");
					d = ServerConfigParser.hasActiveKeyword(serverFile, "debug");
					t2 = ServerConfigParser.hasActiveKeyword(serverFile, "transport_v2");
				} catch (IOException ignored) {
				}
				verboseEnabled = v;
				debugEnabled = d;
				transportV2Enabled = t2;
			}
			// GUI log shows all diagnostics when verbose is enabled, otherwise only APDU traces.
			ctx.traceSink = msg -> {
				if (!verboseEnabled) {
					if (!isApduTrace(msg)) {
						return;
					}
				}
				SwingUtilities.invokeLater(() -> {
					log.append((verboseEnabled ? "[trace] " : "") + msg + "\n");
				});
			};
			// Repository diagnostics go to the GUI log only in verbose mode.
			if (verboseEnabled) {
				// A null sink stops repository diagnostics from reaching the GUI log in
				// non-verbose mode.
				cfgRepo.setTraceSink(ctx::trace);
			} else {
				cfgRepo.setTraceSink(null);
			}
			// When the transport reports the card session closed, the context's card data is
			// cleared so a later card is not matched with stale data.
			transport.setOnCardSessionClosed(ctx.card::clearCard);
			AgentOptions opts = new AgentOptions(verboseEnabled, debugEnabled, false);
			CalypsoOperations calypso = new CalypsoOperations(transport, opts, ctx::trace);
			// The client reads config through the supplier on each use, so it sees updates made to
			// the shared reference.
			JavaHttpGatewayClient gateway = new JavaHttpGatewayClient(config::get);
			Runnable refreshConfigLabels = () -> {
				AppConfig c = config.get();
				cidLabel.setText("User CID: " + c.cid());
				serverLabel.setText("Server: " + displayConfigValue(c.server()));
				rootDirLabel.setText("Root dir: " + displayConfigValue(c.rootDir()));
				aidRestrictLabel.setText("AID restrict: " + c.aidRestrict());
			};
			// The first matching state wins: gray when the proxy is not running or the server is
			// not reached, blue with no card, green with a card and a present, unlocked SAM, amber
			// for a card with the SAM locked or absent.
			Runnable updateIndicator = () -> {
				// Connected only while the proxy runs and the server is reachable.
				boolean connected = running.get() && serverConnected.get();
				boolean card = transport.isCardConnected();
				boolean samPresent = transport.isSamPresent();
				boolean samLocked = ctx.samLocked;
				if (!connected) {
					statusDot.setColor(Color.GRAY);
					statusText.setText("Not connected to server");
				} else if (!card) {
					statusDot.setColor(new Color(43, 110, 243));
					statusText.setText("Connected, no card on reader");
				} else if (samPresent && !samLocked) {
					statusDot.setColor(new Color(46, 160, 67));
					statusText.setText("Connected, card on reader, SAM unlocked");
				} else {
					statusDot.setColor(new Color(210, 140, 31));
					statusText.setText("Connected, card on reader, SAM locked/absent");
				}
			};
			// Both timers fire on the event thread; the 300 ms one catches card and SAM changes
			// that no diagnostic reports, the 500 ms one catches config changes. The direct runs
			// below fill the UI before the first tick.
			Timer indicatorTimer = new Timer(300, t -> updateIndicator.run());
			indicatorTimer.start();
			Timer configUiTimer = new Timer(500, t -> refreshConfigLabels.run());
			configUiTimer.start();
			updateIndicator.run();
			refreshConfigLabels.run();

			// The lambda handed to the app service records card state and reader count, refreshes
			// readers, connects card and SAM as needed, then compares before and after to fire
			// onReadersChanged, onCardPresented or onCardRemoved.
			DefaultIntertoolAppService app = new DefaultIntertoolAppService(config, ctx, calypso, gateway, cfgRepo, opts,
				handlers -> {
					try {
						boolean cardBefore = transport.isCardConnected();
						int readersBefore = transport.getTerminalCount();
						transport.refreshReaders();
						if (transport.isCardConnected()) {
							// Presence is checked only for a card believed connected, so a card
							// lifted from the reader is dropped before the reconnect step below.
							transport.syncCardPresenceWithReader();
						}
						if (!transport.isCardConnected() && transport.getCardReaderIndex() >= 0
							&& transport.getCardReaderIndex() < transport.getTerminalCount()) {
							transport.connectCardIfNeeded();
							if (transport.isCardConnected()) {
								// The ATR is stored in the context before onCardPresented runs,
								// since that callback is given ctx.card.satr.
								ctx.card.setAtr(transport.getCardAtr(), transport.getCardAtr().length);
							}
						}
						// SAM connect has its own try so a SAM failure never stops the card
						// comparison and events that follow.
						if (transport.getSamReaderIndex() >= 0) {
							try {
								transport.connectSamIfNeeded();
								if (transport.isSamPresent()) {
									// Clearing the flag once the SAM is present lets the next
									// failure streak log again.
									samConnectFailLogged.set(false);
								}
							} catch (Exception samEx) {
								// Log only the first failure until the SAM connects again; the card is left alone.
								SwingUtilities.invokeLater(() -> {
									// compareAndSet lets only the first failure of a streak
									// through; e.g. ten failed polls in a row give one log line
									// until the SAM connects and resets the flag.
									if (samConnectFailLogged.compareAndSet(false, true)) {
										log.append("SAM connect failed (index " + transport.getSamReaderIndex() + "): "
											+ samEx.getMessage()
											+ " \u00e2\u20ac\u201d (further identical poll errors suppressed until SAM connects)\n");
									}
								});
							}
						}
						boolean cardAfter = transport.isCardConnected();
						int readersAfter = transport.getTerminalCount();
						// Only a change in reader count is reported; replacing one reader by
						// another with the same count raises no event.
						if (readersAfter != readersBefore) {
							handlers.onReadersChanged(readersAfter);
						}
						if (cardAfter && !cardBefore) {
							handlers.onCardPresented(ctx.card.satr);
						} else if (!cardAfter && cardBefore) {
							handlers.onCardRemoved();
						}
					} catch (Exception refreshEx) {
						// Errors are logged, never propagated to the caller.
						SwingUtilities.invokeLater(() -> {
							log.append("Refresh: unexpected " + refreshEx + "\n");
						});
					}
				});
			// Lets the worker's finally block call launchProxy again, since the launchProxy lambda
			// cannot refer to itself.
			AtomicReference<Runnable> launchProxyRef = new AtomicReference<>();
			Runnable launchProxy = () -> {
				// The compareAndSet from false to true is the single gate: a call while a worker
				// still runs, or after shutdown began, does nothing.
				if (closing.get() || !running.compareAndSet(false, true)) {
					return;
				}
				stopFlag.set(false);
				Thread t = new Thread(() -> {
					boolean loopEntered = false;
					// Set only in the catch block, when the loop had been entered and the failure
					// came from a dead card session; the finally block reads it to decide on a
					// restart.
					boolean recoverFromCardDisconnect = false;
					try {
						if (closing.get()) {
							return;
						}
						// The indicator goes gray for the whole startup and handshake, even after
						// an automatic restart.
						serverConnected.set(false);
						SwingUtilities.invokeLater(updateIndicator);
						SwingUtilities.invokeLater(() -> {
							log.append("--- Proxy startup (C/Qt order) ---\n");
						});
						transport.refreshReaders();
						String samIdentity;
						// An empty result, from no SAM reader or no SAM present, leads to the
						// manual PIN prompt instead of the SAM probe.
						Optional<String> samSn = PcscSamBootstrap.readSamSerialFromAtr(transport);
						if (!samSn.isPresent()) {
							AtomicReference<String> pseudoSamRef = new AtomicReference<>();
							// invokeAndWait blocks this worker until the modal dialog closes; null
							// from Cancel, Esc or window close aborts startup, a blank entry
							// re-prompts, and a trimmed non-blank entry becomes the SAM identity.
							while (true) {
								SwingUtilities.invokeAndWait(() -> {
									String msg = "No SAM reader found, or no SAM present in configured SAM reader.\n"
										+ "Enter Manual PIN (pseudo SAM) to continue init_cid:";
									pseudoSamRef.set(showStyledInputDialog(frame, appName, msg));
								});
								String entered = pseudoSamRef.get();
								if (entered == null) {
									SwingUtilities.invokeLater(() -> log.append("Startup cancelled: manual PIN prompt dismissed.\n"));
									// Returning here still runs finally, which clears running and
									// does not restart because the recovery flag is false.
									return;
								}
								entered = entered.trim();
								if (!entered.isEmpty()) {
									samIdentity = entered;
									break;
								}
								SwingUtilities.invokeLater(() -> log.append("Manual PIN is empty; please enter a value or Cancel.\n"));
							}
							// The PIN stands in for the SAM serial; the lock probe is not run on
							// this path, so samLocked keeps its current value.
							ctx.samSerialHex = samIdentity;
							final String samIdentityCopy = samIdentity;
							SwingUtilities.invokeLater(() -> {
								log.append("Using manual PIN as pseudo SAM for init_cid.\n");
								samNumberLabel.setText("SAM Number: " + samIdentityCopy);
							});
						} else {
							samIdentity = samSn.get();
							ctx.samSerialHex = samIdentity;
							final String samIdentityCopy = samIdentity;
							SwingUtilities.invokeLater(() -> {
								log.append("SAM serial (ATR bytes 12\u00e2\u20ac\u201c15, hex): " + samIdentityCopy + "\n");
								samNumberLabel.setText("SAM Number: " + samIdentityCopy);
							});
							// The lock probe result in ctx.samLocked decides between the green and
							// amber indicator states once a card is present.
							PcscSamBootstrap.connectSamAndProbeLock(transport, ctx, true);
							SwingUtilities.invokeLater(() -> {
								log.append("SAM initialized (select_diversifier); samLocked=" + ctx.samLocked + "\n");
							});
						}
						var time = new DefaultTimeProvider();
						var sleeper = new DefaultSleeper();
						Consumer<String> bootLog = m -> SwingUtilities.invokeLater(() -> log.append(m + "\n"));
						String v2SessionId = null;
						// In v2 mode initSession returns the session id, which is kept for the v2
						// loop and for the bye sent at shutdown; the v1 handshake is not run.
						if (transportV2Enabled) {
							V2GatewayApi v2Api = new V2GatewayApi();
							v2ApiRef.set(v2Api);
							v2SessionId = ServerHandshakeV2.initSession(v2Api, config, samIdentity, packageVersion, bootLog);
							v2SessionRef.set(v2SessionId);
							serverConnected.set(true);
							SwingUtilities.invokeLater(() -> {
								log.append("v2 handshake OK \u00e2\u20ac\u201d starting v2 proxy loop (cid=" + config.get().cid() + ").\n");
								updateIndicator.run();
							});
						} else {
							// In v1 a false from initCid, or an initComm result of INIT_COMM_VERSION
							// (version or unexpected reply) or INIT_COMM_BUSY (CID already in use),
							// disconnects the SAM and ends startup; any other initComm value proceeds.
							if (!ServerHandshake.initCid(gateway, ReaderCommandProcessor.CurlHeaders.chromeLike(),
								config, samIdentity, time, sleeper, bootLog)) {
								transport.disconnectSam();
								return;
							}
							// Refreshing right after initCid shows the CID held in config at that
							// point without waiting for the 500 ms timer.
							SwingUtilities.invokeLater(refreshConfigLabels);
							int comm = ServerHandshake.initComm(gateway, ReaderCommandProcessor.CurlHeaders.chromeLike(),
								config, packageVersion, time, sleeper, bootLog);
							if (comm == ServerHandshake.INIT_COMM_VERSION) {
								SwingUtilities.invokeLater(() -> {
									log.append("init_comm failed (version or unexpected response).\n");
								});
								transport.disconnectSam();
								return;
							}
							if (comm == ServerHandshake.INIT_COMM_BUSY) {
								SwingUtilities.invokeLater(() -> {
									log.append("init_comm: another agent already uses this CID.\n");
								});
								transport.disconnectSam();
								return;
							}
							// As in v2 the worker sets the connected flag before the loop starts, so
							// a failing first poll clears it after this.
							serverConnected.set(true);
							SwingUtilities.invokeLater(() -> {
								log.append("Handshake OK \u00e2\u20ac\u201d starting long-poll proxy loop (cid=" + config.get().cid() + ").\n");
								updateIndicator.run();
							});
						}
						// The proxy loop calls these on its own thread; each one posts its UI work
						// to the event thread.
						AppService.LoopCallbacks callbacks = new AppService.LoopCallbacks() {
							@Override
							public void onCardPresented(String csnHex) {
								String protocol = transport.getCardProtocol().label();
								SwingUtilities.invokeLater(() -> log.append("Card CSN: " + csnHex + " (" + protocol + ")\n"));
							}

							@Override
							public void onCardRemoved() {
								SwingUtilities.invokeLater(() -> log.append("Card removed\n"));
							}

							public void onDiagnostic(String message) {
								// The connected flag follows message prefixes: "Gateway OK" sets
								// it, the error, stop and finish prefixes clear it, and every
								// other message leaves it unchanged while still being logged.
								if (message.startsWith("Gateway OK")) {
									serverConnected.set(true);
								} else if (message.startsWith("Gateway HTTP error")
									|| message.startsWith("v2 stream error")
									|| message.startsWith("Stopping proxy:")
									|| message.startsWith("Proxy loop finished.")) {
									serverConnected.set(false);
								}
								SwingUtilities.invokeLater(() -> {
									log.append(message + "\n");
									updateIndicator.run();
								});
							}

							@Override
							public void onReadersChanged(int readerCount) {
								SwingUtilities.invokeLater(() -> {
									// "disconnected" appears when no readers remain but an index
									// is configured; e.g. card index 0 with zero readers shows
									// "disconnected", index -1 shows "not configured".
									int ci = transport.getCardReaderIndex();
									int si = transport.getSamReaderIndex();
									int n = transport.getTerminalCount();
									cardReaderLabel.setText("Card Reader: "
										+ (ci >= 0 && ci < n
											? transport.terminalNameAt(ci)
											: (n == 0 && ci >= 0 ? "disconnected" : "not configured")));
									samReaderLabel.setText("SAM Reader: "
										+ (si >= 0 && si < n
											? transport.terminalNameAt(si)
											: (n == 0 && si >= 0 ? "disconnected" : "not configured")));
									StringBuilder b = new StringBuilder();
									b.append("Readers changed: count=").append(readerCount);
									b.append("; configured CARD idx=").append(ci);
									if (ci >= 0 && ci < n) {
										b.append(" (\"").append(transport.terminalNameAt(ci)).append("\")");
									}
									b.append("; SAM idx=").append(si);
									if (si >= 0 && si < n) {
										b.append(" (\"").append(transport.terminalNameAt(si)).append("\")");
									}
									b.append("\n");
									// Listing every reader with its index lets the configured
									// indices in the line above be matched to reader names.
									for (int i = 0; i < n; i++) {
										b.append("  [").append(i).append("] ")
											.append(transport.terminalNameAt(i)).append("\n");
									}
									log.append(b.toString());
								});
							}
						};
						// Set just before the loop starts, so exceptions from the SAM probe or
						// handshake never trigger an automatic restart.
						loopEntered = true;
						if (transportV2Enabled) {
							// The v2 loop reuses the session id and the same V2GatewayApi instance
							// that ran the handshake.
							app.runProxyLoopV2(stopFlag, callbacks, v2SessionId, packageVersion, v2ApiRef.get());
						} else {
							app.runProxyLoop(stopFlag, callbacks);
						}
					} catch (Exception ex) {
						// A restart is requested only for a loop that was running and failed
						// because the card session died; other errors just stop the proxy.
						recoverFromCardDisconnect = loopEntered
							&& CardSessionLoss.causedByDeadSession(ex);
						SwingUtilities.invokeLater(() -> {
							log.append("Proxy error: " + ex + "\n");
						});
					} finally {
						// Always cleared on exit, so the indicator goes gray and a later
						// launchProxy can pass its gate.
						serverConnected.set(false);
						running.set(false);
						// Auto-restart only when the proxy loop exited because the card session was lost.
						boolean restart = recoverFromCardDisconnect && !closing.get();
						if (restart) {
							// A 400 ms pause comes before a restart; an interrupt cancels the
							// restart and restores the thread's interrupt flag.
							try {
								Thread.sleep(400L);
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								restart = false;
							}
						}
						// closing is checked again after the pause and once more on the event
						// thread, because Quit may arrive during either gap.
						final boolean restartNow = restart && !closing.get();
						SwingUtilities.invokeLater(() -> {
							if (restartNow && !closing.get()) {
								log.append("Card was disconnected; restarting proxy.\n");
								updateIndicator.run();
								// The restart re-runs the full startup on a new thread, including
								// the SAM read and handshake; running is already false, so
								// launchProxy's gate opens.
								Runnable again = launchProxyRef.get();
								if (again != null) {
									again.run();
								}
							} else {
								log.append("Proxy thread stopped (you can start again).\n");
								updateIndicator.run();
							}
						});
					}
				}, "intertool-proxy");
				workerRef.set(t);
				t.start();
			};
			launchProxyRef.set(launchProxy);

			// closing is set first so no restart can start; stopFlag asks the loop to end, a v2
			// stream is aborted and a bye sent for a non-empty session, a bye failure is only
			// logged, then the timers stop and the JVM exits without waiting for the worker.
			Runnable shutdownAgent = () -> {
				closing.set(true);
				stopFlag.set(true);
				serverConnected.set(false);
				updateIndicator.run();
				V2GatewayApi api = v2ApiRef.get();
				String sid = v2SessionRef.get();
				if (api != null) {
					api.abortStream();
					if (sid != null && !sid.isEmpty()) {
						try {
							api.sendBye(config.get(), sid);
						} catch (Exception e) {
							log.append("v2 bye: " + e.getMessage() + "\n");
						}
					}
				}
				indicatorTimer.stop();
				configUiTimer.stop();
				// Quit always terminates the full JVM process.
				frame.dispose();
				System.exit(0);
			};
			quit.addActionListener(a -> shutdownAgent.run());
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					shutdownAgent.run();
				}
			});

			frame.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
			frame.setVisible(true);
			// Layout runs after setVisible because frame insets are only meaningful once the frame
			// is displayable, and the collapsed height depends on them.
			applyWindowLayout.run();
			// Posting the launch queues the first proxy thread behind this setup task, so it
			// starts only after the window is shown.
			SwingUtilities.invokeLater(launchProxy);
		});
	}

	/** Install tree: the Java process working directory. */
	private static Path installRoot() {
		// The working directory is used, not the jar location, so launching from another folder
		// changes both the config directory and the lock file.
		return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
	}

	/** Config dir for {@code server.txt}: install root, or {@code app/} below it. */
	private static Path resolveConfigDirectory(Path installRoot) {
		// Checks in order: server.txt in the root, server.txt in app/, an existing app/ folder,
		// then the root; e.g. an app/ folder without server.txt is chosen so the bundled copy is
		// created there.
		Path appDir = installRoot.resolve("app");
		if (Files.isRegularFile(installRoot.resolve("server.txt"))) {
			return installRoot;
		}
		if (Files.isDirectory(appDir) && Files.isRegularFile(appDir.resolve("server.txt"))) {
			return appDir;
		}
		if (Files.isDirectory(appDir)) {
			return appDir;
		}
		return installRoot;
	}

	/** One instance per working folder: lock file in the launch directory. */
	private static boolean tryAcquireInstanceLock() {
		try {
			// The lock file lives in the working directory, so copies started from different
			// folders do not block each other.
			Path lockPath = installRoot().resolve(".intertoolagent.instance.lock");
			instanceLockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			// tryLock returns null when another process holds the lock, and an overlapping lock in
			// this JVM throws; both, like any I/O failure, count as already running.
			instanceLock = instanceLockChannel.tryLock();
			return instanceLock != null;
		} catch (OverlappingFileLockException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Null gives false; prefixes are matched case-sensitively and include the trailing space, so
	 * e.g. "card >> 00" does not pass.
	 */
	private static boolean isApduTrace(String message) {
		if (message == null) {
			return false;
		}
		return message.startsWith("CARD >> ")
			|| message.startsWith("CARD << ")
			|| message.startsWith("CARD !! ")
			|| message.startsWith("CARD apdu >> ")
			|| message.startsWith("CARD apdu << ")
			|| message.startsWith("CARD apdu !! ")
			|| message.startsWith("SAM >> ")
			|| message.startsWith("SAM << ")
			|| message.startsWith("SAM !! ")
			|| message.startsWith("SAM apdu >> ")
			|| message.startsWith("SAM apdu << ")
			|| message.startsWith("SAM apdu !! ");
	}

	private static void showAlreadyRunningWarning(String appName) {
		// With a null owner the modal dialog is ownerless; it blocks until dismissed, after which
		// main exits.
		showStyledMessageDialog(null,
			appName,
			"An instance of " + appName + " is already running from this installation folder.\n\n"
				+ "Close that agent before starting another copy from the same folder.\n"
				+ "Agents installed in other folders can still run.");
	}

	/** Shared look for plain dialogs: modal, white background, app icon. */
	private static JDialog createStyledDialog(Window owner, String title) {
		// Owners that are not a Frame, null included, give an ownerless dialog; DISPOSE_ON_CLOSE
		// makes the title-bar close behave like Esc.
		JDialog dlg = (owner instanceof Frame)
			? new JDialog((Frame) owner, title, true)
			: new JDialog((Frame) null, title, true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setResizable(false);
		applyAppIcon(dlg);
		dlg.getContentPane().setBackground(PANEL_BG);
		dlg.setLayout(new BorderLayout());
		return dlg;
	}

	private static JLabel styledMessageLabel(String message) {
		// The text goes through toDialogHtml so newlines in the message render as line breaks.
		JLabel label = new JLabel(toDialogHtml(message));
		applyPlainFont(label);
		label.setForeground(TEXT_FG);
		label.setOpaque(true);
		label.setBackground(PANEL_BG);
		return label;
	}

	private static JPanel styledFooter(JButton... buttons) {
		JPanel footer = new JPanel(new BorderLayout());
		footer.setBackground(PANEL_BG);
		footer.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(1, 0, 0, 0, HAIRLINE),
			new EmptyBorder(6, 10, 8, 10)));
		// Buttons are right-aligned with an 8 px gap in the given order; the input dialog passes
		// Cancel before OK, so OK ends up rightmost.
		JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		footerRight.setOpaque(false);
		for (JButton button : buttons) {
			footerRight.add(button);
		}
		footer.add(footerRight, BorderLayout.EAST);
		return footer;
	}

	private static void showStyledDialog(JDialog dlg, Window owner) {
		// pack computes the height for the content, then the width is forced to 400; setVisible on
		// the modal dialog blocks until it is disposed, so callers read results only after it
		// returns.
		dlg.pack();
		Dimension pref = dlg.getPreferredSize();
		dlg.setSize(WINDOW_WIDTH, pref.height);
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
	}

	private static void showStyledMessageDialog(Window owner, String title, String message) {
		JDialog dlg = createStyledDialog(owner, title);
		JLabel label = styledMessageLabel(message);
		label.setBorder(new EmptyBorder(16, 16, 12, 16));
		dlg.add(label, BorderLayout.CENTER);

		JButton ok = new FlatButton("OK");
		ok.addActionListener(a -> dlg.dispose());
		dlg.add(styledFooter(ok), BorderLayout.SOUTH);

		// Enter triggers OK as the default button, and Esc disposes the dialog from anywhere in
		// it.
		dlg.getRootPane().setDefaultButton(ok);
		dlg.getRootPane().registerKeyboardAction(a -> dlg.dispose(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		showStyledDialog(dlg, owner);
	}

	/** Minimal modal text-input dialog used for the SAM-failure "Manual PIN" prompt. */
	private static String showStyledInputDialog(Window owner, String title, String message) {
		// result stays null unless OK or Enter in the field accepts; Cancel, Esc and window close
		// return null, and an accepted blank entry returns an empty string.
		JDialog dlg = createStyledDialog(owner, title);
		AtomicReference<String> result = new AtomicReference<>();

		JLabel label = styledMessageLabel(message);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);

		JTextField field = new JTextField();
		applyPlainFont(field);
		field.setForeground(TEXT_FG);
		field.setBackground(FIELD_BG);
		field.setCaretColor(TEXT_FG);
		field.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(HAIRLINE),
			new EmptyBorder(6, 8, 6, 8)));
		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A maximum height stops BoxLayout from stretching the field vertically; it is at least 28
		// px.
		field.setMaximumSize(new Dimension(Integer.MAX_VALUE,
			Math.max(field.getPreferredSize().height, 28)));

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBackground(PANEL_BG);
		body.setBorder(new EmptyBorder(16, 16, 12, 16));
		body.add(label);
		body.add(Box.createVerticalStrut(10));
		body.add(field);
		dlg.add(body, BorderLayout.CENTER);

		JButton ok = new FlatButton("OK");
		JButton cancel = new FlatButton("Cancel");
		Runnable accept = () -> {
			result.set(field.getText());
			dlg.dispose();
		};
		Runnable dismiss = dlg::dispose;

		ok.addActionListener(a -> accept.run());
		cancel.addActionListener(a -> dismiss.run());
		field.addActionListener(a -> accept.run());

		dlg.add(styledFooter(cancel, ok), BorderLayout.SOUTH);

		dlg.getRootPane().setDefaultButton(ok);
		dlg.getRootPane().registerKeyboardAction(a -> dismiss.run(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Focus is requested once the window opens, so the user can type straight away.
				field.requestFocusInWindow();
			}
		});

		showStyledDialog(dlg, owner);
		return result.get();
	}

	/** Multi-line message: wrap in HTML so newlines render as line breaks. */
	private static String toDialogHtml(String message) {
		// Null becomes an empty string and text already starting with "<html>" passes unchanged;
		// "&" is escaped first so the entities added after it are not escaped again. Example:
		// "a<b\nc" gives "<html>a&lt;b<br>c</html>".
		if (message == null) {
			return "";
		}
		if (message.startsWith("<html>")) {
			return message;
		}
		return "<html>" + message
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\n", "<br>") + "</html>";
	}

	private static String displayConfigValue(String value) {
		// Null and empty values both display as "(none)".
		return value != null && !value.isEmpty() ? value : "(none)";
	}

	/** Keep UI labels in clean style (no bold emphasis). */
	private static void applyPlainFont(JComponent... components) {
		// Components without a font are skipped; family and size are kept and only the style
		// becomes plain.
		for (JComponent component : components) {
			Font current = component.getFont();
			if (current != null) {
				component.setFont(current.deriveFont(Font.PLAIN));
			}
		}
	}

	/** Prefer Consolas (Windows) and similar; fall back to JVM-mapped "Monospaced" logical face. */
	private static Font monospacedLogFont() {
		// Installed family names are lower-cased so matching ignores case; the first installed
		// name in the preferred order wins, at 12 pt.
		String[] preferred = { "Consolas", "Courier New", "Courier" };
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Set<String> available = new HashSet<>();
		for (String name : ge.getAvailableFontFamilyNames()) {
			available.add(name.toLowerCase(Locale.ROOT));
		}
		for (String family : preferred) {
			if (available.contains(family.toLowerCase(Locale.ROOT))) {
				return new Font(family, Font.PLAIN, 12);
			}
		}
		return new Font(Font.MONOSPACED, Font.PLAIN, 12);
	}

	private static String loadAppName() {
		// Order of precedence: the system property, then appName in branding.properties, then the
		// default; values that are blank after trimming count as absent.
		String fromProp = System.getProperty("intertool.appName", "").trim();
		if (!fromProp.isEmpty()) {
			return fromProp;
		}
		Properties branding = loadBrandingProperties();
		String fromFile = branding.getProperty("appName", "").trim();
		if (!fromFile.isEmpty()) {
			return fromFile;
		}
		return DEFAULT_APP_NAME;
	}

	private static String loadAppVersion() {
		// Same precedence as loadAppName, with "unknown" as the last fallback.
		String fromProp = System.getProperty("intertool.appVersion", "").trim();
		if (!fromProp.isEmpty()) {
			return fromProp;
		}
		Properties branding = loadBrandingProperties();
		String fromFile = branding.getProperty("appVersion", "").trim();
		if (!fromFile.isEmpty()) {
			return fromFile;
		}
		return "unknown";
	}

	/** Protocol/package version (e.g. 3.4) for {@code init_comm} and the agent version field, separate from the UI version. */
	private static String loadProtocolVersion() {
		// Precedence: intertool.version, protocolVersion, then appVersion with a leading "v"
		// stripped ("v3.5" gives "3.5"), else "3.4". A lone "v" is returned as is and later packs
		// to 34.
		String fromProp = System.getProperty("intertool.version", "").trim();
		if (!fromProp.isEmpty()) {
			return fromProp;
		}
		Properties branding = loadBrandingProperties();
		String fromFile = branding.getProperty("protocolVersion", "").trim();
		if (!fromFile.isEmpty()) {
			return fromFile;
		}
		String ui = branding.getProperty("appVersion", "").trim();
		if (ui.startsWith("v") && ui.length() > 1) {
			return ui.substring(1);
		}
		return ui.isEmpty() ? "3.4" : ui;
	}

	/** Packed agent version: one decimal without a dot (2.9 -> 29). */
	static int packedAgentVersion(String protocolVersion) {
		if (protocolVersion == null) {
			return 34;
		}
		// The first number with at most one dot-part is taken, times 10, rounded: "3.45" gives
		// 34.5 and then 35, "1.2.3" gives 12, "10" gives 100; null or no digits gives 34.
		Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(protocolVersion);
		if (!m.find()) {
			return 34;
		}
		return (int) Math.round(Double.parseDouble(m.group(1)) * 10d);
	}

	private static Properties loadBrandingProperties() {
		// Read fresh on each call; a missing resource or read error gives empty Properties, so
		// every caller falls through to its default.
		Properties p = new Properties();
		try (InputStream in = DesktopMain.class.getResourceAsStream("/branding.properties")) {
			if (in != null) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException ignored) {
		}
		return p;
	}

	/** Bundled PNG as window and taskbar icon where the JVM supports it. */
	private static void applyAppIcon(Window window) {
		// Without the bundled PNG no icon is set; this is called for the main frame and for every
		// styled dialog.
		URL iconUrl = DesktopMain.class.getResource("/app-icon.png");
		if (iconUrl == null) {
			return;
		}
		Image icon = new ImageIcon(iconUrl).getImage();
		window.setIconImage(icon);
		try {
			if (Taskbar.isTaskbarSupported()) {
				Taskbar.getTaskbar().setIconImage(icon);
			}
		} catch (UnsupportedOperationException | SecurityException ignored) {
			// The window icon alone is kept where the taskbar icon cannot be set.
		}
	}

	/* ---------- Theme colors (white-friendly, minimal palette) ---------- */
	private static final Color PANEL_BG       = Color.WHITE;
	private static final Color TEXT_FG        = new Color(15, 23, 42);
	private static final Color HAIRLINE       = new Color(226, 232, 240);
	/** Input field fill so it stays visible against the white dialog background. */
	private static final Color FIELD_BG       = new Color(248, 250, 252);
	/**
	 * paintComponent picks press over hover over the base colour; a disabled button uses a fixed
	 * lighter fill instead.
	 */
	private static final Color BUTTON_BG      = new Color(229, 231, 235); // gray-200
	private static final Color BUTTON_HOVER   = new Color(209, 213, 219); // gray-300
	private static final Color BUTTON_PRESS   = new Color(156, 163, 175); // gray-400
	private static final Color BUTTON_FG      = new Color(17, 24, 39);

	/**
	 * Custom-painted secondary button. Uses strokeless gray/neutral background so it reads as quiet
	 * on the white stage. Hover chips darken, press darkens further.
	 */
	private static final class FlatButton extends JButton {
		/**
		 * Set by the mouse listener below; mouseExited clears both, so dragging off a pressed
		 * button does not leave it drawn pressed.
		 */
		private boolean hovered;
		private boolean pressed;

		FlatButton(String text) {
			super(text);
			setForeground(BUTTON_FG);
			setFocusPainted(false);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Plain, non-bold 11pt font for controls.
			setFont(getFont().deriveFont(Font.PLAIN, 11f));
			setMargin(new Insets(4, 12, 4, 12));
			addMouseListener(new MouseAdapter() {
				@Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
				@Override public void mouseExited(MouseEvent e)  { hovered = false; pressed = false; repaint(); }
				@Override public void mousePressed(MouseEvent e) { pressed = true; repaint(); }
				@Override public void mouseReleased(MouseEvent e){ pressed = false; repaint(); }
			});
		}

		@Override
		public Dimension getPreferredSize() {
			// Enforces a minimum of 64x24 whatever the label length.
			Dimension d = super.getPreferredSize();
			return new Dimension(Math.max(d.width, 64), Math.max(d.height, 24));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// The rounded fill is drawn first and the superclass then paints the text over it,
			// since content-area filling is turned off.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color fill = pressed ? BUTTON_PRESS : (hovered ? BUTTON_HOVER : BUTTON_BG);
			if (!isEnabled()) {
				fill = new Color(243, 244, 246);
			}
			g2.setColor(fill);
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);
			g2.dispose();
			super.paintComponent(g);
		}
	}

	/** Same look as {@link FlatButton} for the bottom-left log toggle. */
	private static final class FlatToggleButton extends JToggleButton {
		/**
		 * These track the mouse only; painting never checks isSelected, so a selected toggle looks
		 * the same as an unselected one and only its text shows its state.
		 */
		private boolean hovered;
		private boolean pressed;

		FlatToggleButton(String text) {
			super(text);
			setForeground(BUTTON_FG);
			setFocusPainted(false);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setFont(getFont().deriveFont(Font.PLAIN, 11f));
			setMargin(new Insets(4, 12, 4, 12));
			addMouseListener(new MouseAdapter() {
				@Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
				@Override public void mouseExited(MouseEvent e)  { hovered = false; pressed = false; repaint(); }
				@Override public void mousePressed(MouseEvent e) { pressed = true; repaint(); }
				@Override public void mouseReleased(MouseEvent e){ pressed = false; repaint(); }
			});
		}

		@Override
		public Dimension getPreferredSize() {
			// Enforces a minimum of 73x24 whatever the label length.
			Dimension d = super.getPreferredSize();
			return new Dimension(Math.max(d.width, 73), Math.max(d.height, 24));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Same painting order as FlatButton: a rounded fill first, then the superclass paints
			// the text over it.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color fill = pressed ? BUTTON_PRESS : (hovered ? BUTTON_HOVER : BUTTON_BG);
			if (!isEnabled()) {
				fill = new Color(243, 244, 246);
			}
			g2.setColor(fill);
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);
			g2.dispose();
			super.paintComponent(g);
		}
	}
}
