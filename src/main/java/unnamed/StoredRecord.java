package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public class StoredRecord {

	public String label = "";

	public String uri = "";

	public String description = "";

	public String linkMd5 = "";

	public String pubDate = "";

	public int seen = 0;

	public int index = 0;

	// each entry uses two records: binary data first, text right after it
	public int dataRecordId() {
		return 2 + (index << 1);
	}

	private int textRecordId() {
		return 3 + (index << 1);
	}

	/**
	 * Returns null when the store or the record cannot be opened, because every exception is
	 * swallowed.
	 */
	public byte[] readData(String rssId) {
		byte[] result = null;
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(RssFeedElement.storeName(rssId), false);
			result = r.getRecord(dataRecordId());
			r.closeRecordStore();
		} catch (Exception ex) {
			// a missing record leaves the store open
			try { if (r != null) r.closeRecordStore(); } catch (Exception e) { }
		}
		return result;
	}

	public String readText(String rssId) {
		String result = "";
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(RssFeedElement.storeName(rssId), false);
			byte[] val = r.getRecord(textRecordId());
			if (val != null) {
				result = new String(val);
			}
			r.closeRecordStore();
		} catch (Exception ex) {
			// a missing record leaves the store open
			try { if (r != null) r.closeRecordStore(); } catch (Exception e) { }
		}
		return result;
	}

	/**
	 * Layout: label, uri and linkMd5, each as a 2-byte length then its bytes, then seen in one byte.
	 * This order must match toBytes.
	 */
	public void parse(byte[] data) {
		int pos = 0;
		int length = UiHelper.readInt(data, pos, 2);
		pos += 2;
		label = new String(data, pos, length);
		pos += length;
		length = UiHelper.readInt(data, pos, 2);
		pos += 2;
		uri = new String(data, pos, length);
		pos += length;
		length = UiHelper.readInt(data, pos, 2);
		pos += 2;
		linkMd5 = new String(data, pos, length);
		pos += length;
		seen = UiHelper.readInt(data, pos, 1);
		pos += 1;
	}

	/**
	 * Lengths count encoded bytes, not characters. description and pubDate are not written.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte val[] = null;
			val = label.getBytes();
			UiHelper.writeInt(out, val.length, 2);
			out.write(val);
			val = uri.getBytes();
			UiHelper.writeInt(out, val.length, 2);
			out.write(val);
			val = linkMd5.getBytes();
			UiHelper.writeInt(out, val.length, 2);
			out.write(val);
			UiHelper.writeInt(out, seen, 1);
		} catch (Exception ex) {
			// ignore
		}
		return out.toByteArray();
	}

}
