package com.brimelia.plugins;

import com.flurry.agent.Agent;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import unnamed.Localizer;
import unnamed.UiElement;
import unnamed.UiHelper;

/**
 * The AddressBook element may be used to display the AddressBook of the target system
 * If available, all of the AddressBook entries are displayed
 * Contact are displayed by :
 * 	-Name
 *  -Phone numbers, mobile numbers first
 * Reading the AddressBook is handled in a separate thread
 * 
 * - ATTRIBUTES -
 * 
 * title	(string)	Generic UI Element attribute, which is used to display the title of the AddressBook List
 * 
 * - CALLBACKS -
 * 
 * onContactSelected	void onContactSelected( string Name_PhoneNumber )
 * 		Called when a command of the list is chosen; it is passed the selected entry
 * 		for the select command, or an empty string otherwise
 * 
 * - FUNCTIONS -
 * 
 * getContacts()		array AddressBookEntries()
 * 		Returns an array of Contact entries, each entry being a string for now
 * 
 */
public class AddressBook extends UiElement implements CommandListener {

	private List list = null;
	/**
	 * Runs queued ContactTasks one at a time, in arrival order, on a single background thread. An
	 * exception from one task is dropped so that the next task still runs.
	 */
	private class TaskQueue implements Runnable {
		private volatile boolean running;
		private final Vector queue;
		private final AddressBook owner;

		TaskQueue(AddressBook owner) {
			this.owner = owner;
			running = true;
			queue = new Vector();
			new Thread(this).start();
		}
		
		/**
		 * The task is added to the queue before notify, so the woken worker finds it in the queue.
		 */
		public void enqueue(ContactTask task) {
			queue.addElement(task);
			synchronized (this) {
				notify();	
			}
		}

		public void run() {
			try {
				while (running) {
					while (queue.size() > 0) {
						try {
							((ContactTask) queue.firstElement()).execute();
						}
						catch (Exception e) {
						}
						// The task stays at the head of the queue until execute returns, and only
						// then is it removed.
						queue.removeElementAt(0);
					}
					synchronized (this) {
						try {
							if (queue.size() == 0) wait();
						}
						catch (InterruptedException wie) {
						}
					}
				}
			} catch (Throwable t) {
				Agent.doLogException(t, 120);
			}
		}
	}
	
	/**
	 * The worker thread starts as soon as an AddressBook is constructed, before "init" is called.
	 */
	private TaskQueue worker = new TaskQueue(this);

	private Command selectCommand = null;
	private Command cancelCommand = null;

	public boolean applyAttribute(String aName, Object aValue) {
		super.applyAttribute(aName, aValue);

		if (aName.equals("title") && aValue != null && list != null) {
			list.setTitle((String)aValue);
		}

		return true;
	}

	public Object lookup(String funcName, Vector args) {
		Object result = null;

		if (funcName.equals("init")) {
			// Each "init" builds a new list. EXCLUSIVE mode keeps at most one entry selected.
			list = new List((String) attributes.get("title"), List.EXCLUSIVE);
			selectCommand = new Command(Localizer.getLine(0), Command.OK, 1);
			cancelCommand = new Command(Localizer.getLine(1), Command.CANCEL, 1);
			list.addCommand(selectCommand);
			list.addCommand(cancelCommand);
			list.setCommandListener(this);
			if (isAddressBookAvailable() == false) {
				// redisplay message
				list.append("API to access address book is not available !", null);
			} else {
				// Contacts are read on the worker thread, not on the caller's thread.
				// The ticker is set before the task is queued, and ContactLoader clears it.
				list.setTicker(new Ticker("Retrieve contacts..."));
				worker.enqueue(new ContactLoader(this, null));
			}
		} else if (funcName.equals("show")) {
			context.app.getDisplay().setCurrent(Agent.doScreenChanged(list));
		} else if (funcName.equals("getContacts")) {
			result = getContacts();
		} else {
			result = super.lookup(funcName, args);
		}

		return (result);
	}

	private void reset() {
		list.deleteAll();
		list = null;
		selectCommand = null;
		cancelCommand = null;
	}

	//get the contact name/number of the selected item from the list
	private String getSelectedContact() {
		// An empty list gives -1, so an empty string is passed to the script.
		int sel = list.getSelectedIndex();
		return (sel == -1) ? "" : list.getString(sel);
	}

	/**
	 * Any command closes the list. The script gets the selected entry for select and "" otherwise.
	 * The list is then reset and the midlet screen is restored.
	 */
	public void commandAction(Command c, Displayable s) {

		try {

			Vector v = new Vector();

			if (c == selectCommand)
				v.addElement(getSelectedContact());
			else
				v.addElement("");

			try {
				// Script errors are ignored so that the reset and the screen switch still happen.
				context.scripts.callFunction("onContactSelected", v);
			} catch (Exception e) {
			}

			// After this the list is null, so "init" must run again before "show" or
			// "getContacts".
			reset();
	
			context.app.getDisplay().setCurrent(Agent.doScreenChanged(context.app));

		} catch (Throwable t) {
			Agent.doLogException(t, 2263);
		}
	}

	private boolean isAddressBookAvailable(){		
		   return "1.0".equals(System.getProperty("microedition.pim.version")); 
	}
	
	public AddressBook() {
	}

	/**
	 * Returns the rows currently in the list, in display order, including any message rows.
	 */
	public Vector getContacts(){
		Vector contacts=new Vector(1);
		
		for (int i=0;i<list.size();i++)
			contacts.addElement(list.getString(i)); 
		
		return contacts;
	}

	private void loadContactList(String pimName) throws PIMException, SecurityException{
		ContactList cl = null;
	
		try {
			cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,PIM.READ_ONLY, pimName);
		
			// Both NAME and TEL fields are required. Otherwise a single message row is shown.
			if (cl.isSupportedField(Contact.NAME) && cl.isSupportedField(Contact.TEL)) {
				Enumeration contacts = cl.items();

				String displayName;
				Vector nums=new Vector(1);
				
				for (;contacts.hasMoreElements();) {
					Contact contact = (Contact)contacts.nextElement();
					displayName=null;
					
					// FORMATTED_NAME is preferred. The NAME array is the fallback, read as given
					// name (index 1), then a space, then family name (index 0).
					if(cl.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME)>0)
						displayName=contact.getString(Contact.FORMATTED_NAME,0);

					if( displayName == null && cl.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) != 0){
						String [] nameParts=contact.getStringArray(Contact.NAME,0);

						if(nameParts != null ){
							StringBuffer sb=new StringBuffer();
							
							if( nameParts[Contact.NAME_GIVEN] != null )
								sb.append(nameParts[Contact.NAME_GIVEN]);
							
							if( nameParts[Contact.NAME_FAMILY] != null ){
								if(sb.length() != 0)
									sb.append(" ");
								
								sb.append(nameParts[Contact.NAME_FAMILY]);
							}
							
							displayName=sb.toString();
						}
					}

					// mobile numbers are listed first when the attribute is supported
					for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
						int attributes = contact.getAttributes(Contact.TEL, i);
						String number = contact.getString(Contact.TEL, i);

						// A mobile number is inserted at index 0, so mobiles come before other
						// numbers. Of several mobiles, the last one read comes first.
						if (cl.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
							if ((attributes & Contact.ATTR_MOBILE) != 0)
								nums.insertElementAt(number, 0);
							else {
								nums.addElement(number);
							}
						} else {
							nums.addElement(number);
						}
					}
					
					if (displayName == null)
						displayName = "";

					// Names longer than 20 characters become 17 characters plus "...". A
					// 25-character name becomes a 20-character one.
					if(displayName.length()>20)
						displayName=displayName.substring(0, 17)+"...";

					// One row per number, so a contact with no numbers gets no row. A name without
					// a space is followed by two spaces.
					for(int i=0;i<nums.size();i++)
						list.append(displayName+(displayName.indexOf(" ")==-1 ? "  " : " ")+nums.elementAt(i), null);

					// The number buffer is shared by all contacts, so it is cleared before the
					// next one.
					nums.removeAllElements();
				}

			} else {
				list.append("Contact list required items not supported", null);
			}
		} catch (Exception e) {
			list.append("Error while reading contact list", null);
			UiHelper.logError(e.toString());
		} finally {
			// The list is closed even after an error row has been added.
			if (cl != null) cl.close();
		}
	}

	public static void readContactList(AddressBook book, String pimName) throws PIMException, SecurityException {
		book.loadContactList(pimName);
	}

	public static List getList(AddressBook book) {
		return book.list;
	}
}
