/*
 * Keeps string settings in a Hashtable, loaded from record 1 of the record store named "Store_"
 * plus storeName, with the MIDlet's application properties as a fallback for missing keys. One
 * shared instance is built by init and read through getInstance. The put and remove methods only
 * change memory and set dirty, and save writes the whole table back. The record holds an int count
 * followed by that many UTF key/value pairs, written by save and read by load in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PersistentSettings {
	private MIDlet midlet;
	private boolean dirty = false;
	private Hashtable values = new Hashtable();
	public String storeName;
	private static PersistentSettings instance;
	/**
	 * Only the first call builds the instance, so its storeName wins and later arguments are
	 * ignored. Store errors from the constructor's load propagate out of that first call.
	 */
	public static synchronized PersistentSettings init(MIDlet m, String storeName) throws IOException, RecordStoreException {
		if (instance == null)
			instance = new PersistentSettings(m, storeName);
		return instance;
	}
	/**
	 * Returns null until init has succeeded, so callers must check it.
	 */
	public static PersistentSettings getInstance() {
		return instance;
	}
	private PersistentSettings(MIDlet m, String storeName) throws IOException, RecordStoreException {
		midlet = m;
		this.storeName = storeName;
		load();
	}
	/**
	*	Reads a cached value, falling back to the MIDlet's application property.
	**/
	private synchronized String getProperty(String key) {
		String v = (String)values.get(key);
		// A value found in the application properties is cached without setting dirty, so it
		// reaches the store only when another change or save(true) writes the table.
		if (v == null && midlet != null) {
			v = midlet.getAppProperty(key);
			if (v != null)
				values.put(key, v);
		}
		return v;
	}
	public boolean getBoolean(String key, boolean defaultValue) {
		String v = getProperty(key);
		// Only "true" or "1" give true; any other stored text gives false rather than the default.
		if (v != null)
			return (v.equals("true") || v.equals("1"));
		else
			return defaultValue;
	}
	public int getInt(String key, int defaultValue) {
		String v = getProperty(key);
		if (v != null) {
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException ex) {
				return defaultValue;
			}
		}
		else
			return defaultValue;
	}
	public String getString(String key, String defaultValue) {
		Object v = getProperty(key);
		return (v != null) ? v.toString() : defaultValue;
	}
	public synchronized void clearStore() {
		try {
			// Deleting and reloading leaves an empty table and a fresh store; if the delete
			// throws, the exception is swallowed and the in-memory values stay as they were.
			RecordStore.deleteRecordStore("Store_" + storeName);
			load();
		} catch (Exception ex) {
		}
	}
	private synchronized void load() throws IOException, RecordStoreException {
		RecordStore rs = null;
		DataInputStream dis = null;
		// Reloading drops any unsaved in-memory changes.
		dirty = false;
		values.clear();
		try {
			rs = RecordStore.openRecordStore("Store_" + storeName, true);
			if (rs.getNumRecords() == 0) {
				// Create slot 1 in the new store
				byte[] buf = new byte[1];
				// Adds a zero-length record so that record ID 1 exists, because save opens without
				// creating and only replaces record 1.
				rs.addRecord(buf, 0, 0);
			}
			else {
				byte[] buf = rs.getRecord(1);
				// A record with no data comes back as null, which is what the empty slot added
				// above gives, so the table simply stays empty.
				if (buf != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(buf);
					dis = new DataInputStream(bais);
					int i = dis.readInt();
					while (i-- > 0) {
						String k = dis.readUTF();
						String v = dis.readUTF();
						values.put(k, v);
					}
				}
			}
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e) {}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
		}
	}
	/**
	*	Save to persistent store.
	**/
	public synchronized void save(boolean forceWrite) {
		// Nothing is written unless a change is pending or the caller forces it.
		if (!(dirty || forceWrite))
			return;
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(values.size());
			Enumeration e = values.keys();
			while (e.hasMoreElements()) {
				String k = (String) e.nextElement();
				String v = values.get(k).toString();
				dos.writeUTF(k);
				dos.writeUTF(v);
			}
			byte[] buf = baos.toByteArray();
			// Opening with create false relies on load having made the store. Any failure is
			// swallowed and leaves dirty set, so a later save tries again.
			rs = RecordStore.openRecordStore("Store_" + storeName, false);
			rs.setRecord(1, buf, 0, buf.length);
			dirty = false;
		} catch (Exception ex) {
		} finally {
			try {
				dos.close();
			} catch (Exception e) {}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
		}
	}
	/**
	 * Stored as decimal text, which getInt parses back.
	 */
	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}
	public synchronized void remove(String key) {
		if (key == null)
			return;
		Object o = values.remove(key);
		if (o != null)
			dirty = true;
	}
	public synchronized boolean putString(String key, String value) {
		if (key == null)
			return false;
		Object o = values.get(key);
		// An equal value neither sets dirty nor returns true. A null value reaches Hashtable.put,
		// which throws a NullPointerException.
		if (o == null || !o.equals(value)) {
			values.put(key, value);
			dirty = true;
			return true;
		}
		return false;
	}
	/**
	 * Returns the live table, so edits made through it skip the dirty flag.
	 */
	public Hashtable getValues() {
		return values;
	}
}
