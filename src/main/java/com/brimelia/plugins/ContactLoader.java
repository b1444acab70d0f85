package com.brimelia.plugins;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import unnamed.UiHelper;

public class ContactLoader implements ContactTask {
	private final AddressBook book;

	private ContactLoader(AddressBook book) {
		this.book = book;
	}
	
	/**
	 * Reads every contact list the device reports, in order, into the same list. The ticker is
	 * cleared in every case, also when a PIM, security or other exception escapes.
	 */
	public void execute() {
		try {
			String[] contactLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
			if (0 != contactLists.length) {
				for (int i = 0; i < contactLists.length; i++) {
					AddressBook.readContactList(book, contactLists[i]);
				}
			} else {
				// Handle case of No ContactLists available
				AddressBook.getList(book).append("No Contact lists available", null);
			}
		} catch (PIMException pe) {
			System.err.println("PIMException !!\n" + pe.getReason());
		} catch (SecurityException se) {
			System.err.println("SecurityException !!\n" + se.getMessage());
		} catch (Exception e) {
			UiHelper.logError(e.toString());
		} finally {
			AddressBook.getList(book).setTicker(null);
		}
	}

	/**
	 * args is accepted but not used.
	 */
	public ContactLoader(AddressBook book, LoaderArgs args) {
		this(book);
	}
}
