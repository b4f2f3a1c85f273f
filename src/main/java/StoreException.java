/*
 * Record store exception that StoredValue raises when its bytes cannot be read back.
 */
import javax.microedition.rms.RecordStoreException;

public final class StoreException extends RecordStoreException {
	public StoreException() {
	}

	public StoreException(String msg) {
		super(msg);
	}
}
