/*
 * Keeps named StoredValue records in an RMS record store that is opened, or created, on
 * construction. save and load both find a record by its leading name through findRecordId, which
 * keeps one match and deletes any others. save then updates that record or adds a new one and
 * stores the new id back into the value.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreWrapper {

	private RecordStore store = null;

	public RecordStoreWrapper(String name) throws RecordStoreException {
		store = RecordStore.openRecordStore(name, true);
	}

	public final void save(StoredValue v) throws RecordStoreException {
		// An unknown id triggers a lookup, and the result, possibly NOT_FOUND_ID, is kept in the
		// value.
		if (v.getRecordId() == StoredValue.UNKNOWN_ID) {
			v.setRecordId(findRecordId(v.getName()));
		}
		if (v.getRecordId() == StoredValue.NOT_FOUND_ID) { //insert new
			System.out.println("[" + store.getName() + "] Inserting [" + v.getName() + "] ...");
			v.setRecordId(store.addRecord(v.getData(), 0, v.getData().length));
			System.out.println("[" + store.getName() + "] ...done [" + v.getRecordId() + "] [" + v.getData().length + " bytes]");
		} else {
			System.out.println("[" + store.getName() + "] Updating [" + v.getName() + "][" + v.getRecordId() + "]...");
			store.setRecord(v.getRecordId(), v.getData(), 0, v.getData().length);
			System.out.println("[" + store.getName() + "] ...done [" + v.getData().length + " bytes]");
		}
	}

	public final StoredValue load(String name) throws RecordStoreException {
		int id = findRecordId(name);
		if (id != StoredValue.NOT_FOUND_ID) {
			// When no record has the name, load returns null.
			return new StoredValue(name, id, store.getRecord(id));
		}
		return null;
	}

	private int findRecordId(String name) throws RecordStoreException {
		System.out.println("[" + store.getName() + "] Looking for [" + name + "] ...");
		// With no comparator, records come in the store's own order, so which duplicate survives
		// is whichever the enumeration yields first.
		RecordEnumeration enu = store.enumerateRecords(new KeyFilter(name), null, false);
		int result = StoredValue.NOT_FOUND_ID;
		while (enu.hasNextElement()) {
			// The first id is kept and later matches are deleted, so each name maps to one record.
			if (result == StoredValue.NOT_FOUND_ID) {
				System.out.println("[" + store.getName() + "] ...Found");
				result = enu.nextRecordId();
			} else {
				//remove duplicates if found
				try {
					store.deleteRecord(enu.nextRecordId());
					System.out.println("[" + store.getName() + "] Deleting duplicate record");
				} catch (Exception e) {
					System.out.println("[" + store.getName() + "] Failed deleting duplicate record");
				}
			}
		}
		if (result == StoredValue.NOT_FOUND_ID) {
			System.out.println("...Not Found");
		}
		return result;
	}
}
