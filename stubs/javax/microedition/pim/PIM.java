/*
 * Stand-in for the phone's contact list (JSR-75 PIM), with only the members the AddressBook
 * plug-in calls. It holds one contact list, read from the plain text file named by the system
 * property "pim.contacts": one contact a line, "Name|number|mobile:number|...", where a number
 * written "mobile:..." carries ATTR_MOBILE. No file, or no property, gives an empty list.
 * Not part of the MIDlet jar.
 */
package javax.microedition.pim;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static PIM instance;

	public static synchronized PIM getInstance() {
		if (instance == null)
			instance = new PIM() {
			};
		return instance;
	}

	public String[] listPIMLists(int listType) {
		return new String[] { "Contacts" };
	}

	public PIMList openPIMList(int listType, int mode, String name) throws PIMException {
		if (listType != CONTACT_LIST || !"Contacts".equals(name))
			throw new PIMException("No such list: " + name);
		return new ContactList(System.getProperty("pim.contacts"));
	}
}
