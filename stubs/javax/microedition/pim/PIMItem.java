/* Stand-in for a JSR-75 PIM item (see PIM): fields hold strings, string arrays and attributes. */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps each field's values in the order they were added, each paired with its attributes, and
 * reads them back by index; an absent field counts zero.
 */
public abstract class PIMItem {

	/** field -> Vector of Object[] { value, Integer attributes } */
	private final Hashtable fields = new Hashtable();

	void addValue(int field, Object value, int attributes) {
		Vector values = (Vector) fields.get(new Integer(field));
		if (values == null)
			fields.put(new Integer(field), values = new Vector());
		values.addElement(new Object[] { value, new Integer(attributes) });
	}

	private Object[] entry(int field, int index) {
		Vector values = (Vector) fields.get(new Integer(field));
		if (values == null || index < 0 || index >= values.size())
			throw new IndexOutOfBoundsException("field " + field + " index " + index);
		return (Object[]) values.elementAt(index);
	}

	public int countValues(int field) {
		Vector values = (Vector) fields.get(new Integer(field));
		return values == null ? 0 : values.size();
	}

	public String getString(int field, int index) {
		return (String) entry(field, index)[0];
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) entry(field, index)[0];
	}

	public int getAttributes(int field, int index) {
		return ((Integer) entry(field, index)[1]).intValue();
	}
}
