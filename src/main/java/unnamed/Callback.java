package unnamed;

/**
 * Told by the ImageCache worker when it starts loading and when its queues are empty.
 */
public interface Callback {
	void onBusy();

	void onIdle();
}
