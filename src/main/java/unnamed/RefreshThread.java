/*
 * Starts one background thread from its constructor that calls tick on every registered
 * Refreshable, then sleeps a minute. listenerCount is static, so it totals registrations across
 * all instances. Any Throwable from a tick ends the loop and is logged through Agent.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Vector;

public class RefreshThread implements Runnable {

    private Vector listeners = new Vector();

    /**
     * Never changed, so the loop ends only on a Throwable.
     */
    private int running = 1;

    public static int listenerCount = 0;

    public RefreshThread() {
        new Thread(this).start();
    }

    public void addListener(Refreshable r) {
        // Duplicates are ignored, so each listener ticks once per pass and listenerCount is not
        // inflated.
        if (!listeners.contains(r)) {
            listeners.addElement(r);
            listenerCount++;
        }
    }

    public void removeListener(Refreshable r) {
        // The count drops only when the listener was actually registered.
        if (listeners.removeElement(r))
            listenerCount--;
    }

    public void run() {
        try {
            while (running != 0) {
                for (int i = 0; i < listeners.size(); i++) {
                    ( (Refreshable) listeners.elementAt(i)).tick();
                }
                try {
                    Thread.sleep(60000); //One minute...
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        } catch (Throwable t) {
            Agent.doLogException(t, 52);
        }
    }
}
