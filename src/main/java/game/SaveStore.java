package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
	private final static String storeName="gamesg2005";
	
	private static RecordStore store=null;
	
	/**
	 * Created once; the constructor opens the store and seeds it, so record 1 exists before
	 * readRecord or writeRecord.
	 */
	private static SaveStore instance=null;
   
	
	
	/**returns SaveStore object, initializes RecordStore.*/
	public static SaveStore getInstance()throws RecordStoreException {
		if (instance==null) {
			instance=new SaveStore();
		}
		return instance;
	}
	

	private SaveStore() throws RecordStoreException {
		openStore();
		// In a new store the first added record gets ID 1, the one GameScreen reads and writes.
		if (store.getNumRecords()==0) { //newly created
			initStore();
		}
	}
	
	
	/** opens the record store, creating it if needed. */
	public static void openStore() throws RecordStoreException {
		// Repeated opens reuse the open store; closeStore clears it so the next call reopens.
		if (store==null) {
			store=RecordStore.openRecordStore(storeName,true);
		}
	}


	/** closeStore method. */
	public static void closeStore() throws RecordStoreException {
		if (store!= null) {
			store.closeRecordStore();
			store = null;
		}
	}
	

	/** resets the recordstore.*/
	private void resetStore() throws RecordStoreException {
		// close it first
		closeStore();		
		// A missing store is not an error here.
		try {
			// delete it
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
			// This isn't an issue.
		}

		// open it again
		openStore();
	}
	
	/** initialises the recordstore with default details.
	* */
	private void initStore() throws RecordStoreException {
		resetStore();
		appendRecord("");
	}
	
	
	/**
	 * specifies the record to read
	 * 
	 * @return contents of the record
	 * 
	 * @throws RecordStoreException
	 */

	public String readRecord(int num) throws RecordStoreException {
			byte[] data = store.getRecord(num);
			if (data != null && data.length != 0) {
				return new String(data);
			}
		return "";
	}

	/**
	 * specifies the record to write to
	 * 
	 * @param num
	 *            the number of the record to write
	 * @param data
	 *            the data to write
	 * 
	 * @throws RecordStoreException
	 */	
	public void writeRecord(int num, String data) throws RecordStoreException {
		replaceRecord(num, data);
	}
	
	
	/** private appendRecord method used for initalisation. */
	private void appendRecord(String data) throws RecordStoreException {
		if (data == null || data.length() == 0) {
			// RecordStore accepts a null array with length 0, giving an empty record.
			store.addRecord(null, 0, 0);
		} else {
			byte[] b=data.getBytes();
			store.addRecord(b, 0, b.length);

		}
	}
	
	/** private replaceRecord method used for replacing data.*/
	private void replaceRecord(int num, String data)  throws RecordStoreException {	
		if (data == null || data.length() == 0) {
			// Zero bytes are written; emptyRecord only supplies a non-null array.
			store.setRecord(num, emptyRecord, 0, 0);
		} else {	
			byte[] b=data.getBytes();
			store.setRecord(num, b, 0, b.length);
		}
	}
	
	private final static byte[] emptyRecord=new byte[8];


}
