/*
 * Single background thread, built statically and started by launch, which also registers it as a
 * global ImageCache listener. It polls every 500 ms until no images are pending. It then runs,
 * under lock, the scripts of the root widget and of each direct child that is a Widget, and clears
 * running. After that it starts a sync, or a refresh when login is needed. loadFinished copies the
 * byte counters into the shared settings.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Enumeration;

//  Waits until no images are pending, then runs the widget scripts once
//  and starts the first sync or refresh.

public class WidgetScriptThread extends Thread implements StatsListener {
	/**
	 * If cleared elsewhere before images finish, the loop ends and the sync or refresh starts
	 * without running scripts.
	 */
	public static boolean running = true;
	private static DashboardCanvas app = null;
	public static final Object lock = new Object();
	private static final WidgetScriptThread instance = new WidgetScriptThread();
	private WidgetScriptThread() {}
	/**
	 * Starts the single static instance, so only the first call can succeed; starting a Thread
	 * twice throws IllegalThreadStateException.
	 */
	public static final void launch(DashboardCanvas canvas) {
		app = canvas;
		ImageCache.addGlobalListener(instance);
		instance.start();
	}
	public void loadFinished(ImageCache cache) {
		PersistentSettings pset = PersistentSettings.getInstance();
		// Settings may not be initialized yet; the counters are only marked dirty here and persist
		// on the next save.
		if (pset != null) {
			pset.putInt("bytesSent", ImageCache.bytesSent);
			pset.putInt("bytesReceived", ImageCache.bytesReceived);
		}
		if (cache == null)
			return;
	}
	public void run() {
		try {
			while (running) {
				if (ImageCache.getPendingCount() == 0)
					startWidgetScripts();
				else
					try {
						Thread.sleep(500);
					} catch (final Exception e) {
						Thread.yield();
					}
			}
			// Runs after the scripts; in debug mode without login nothing is started.
			if (!app.needsLogin) {
				if (!DashboardCanvas.debug)
					app.startSync(false, false, app.settingsStore.getBoolean("refreshWidgets", false), true);
			}
			else
				app.refresh();
		} catch (final Throwable t) {
			Agent.doLogException(t, 70);
		}
	}    
	private final void startWidgetScripts() {
		synchronized (lock) {
		if (running && app != null) {
			app.rootWidget.runScripts();
			Enumeration widgets = app.rootWidget.children.elements();
			while (widgets.hasMoreElements()) {
				UiElement el = (UiElement) widgets.nextElement();
				// Each child's errors are logged so the other widgets still run; an error from the
				// root widget's scripts instead reaches run's handler, which skips the sync.
				if (el instanceof Widget)
					try {
						((Widget) el).runScripts();
					} catch (Exception ex) {
						UiHelper.logError("Exception in startAllWidgetsScripts " + ex);
					} catch (Throwable t) {
						UiHelper.logError("Throwable in startAllWidgetsScripts " + t);
					}
			}
		}
		running = false;
		}
	}
}
