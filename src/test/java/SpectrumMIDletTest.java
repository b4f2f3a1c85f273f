import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * The MIDlet used through its commands, screens and keys, handed on as MicroEmulator hands them.
 */
public class SpectrumMIDletTest {
	private static SpectrumMIDlet midlet;
	private static GlyphGridCanvas canvas;

	@BeforeClass
	public static void start() throws IOException, InterruptedException {
		// At 0x9000: draw at 0x4001, border 5, then keep at 0x8002 what keys Q-T read while Q is down
		int[] code = {
			0x3e, 0xff, 0x32, 0x01, 0x40, 0x3e, 0x05, 0xd3, 0xfe,
			0x3e, 0xfb, 0xdb, 0xfe, 0xcb, 0x47, 0x20, 0xf8, 0x32, 0x02, 0x80, 0x18, 0xf3
		};
		// A 27-byte header, then memory from 0x4000: file byte 27 + n holds address 0x4000 + n, so
		// 27 + 0x5000 is 0x9000.
		byte[] snapshot = new byte[27 + 49152];
		snapshot[24] = (byte) 0x80;    // SP 0x8000, which holds PC
		snapshot[25] = 1;              // IM 1
		snapshot[26] = 1;              // border
		snapshot[27] = (byte) 0x81;    // at 0x4000
		snapshot[27 + 0x4001] = (byte) 0x90;
		for (int i = 0; i < code.length; i++) {
			snapshot[27 + 0x5000 + i] = (byte) code[i];
		}
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
		root.mkdirs();
		write(new File(root, "spectrum.sna"), snapshot, snapshot.length);
		// Only 100 bytes, too short to be a whole snapshot.
		write(new File(root, "short.sna"), snapshot, 100);
		Phone.start();
		started((SpectrumMIDlet) MIDletBridge.getCurrentMIDlet());
	}

	private static void write(File file, byte[] data, int length) throws IOException {
		FileOutputStream output = new FileOutputStream(file);
		output.write(data, 0, length);
		output.close();
	}

	private static void started(SpectrumMIDlet started) throws InterruptedException {
		midlet = started;
		settle(midlet);
		// The first screen shown is taken as the canvas; the cast fails otherwise.
		canvas = (GlyphGridCanvas) current();
	}

	@Before
	public void backToTheCanvas() throws InterruptedException {
		// Earlier tests may leave a form, box or alert shown.
		if (current() != canvas) {
			Display.getDisplay(midlet).setCurrent(canvas);
			settle(midlet);
		}
	}

	// Waits until the phone has handled its events, and those that they raised
	private static void settle(MIDlet shown) throws InterruptedException {
		// One round alone would return before the events raised by the first batch ran.
		for (int round = 0; round < 2; round++) {
			final boolean[] handled = {false};
			Display.getDisplay(shown).callSerially(() -> handled[0] = true);
			Phone.waitFor("the phone's events", () -> handled[0]);
		}
	}

	private static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private static DisplayAccess phone() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private static void command(String label) throws Exception {
		phone().commandAction(find(label), current());
		settle(midlet);
	}

	private static Command find(String label) throws Exception {
		// The commands on a screen are read through Displayable's declared getCommands, with
		// access forced.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current());
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		throw new AssertionError("no " + label + " on " + current());
	}

	private static int indexOf(String name) {
		Displayable current = current();
		if (current instanceof List) {
			for (int i = 0; i < ((List) current).size(); i++) {
				if (((List) current).getString(i).equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	private static void choose(final String name) throws InterruptedException {
		// The entry may not be listed yet when the list first shows.
		Phone.waitFor(name, () -> indexOf(name) >= 0);
		List list = (List) current();
		list.setSelectedIndex(indexOf(name), true);
		phone().commandAction(FileBrowser.SELECT_COMMAND, list);
	}

	private static void open(String name) throws Exception {
		command("Open");
		choose("root1/");
		choose(name);
		// A load ends either back on the canvas or on an Alert.
		Phone.waitFor("the snapshot loaded or refused", () -> current() == canvas || current() instanceof Alert);
		settle(midlet);
	}

	private static void waitForSnapshot(final GlyphGridCanvas machine) throws InterruptedException {
		// The file holds 0 at 0x4001 and border 1, so these values show the code at 0x9000 has
		// run.
		Phone.waitFor("the snapshot's screen and border", () -> machine.memory[0x4001] == 0xff && machine.getShownBorderColor() == 5);
	}

	private static void waitForKeyQ() throws InterruptedException {
		Phone.waitFor("the snapshot reading Q", () -> canvas.memory[0x8002] == 0xfe);
	}

	@Test
	public void opensASnapshotAndRunsIt() throws Exception {
		open("spectrum.sna");
		waitForSnapshot(canvas);
		assertEquals(0x81, canvas.memory[0x4000]);
		assertEquals("file:///root1/spectrum.sna", new Settings(canvas).getLastSnapshotUrl());
		assertTrue(current() == canvas);
	}

	@Test
	public void aFileThatIsNotAWholeSnapshotShowsAnError() throws Exception {
		// A marker that must survive a refused file.
		canvas.memory[0x4010] = 0x5a;
		open("short.sna");
		assertTrue(current() instanceof Alert);
		assertEquals(0x5a, canvas.memory[0x4010]);
		// A refused file must not become the last snapshot.
		assertTrue(!"file:///root1/short.sna".equals(new Settings(canvas).getLastSnapshotUrl()));
		phone().commandAction(Alert.DISMISS_COMMAND, current());
		settle(midlet);
		assertTrue(current() == canvas);
	}

	@Test
	public void phoneKeysPressTheSpectrumKeysSetWithKeys() throws Exception {
		open("spectrum.sna");
		canvas.setKeyLabels("NNNNNNNNNNNN");
		command("Keys");
		((TextBox) current()).setString("NNqNNNNNNNNN");
		command("OK");
		assertEquals('q', canvas.getKeyLabel('3'));
		// Two frames are let pass so that a press of 'q' would have been seen.
		phone().keyPressed(' '); // a key of no label presses nothing
		final long pressed = canvas.elapsedTStates();
		Phone.waitFor("two frames", () -> canvas.elapsedTStates() > pressed + 140000);
		settle(midlet);
		// Label index 2 belongs to key '3', so it presses Q.
		phone().keyPressed('3');
		waitForKeyQ();
		// Not in Portrait, 2 4 6 8 turn with the screen: 4 is Down, the label of 8
		new Settings(canvas).setPortraitMode(false);
		open("spectrum.sna");
		// Index 7 is key '8' and index 3 is key '4'.
		canvas.setKeyLabels("NNNwNNNqNNNN");
		phone().keyPressed('4');
		waitForKeyQ();
	}

	@Test
	public void typeTypesIntoTheMachine() throws Exception {
		open("spectrum.sna");
		command("Type");
		((TextBox) current()).setString("q");
		command("OK");
		waitForKeyQ();
	}

	@Test
	public void settingsScreenAppliesAndKeepsTheSettings() throws Exception {
		int height = canvas.getHeight();
		command("Settings");
		Form form = (Form) current();
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {false, true, true});
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		command("OK");
		assertEquals(Thread.MAX_PRIORITY, canvas.worker.getPriority());
		// Full screen leaves the canvas more height.
		assertTrue(canvas.getHeight() > height);
		Settings kept = new Settings(canvas);
		assertTrue(kept.isFullScreenMode() && kept.isAutoSaveEnabled() && !kept.isPortraitMode());
		assertEquals(Thread.MAX_PRIORITY, kept.getThreadPriority());
	}

	@Test
	public void pauseStopsTheMachineAndStartResumesIt() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// Lets the machine finish its current step before the count is taken.
		Thread.sleep(100);
		final long paused = canvas.elapsedTStates();
		Thread.sleep(100);
		assertEquals(paused, canvas.elapsedTStates());
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Phone.waitFor("the machine going on", () -> canvas.elapsedTStates() > paused);
	}

	@Test
	public void exitSavesTheKeysAndTheNextStartLoadsTheLastSnapshot() throws Exception {
		// Auto-save makes Exit keep the key labels and the snapshot for the next start.
		new Settings(canvas).setAutoSaveEnabled(true);
		open("spectrum.sna");
		canvas.setKeyLabel('1', 'q');
		phone().commandAction(find("Exit"), current());
		Phone.waitFor("MicroEmulator's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		settle(MIDletBridge.getCurrentMIDlet());
		// Started again as MicroEmulator starts a MIDlet
		SpectrumMIDlet next = new SpectrumMIDlet();
		MIDletBridge.getMIDletAccess(next).startApp();
		MIDletBridge.setCurrentMIDlet(next);
		started(next);
		waitForSnapshot(canvas);
		assertEquals('q', canvas.getKeyLabel('1'));
	}
}
