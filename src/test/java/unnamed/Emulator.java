package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.microemu.app.Headless;

/**
 * Starts the program once per test run the way a user does: the account server stand-in on a
 * free port of this machine, and the MIDlet under MicroEmulator's headless device with a JAD whose
 * mainServer points at it. The tests then drive the program's own objects.
 */
public final class Emulator {

	public static String server;

	public static synchronized DashboardCanvas start() throws Exception {
		if (server == null) {
			ServerSocket probe = new ServerSocket(0);
			int port = probe.getLocalPort();
			probe.close();
			server = "http://localhost:" + port;
			delete(new File(System.getProperty("user.home"), ".microemulator"));
			System.setProperty("server.host", "localhost");
			System.setProperty("microedition.pim.version", "1.0");
			accountserver.AccountServer.main(new String[] { String.valueOf(port), "stubs/accountserver/widgets" });
			File jad = new File(System.getProperty("user.home"), "test.jad");
			jad.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(jad);
			out.write(("MIDlet-1: Mobidgets, /splash.png, com.brimelia.engine.MobidgetsMain\nMIDlet-Name: Mobidgets\n"
					+ "MIDlet-Vendor: Brimelia\nMIDlet-Version: 1.0.0\nmainServer: " + server + "\n").getBytes("UTF-8"));
			out.close();
			Headless.main(new String[] { "--usesystemclassloader", "com.brimelia.engine.MobidgetsMain", "--propertiesjad",
					jad.getPath() });
		}
		waitFor(new Condition() {
			public boolean holds() {
				DashboardCanvas app = DashboardCanvas.instance;
				return app != null && app.rootWidget != null && app.rootWidget.children.size() > 0
						&& !WidgetScriptThread.running && UiHelper.display.getCurrent() == app;
			}
		});
		return DashboardCanvas.instance;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 30 s for what the program does on its own threads. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
