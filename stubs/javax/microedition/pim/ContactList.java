/*
 * Stand-in for a JSR-75 contact list (see PIM): the contacts of the text file it is opened on,
 * read again at every opening.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads one contact per non-blank line and splits the name at its last space into given and family
 * names; a null file gives an empty list.
 */
public class ContactList extends PIMList {

	private Vector contacts = new Vector();

	ContactList(String file) throws PIMException {
		if (file == null)
			return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() > 0)
					contacts.addElement(parse(line));
			}
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
	}

	private static Contact parse(String line) {
		String[] parts = line.split("\\|");
		Contact contact = new Contact();
		String name = parts[0].trim();
		if (name.length() > 0) {
			contact.addValue(Contact.FORMATTED_NAME, name, 0);
			int space = name.lastIndexOf(' ');
			String[] names = new String[2];
			names[Contact.NAME_GIVEN] = space < 0 ? name : name.substring(0, space);
			names[Contact.NAME_FAMILY] = space < 0 ? null : name.substring(space + 1);
			contact.addValue(Contact.NAME, names, 0);
		}
		for (int i = 1; i < parts.length; i++) {
			String number = parts[i].trim();
			boolean mobile = number.startsWith("mobile:");
			contact.addValue(Contact.TEL, mobile ? number.substring(7).trim() : number, mobile ? Contact.ATTR_MOBILE : 0);
		}
		return contact;
	}

	public Enumeration items() {
		return contacts.elements();
	}

	/**
	 * Does nothing here, unlike JSR-75, where a closed list then throws PIMException.
	 */
	public void close() {
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.TEL || field == Contact.FORMATTED_NAME;
	}

	public boolean isSupportedAttribute(int field, int attribute) {
		return field == Contact.TEL && attribute == Contact.ATTR_MOBILE;
	}
}
