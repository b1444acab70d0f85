/*
 * Base script object that keeps named attributes in a Hashtable, exposed through get, put and
 * keys. It holds a single ChangeListener as owner. Its lookup is the fallback for subclasses.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Component implements KeyValueStore {

	public Hashtable attributes = new Hashtable();

	/**
	 * Only one listener is held, and addListener replaces any earlier one.
	 */
	public ChangeListener owner = null;

	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append(getClass().getName() + " .." );
		for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			text.append(" Keys:" + key + " Val:" + attributes.get(key));
		}
		return text.toString();
	}

	public Object get(String key) {
		return attributes.get(key);
	}

	public void put(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * Prints the call and returns this component, so an unrecognised method name evaluates to the
	 * object itself instead of failing.
	 */
	public Object lookup(String name, Vector params) throws ScriptException {
		System.out.print("Calling :" + name + " on:" + params);
		return this;
	}

	public Enumeration keys() {
		return attributes.keys();
	}

	public void addListener(ChangeListener l) {
		owner = l;
	}
}
