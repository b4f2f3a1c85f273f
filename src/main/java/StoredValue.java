/*
 * Holds a named record's bytes and its RMS record id. Each write method serialises the name with
 * writeUTF and then the values, replacing data. Read methods open a reader that skips that name
 * and decode values in order, so values must be read with the type they were written with. Two
 * negative sentinels stand for "not looked up yet" and "looked up but absent".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StoredValue {
	/**
	 * RMS record ids start at 1, so these negative sentinels cannot collide with real ids.
	 */
	public static final int UNKNOWN_ID = -9998;
	public static final int NOT_FOUND_ID = -9999;
	private int recordId;
	private String name;
	private byte[] data;

	public StoredValue(String name) {
		this.name = name;
		// New values start as unknown, so save searches by name before inserting.
		this.recordId = UNKNOWN_ID;
		this.data = null;
	}

	public StoredValue(String name, int recordId, byte[] data) {
		this.recordId = recordId;
		this.name = name;
		this.data = data;
	}

	public final int getRecordId() {
		return recordId;
	}

	public final void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public final String getName() {
		return name;
	}

	public final byte[] getData() {
		return data;
	}

	public final void writeStrings(String[] values) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// This leading name is what KeyFilter matches on.
			dos.writeUTF(name);
			for (int i = 0; i < values.length; i++) {
				dos.writeUTF(values[i]);
			}
			setDataFrom(baos);
		} catch (Exception e) {
			// On a write failure the error is reported and the earlier data is left unchanged.
			ErrorReporter.showErrorMessage("Error writing String array", e);
		}
	}

	public final String[] readStrings(int numRecords) throws StoreException {
		DataInputStream input = openReader();
		String[] values = new String[1];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readUTF();
			}
		} catch (IOException e) {
			throw new StoreException("Error reading String array: " + e);
		}
		return values;
	}

	public final void writeInts(int[] values) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(name);
			for (int i = 0; i < values.length; i++) {
				dos.writeInt(values[i]);
			}
			setDataFrom(baos);
		} catch (Exception e) {
			ErrorReporter.showErrorMessage("Error writing int array", e);
		}
	}

	public final int[] readInts(int numRecords) throws StoreException {
		DataInputStream input = openReader();
		int[] values = new int[1];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readInt();
			}
		} catch (IOException e) {
			throw new StoreException("Error reading int array: " + e);
		}
		return values;
	}

	/**
	 * Reads size chars after the name header, and data that ends too soon raises StoreException.
	 */
	public final char[] readChars(int size) throws StoreException {
		DataInputStream input = openReader();
		char[] values = new char[size];
		try {
			for (int i = 0; i < size; i++) {
				values[i] = input.readChar();
			}
		} catch (IOException e) {
			throw new StoreException("Error reading char array:" + e);
		}
		return values;
	}

	public final boolean[] readBooleans(int numRecords) throws StoreException {
		DataInputStream input = openReader();
		boolean[] values = new boolean[1];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = input.readBoolean();
			}
		} catch (IOException e) {
			throw new StoreException("Error reading boolean array: " + e);
		}
		return values;
	}

	/**
	 * Skips the leading name so that readers begin at the first value.
	 */
	private DataInputStream openReader() {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			dis.readUTF();
		} catch (IOException e) {
			ErrorReporter.showError(e);
			return null;
		}
		return dis;
	}

	public final void setDataFrom(ByteArrayOutputStream baos) {
		// Keeps a copy of the buffer's bytes as they are at this moment.
		this.data = baos.toByteArray();
	}
}
