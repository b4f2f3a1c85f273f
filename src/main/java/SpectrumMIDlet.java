/*
 * Runs a GlyphGridCanvas as a MIDlet and drives it through menu commands: opening a .sna snapshot
 * from a FileBrowser, editing labels for the twelve phone keys, queuing typed text and changing
 * settings. startApp builds the display, canvas and Settings once and reopens the last snapshot
 * URL. A single commandAction handles every screen and tells OK presses apart by the screen that
 * sent them. snapshotUrl holds the last successfully loaded file and keys the auto-saved char
 * array, written before another file opens and on exit.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SpectrumMIDlet extends MIDlet implements CommandListener {
	/**
	 * Character i of the Keys box text becomes the label for PHONE_KEYS.charAt(i), so this order
	 * is the label order.
	 */
	private static final String PHONE_KEYS = "123456789*0#";
	/**
	 * Indexes match the Low, Normal, High order of the priority ChoiceGroup.
	 */
	private static final int[] PRIORITIES = {Thread.MIN_PRIORITY, Thread.NORM_PRIORITY, Thread.MAX_PRIORITY};

	private final Command openCommand = new Command("Open", Command.SCREEN, 1);
	private final Command keysCommand = new Command("Keys", Command.SCREEN, 2);
	private final Command typeCommand = new Command("Type", Command.SCREEN, 3);
	private final Command settingsCommand = new Command("Settings", Command.SCREEN, 4);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 5);
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 2);

	private Display display;
	private GlyphGridCanvas canvas;
	private Settings settings;
	private String snapshotUrl;
	private FileBrowser browser;
	private TextBox keysBox;
	private TextBox typeBox;
	private ChoiceGroup options;
	private ChoiceGroup priority;

	protected void startApp() {
		// startApp runs again after pauseApp, and a non-null canvas means setup is done, so it
		// only resumes the screen.
		if (canvas != null) {
			canvas.showScreen();
			return;
		}
		display = Display.getDisplay(this);
		canvas = new GlyphGridCanvas();
		// Set up before openSnapshot below, which reports load failures through ErrorReporter.
		ErrorReporter.init(display, canvas);
		settings = new Settings(canvas);
		settings.applySettings();
		canvas.addCommand(openCommand);
		canvas.addCommand(keysCommand);
		canvas.addCommand(typeCommand);
		canvas.addCommand(settingsCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		display.setCurrent(canvas);
		String url = settings.getLastSnapshotUrl();
		if (url != null) {
			// A failed reload only shows an error, and startup still shows the canvas.
			openSnapshot(url);
		}
		canvas.showScreen();
	}

	protected void pauseApp() {
		canvas.hideScreen();
	}

	protected void destroyApp(boolean unconditional) {
		saveKeyLabels();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == openCommand) {
			// A new browser is built on each Open and kept so the select branch can read its
			// chosen URL.
			browser = new FileBrowser(display);
			browser.setFilters(new String[] {".sna"});
			browser.addCommand(backCommand);
			browser.setCommandListener(this);
			display.setCurrent(browser);
		} else if (c == FileBrowser.SELECT_COMMAND) {
			// Saves the current snapshot's data before openSnapshot replaces snapshotUrl, and on
			// failure the display is not switched back.
			saveKeyLabels();
			if (openSnapshot(browser.getSelectedUrl())) {
				display.setCurrent(canvas);
			}
		} else if (c == keysCommand) {
			StringBuffer labels = new StringBuffer();
			for (int i = 0; i < PHONE_KEYS.length(); i++) {
				labels.append(canvas.getKeyLabel(PHONE_KEYS.charAt(i)));
			}
			// The maximum size equals the key count, one label per key.
			keysBox = new TextBox("Keys " + PHONE_KEYS, labels.toString(), PHONE_KEYS.length(), TextField.ANY);
			show(keysBox);
		} else if (c == typeCommand) {
			typeBox = new TextBox("Type", "", 256, TextField.ANY);
			show(typeBox);
		} else if (c == settingsCommand) {
			options = new ChoiceGroup("Screen", Choice.MULTIPLE, new String[] {"Portrait", "Full screen", "Auto save"}, null);
			options.setSelectedFlags(new boolean[] {settings.isPortraitMode(), settings.isFullScreenMode(), settings.isAutoSaveEnabled()});
			priority = new ChoiceGroup("Priority", Choice.EXCLUSIVE, new String[] {"Low", "Normal", "High"}, null);
			int threadPriority = settings.getThreadPriority();
			for (int i = 0; i < PRIORITIES.length; i++) {
				// Selects the entry whose constant equals the stored priority.
				priority.setSelectedIndex(i, PRIORITIES[i] == threadPriority);
			}
			show(new Form("Settings", new Item[] {options, priority}));
		} else if (c == okCommand) {
			// OK is shared by three screens, and any screen other than the two text boxes is taken
			// to be the Settings form.
			if (d == keysBox) {
				canvas.setKeyLabels(keysBox.getString());
			} else if (d == typeBox) {
				canvas.enqueueText(typeBox.getString());
			} else {
				// The flags follow the option order: portrait, full screen, auto save.
				boolean[] flags = new boolean[3];
				options.getSelectedFlags(flags);
				settings.setPortraitMode(flags[0]);
				settings.setFullScreenMode(flags[1]);
				settings.setAutoSaveEnabled(flags[2]);
				settings.setThreadPriority(PRIORITIES[priority.getSelectedIndex()]);
			}
			display.setCurrent(canvas);
		} else if (c == backCommand) {
			display.setCurrent(canvas);
		} else if (c == exitCommand) {
			// notifyDestroyed does not call destroyApp, so it is called here to save before exit.
			destroyApp(true);
			notifyDestroyed();
		}
	}

	private void show(Displayable screen) {
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		display.setCurrent(screen);
	}

	private void saveKeyLabels() {
		if (settings.isAutoSaveEnabled()) {
			// snapshotUrl stays null until a snapshot has loaded.
			settings.saveCharArray(snapshotUrl);
		}
	}

	private boolean openSnapshot(String url) {
		try {
			// The nested finally blocks close the stream and then the connection even when
			// loadSnapshot throws.
			FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
			try {
				InputStream input = file.openInputStream();
				try {
					canvas.loadSnapshot(input);
				} finally {
					input.close();
				}
			} finally {
				file.close();
			}
			// State changes only after a full load, so a failed open keeps the previous
			// snapshotUrl.
			snapshotUrl = url;
			settings.setLastSnapshotUrl(url);
			settings.loadCharArray(url);
			return true;
		} catch (Exception e) {
			ErrorReporter.showErrorMessage("Can't load " + url, e);
			return false;
		}
	}
}
