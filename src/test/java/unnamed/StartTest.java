/*
 * Boots the program through Emulator.start, which returns once the dashboard is current, has root
 * widgets and no script runs; then checks the account id, header, footer and widget order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The start: splash, first sync registers a new account, the dashboard shows its widgets. */
public class StartTest {

	@Test
	public void firstStartRegistersAndShowsTheAccountsWidgets() throws Exception {
		DashboardCanvas app = Emulator.start();
		assertTrue(app.userId > 0);
		assertNotNull(DashboardCanvas.headerWidget);
		assertNotNull(DashboardCanvas.footerWidget);
		Vector names = new Vector();
		for (int i = 0; i < app.rootWidget.children.size(); i++)
			names.addElement(((UiElement) app.rootWidget.children.elementAt(i)).name);
		// Vector.toString gives "[a, b, ...]", so this checks both the names and their order.
		assertEquals("[clock, news, web, contacts, planner]", names.toString());
		assertEquals("OK", Localizer.getLine(0));
	}
}
