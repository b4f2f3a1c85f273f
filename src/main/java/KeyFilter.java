/*
 * Record filter that passes records whose leading UTF string equals a given key, ignoring case.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

public final class KeyFilter implements RecordFilter {
	private String key;

	public KeyFilter(String key) {
		this.key = key;
	}

	public final boolean matches(byte[] candidate) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
			// Only the leading name is read, and unreadable records are reported and rejected.
			String key = dis.readUTF();
			return key.equalsIgnoreCase(this.key);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
		return false;
	}
}
