/*
 * Checks that settings and key labels written through one Settings and canvas are read back by a
 * fresh Settings on a new canvas. The emulator is started once beforehand, so storage calls run
 * inside it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void settingsAndKeyLabelsAreKeptInTheRecordStore() {
		GlyphGridCanvas canvas = new GlyphGridCanvas();
		Settings settings = new Settings(canvas);
		settings.setPortraitMode(true);
		settings.setFullScreenMode(true);
		settings.setAutoSaveEnabled(true);
		settings.setThreadPriority(Thread.MAX_PRIORITY);
		settings.setLastSnapshotUrl("file:///root1/Games/Manic.SNA");
		canvas.setKeyLabels("qaopm");
		// Stores the canvas's current key labels under this snapshot URL.
		settings.saveCharArray("file:///root1/Games/Manic.SNA");

		GlyphGridCanvas next = new GlyphGridCanvas();
		Settings kept = new Settings(next);
		assertTrue(kept.isPortraitMode());
		assertTrue(kept.isFullScreenMode());
		assertTrue(kept.isAutoSaveEnabled());
		assertEquals(Thread.MAX_PRIORITY, kept.getThreadPriority());
		assertEquals("file:///root1/Games/Manic.SNA", kept.getLastSnapshotUrl());
		// This URL differs from the saved one in folder and letter case, yet the assertions below
		// expect the saved labels.
		kept.loadCharArray("file:///root2/manic.sna");
		assertEquals('o', next.getKeyLabel('3'));
		assertEquals('N', next.getKeyLabel('#'));
	}
}
