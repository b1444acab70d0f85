/*
 * Tests the AddressBook element of a widget through its script. open writes the contacts to a
 * temporary file, points pim.contacts at it, parses a widget whose pick, rows and
 * onContactSelected functions drive the element and record into the log element, and waits for the
 * list. press delivers OK or Cancel straight to the element's commandAction, and the assertions
 * read what the script wrote into log. cancelAndDelete closes any list still open and clears the
 * property after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import com.brimelia.plugins.AddressBook;

/**
 * The AddressBook plug-in of a widget document: its script opens the list of the phone's contacts
 * (the stand-in reads the file named by pim.contacts) and gets the chosen row back.
 */
public class AddressBookTest {

	private DashboardCanvas app;
	private Widget widget;
	private AddressBook book;

	@After
	public void cancelAndDelete() throws Exception {
		// Cancel is pressed only while a list is still open, since press needs that list to find
		// its commands.
		if (book != null && AddressBook.getList(book) != null)
			press(Command.CANCEL);
		if (widget != null)
			widget.onInit();
		// Removing the property keeps this file from being read by later tests.
		System.getProperties().remove("pim.contacts");
	}

	/** Writes the contacts file, then runs the widget's pick(): init() and show(), as w/contacts does. */
	private List open(String contacts) throws Exception {
		File file = File.createTempFile("contacts", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(contacts.getBytes("UTF-8"));
		out.close();
		System.setProperty("pim.contacts", file.getPath());
		app = Emulator.start();
		widget = new Widget(app);
		String xml = "<widget name=\"c\"><AddressBook name=\"book\" title=\"Contacts\"/><elem name=\"log\"/><script><![CDATA[\n"
				+ "function pick()\n  book.init()\n  book.show()\nendfunction\n"
				+ "function rows()\n  log.rows = book.getContacts()\nendfunction\n"
				+ "function onContactSelected(row)\n  log.row = row\n  if strlen(row) > 0 then\n"
				+ "    var parts = explode(row, \" \")\n    log.number = elemAt(parts, arrayLen(parts) - 1)\n"
				+ "    smsSend(log.number, \"Hello\")\n  endif\nendfunction\n]]></script></widget>";
		widget.parseWidget("c/main.xml", new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		book = (AddressBook) widget.getChildByName("book");
		widget.scripts.callFunction("pick", new Vector());
		final List list = AddressBook.getList(book);
		Emulator.waitFor(() -> list.getTicker() == null);
		return list;
	}

	private Object rows() {
		widget.scripts.callFunction("rows", new Vector());
		return widget.getChildByName("log").readAttribute("rows");
	}

	/** OK or Cancel of the list, delivered to its listener as the device does. */
	private void press(int type) throws Exception {
		List list = AddressBook.getList(book);
		// getCommands is not public on Displayable, so reflection is the way to reach the list's
		// commands.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(list);
		// Every command of the requested type is delivered, in the order the list holds them.
		for (int i = 0; i < all.size(); i++)
			if (((Command) all.elementAt(i)).getCommandType() == type)
				book.commandAction((Command) all.elementAt(i), list);
	}

	private static void shown(final Displayable screen) throws Exception {
		Emulator.waitFor(() -> UiHelper.display.getCurrent() == screen);
	}

	private Object log(String name) {
		return widget.getChildByName("log").readAttribute(name);
	}

	@Test
	public void listShowsEachNumberOfTheFileMobileFirstWithLongNamesCut() throws Exception {
		List list = open("Alice Martin|mobile:+331\nBob Durand|+332|mobile:+333\n"
				+ "Maximilien-Alexandre de la Fontaine|mobile:+334\n");
		shown(list);
		assertEquals("Contacts", list.getTitle());
		// Mobile numbers come before the others, so Bob gives +333 then +332; a name over 20
		// characters keeps 17 plus three dots, e.g. Maximilien-Alexan... is 20.
		assertEquals("[Alice Martin +331, Bob Durand +333, Bob Durand +332, Maximilien-Alexan...  +334]", rows().toString());
	}

	@Test
	public void chosenRowGoesToOnContactSelectedWhichTextsItsNumber() throws Exception {
		// Index 1 is Bob Durand's mobile row, so the script's last space-separated part is +333.
		open("Alice Martin|mobile:+331\nBob Durand|+332|mobile:+333\n").setSelectedIndex(1, true);
		press(Command.OK);
		assertEquals("Bob Durand +333", log("row"));
		assertEquals("+333", log("number"));
		shown(app);
		// After OK the list is gone and the canvas is current again.
		assertNull(AddressBook.getList(book));
	}

	@Test
	public void cancelHandsAnEmptyRow() throws Exception {
		open("Alice Martin|mobile:+331\n");
		press(Command.CANCEL);
		assertEquals("", log("row"));
		shown(app);
	}

	@Test
	public void emptyContactsFileGivesAnEmptyList() throws Exception {
		List list = open("");
		shown(list);
		assertEquals("[]", rows().toString());
		press(Command.OK);
		// OK on an empty list hands the same empty row as Cancel.
		assertEquals("", log("row"));
	}

	@Test
	public void rowRulesLastMobileFirstNoRowWithoutNumberTwoSpacesAfterOneWordNames() throws Exception {
		open("Solo|+1|mobile:+2|mobile:+3\nNobody\nTwenty Chars Name Ab|+4\n|+5\n");
		// Nobody has no number and yields no row; Solo's mobiles come last first, then +1, and an
		// empty name still gets two spaces before +5.
		assertEquals("[Solo  +3, Solo  +2, Solo  +1, Twenty Chars Name Ab +4,   +5]", rows().toString());
	}
}
