package unnamed;

/** Requests refreshes at a given time interval */
public class IntervalRefresher extends UiElement implements Refreshable {
	/** Timer used when the interval is under one minute */
	public PeriodicFlusher timer = null;
	/** ms counted since the last refresh, in one-minute steps */
	public int elapsed = 0;
	/** Interval in ms */
	public int interval = -1;

	/**
	 * Hidden, so it never draws; it only queues refreshes with the context.
	 */
	public IntervalRefresher() {
		visible = false;
	}

	/** Start refresh cycle */
	public void onReady() {
		if (parent == context && timer != null)
			timer.resume();
	}

	/** Called every minute when the interval is a minute or more */
	public void tick() {
		elapsed += 60000;
		// Fires once the interval is reached, also when the interval was lowered below the time
		// already counted.
		if (elapsed >= interval) {
			context.onTimer(this);
			elapsed = 0;
		}
	}
	/** Queues this refresher with the context */
	public void requestRefresh() {
		context.onTimer(this);
	}
	/** True while the widget's scripts run */
	public boolean isBusy() {
		return context.scripts.machine.inUse;
	}
	/** Pauses the timer, or leaves the minute refresher */
	public void pause() {
		if (timer != null)
			timer.pause();
		else
			DashboardCanvas.minuteRefresher.removeListener(this);
	}
	/** Resumes the timer, or joins the minute refresher */
	public void resume() {
		if (timer != null)
			timer.resume();
		else
			DashboardCanvas.minuteRefresher.addListener(this);
	}
	/** Intervals of a minute or more are rounded down to whole minutes and driven by the minute refresher */
	public boolean applyAttribute(String name, Object value) {
		if (name.equals("interval")) {
			final int oldInterval = interval;
			// The value is in tenths of a second, so 600 becomes 60000 ms.
			interval = toInt(value) * 100;
			// An old interval of a minute or more was in the minute refresher, so it leaves before
			// re-entry. A new interval of 0 then stops here.
			if (oldInterval != -1 && oldInterval >= 60000) {
				DashboardCanvas.minuteRefresher.removeListener(this);
				if (interval == 0)
					return true;
			}
			if (interval >= 60000) {
				// Rounded down to whole minutes, e.g. 150000 becomes 120000. A timer of an old
				// interval under a minute stops, as the minute refresher takes over.
				interval = (interval / 60000) * 60000;
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				DashboardCanvas.minuteRefresher.addListener(this);
			}
			else {
				if (timer == null)
					timer = new PeriodicFlusher(this);
				timer.setInterval(interval);
			}
		}
		return super.applyAttribute(name, value);
	}
	/** Stop flusher */
	public void cancel() {
		if (timer != null) {
			timer.stop();
			timer = null;
		} else
			DashboardCanvas.minuteRefresher.removeListener(this);
	}
	public void onInit() {
		// Drop the timer or cache entry before re-init so none outlives it.
		cancel();
		super.onInit();
	}
}
