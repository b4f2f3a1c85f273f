/*
 * Keeps user preferences and per-snapshot key labels in a record store named Config, each as a
 * StoredValue under a string name. Getters read through private helpers that fall back to false,
 * null or 0 when a record is missing or loading fails. Setters usually push the value to the
 * canvas first and then save it, and applySettings replays the stored values onto the canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class Settings {
	private GlyphGridCanvas canvas;
	private RecordStoreWrapper store;

	/**
	 * If the store cannot be opened, store stays null, so each later load or save throws inside
	 * its own try and is reported rather than propagated.
	 */
	public Settings(GlyphGridCanvas canvas) {
		this.canvas = canvas;
		try {
			this.store = new RecordStoreWrapper("Config");
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	public final String getLastSnapshotUrl() {
		return readString("lastSnapshotUrl");
	}

	public final void setLastSnapshotUrl(String value) {
		try {
			StoredValue v = new StoredValue("lastSnapshotUrl");
			v.writeStrings(new String[] {value});
			store.save(v);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	public final boolean isPortraitMode() {
		return readBoolean("portraitMode");
	}

	public final boolean isFullScreenMode() {
		return readBoolean("fullScreenMode");
	}

	public final boolean isAutoSaveEnabled() {
		return readBoolean("autoSaveEnabled");
	}

	public final void setPortraitMode(boolean b) {
		canvas.setLandscape(b);
		writeBoolean("portraitMode", b);
	}

	public final void setFullScreenMode(boolean b) {
		canvas.setFullScreenMode(b);
		writeBoolean("fullScreenMode", b);
	}

	public final int getThreadPriority() {
		int p = readInt("threadPriority");
		// Only MIN, NORM or MAX priority is accepted; a missing record reads as 0 and so becomes
		// NORM_PRIORITY.
		if (p != Thread.MIN_PRIORITY && p != Thread.NORM_PRIORITY && p != Thread.MAX_PRIORITY) {
			p = Thread.NORM_PRIORITY;
		}
		return p;
	}

	public final void setThreadPriority(int priority) {
		canvas.setThreadPriority(priority);
		try {
			StoredValue v = new StoredValue("threadPriority");
			v.writeInts(new int[] {priority});
			store.save(v);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	public final void setAutoSaveEnabled(boolean b) {
		writeBoolean("autoSaveEnabled", b);
	}

	/**
	 * Maps a snapshot path to its key-label record name: for snapshots/Game.Z80 the slash is at
	 * index 9, so the key is keys__game.z80. A slash at index 0 or at the end keeps the whole
	 * name, lowercased.
	 */
	private static String keyFor(String name) {
		String s = null;
		if (name != null && name.length() != 0) {
			int a = name.lastIndexOf('/');
			if (a > 0 && a < name.length() - 1) {
				//extract the last bit
				s = name.substring(a + 1);
			} else {
				s = name;
			}
			//make it lower case
			s = s.toLowerCase();
		}
		return "keys__" + s;
	}

	public final void saveCharArray(String snapshotUrl) {
		if (snapshotUrl == null || snapshotUrl.length() == 0) {
			return;
		}
		try {
			StoredValue v = new StoredValue(keyFor(snapshotUrl));
			char[] data = canvas.getKeyLabels();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Record layout is the record name in UTF followed by one char per key label; if
				// writing fails an alert is shown and the value is still saved.
				dos.writeUTF(v.getName());
				for (int i = 0; i < data.length; i++) {
					dos.writeChar(data[i]);
				}
				v.setDataFrom(baos);
			} catch (Exception e) {
				ErrorReporter.showErrorMessage("Error writing char array", e);
			}
			store.save(v);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	public final void loadCharArray(String snapshotUrl) {
		if (snapshotUrl == null || snapshotUrl.length() == 0) {
			return;
		}
		try {
			StoredValue v = store.load(keyFor(snapshotUrl));
			if (v != null) {
				// Reads exactly as many chars as the canvas currently has key labels, so the saved
				// array must match that size.
				canvas.setKeyLabelArray(v.readChars(canvas.getKeyLabels().length));
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	private boolean readBoolean(String name) {
		try {
			StoredValue v = store.load(name);
			if (v != null) {
				// A missing record gives false, as does any failure, which is also shown in an
				// alert.
				return v.readBooleans(1)[0];
			} else {
				return false;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
		return false;
	}

	private void writeBoolean(String name, boolean b) {
		try {
			StoredValue v = new StoredValue(name);
			boolean[] data = {b};
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Same layout as the key labels: the name in UTF, then the single boolean.
				dos.writeUTF(v.getName());
				for (int i = 0; i < data.length; i++) {
					dos.writeBoolean(data[i]);
				}
				v.setDataFrom(baos);
			} catch (Exception e) {
				ErrorReporter.showErrorMessage("Error writing boolean array", e);
			}
			store.save(v);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	private String readString(String name) {
		String result = null;
		try {
			StoredValue v = store.load(name);
			if (v != null) {
				result = v.readStrings(1)[0];
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
		return result;
	}

	private int readInt(String name) {
		int result = 0;
		try {
			StoredValue v = store.load(name);
			if (v != null) {
				int[] ints = v.readInts(1);
				if (ints.length > 0) {
					result = ints[0];
				}
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
		return result;
	}

	public final void applySettings() {
		// Each setter both applies the stored value to the canvas and writes it back; audioEnabled
		// is only read and rewritten unchanged.
		setPortraitMode(isPortraitMode());
		boolean audioEnabled = readBoolean("audioEnabled");
		writeBoolean("audioEnabled", audioEnabled);
		setFullScreenMode(isFullScreenMode());
		setThreadPriority(getThreadPriority());
	}
}
