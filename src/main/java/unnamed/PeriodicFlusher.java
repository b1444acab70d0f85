package unnamed;

import com.flurry.agent.Agent;

public class PeriodicFlusher implements Runnable {
    // 0 = stopped, 1 = running, 2 = paused
    private int state = 0;
    private Refreshable target = null;
    private int interval = 0;
    private int savedInterval = 0;
    private long lastStartTime = 0;
    private long sleepDelay = 0;
    private long elapsedTime = 0;
    private Thread worker = null; // the one thread that runs; a stopped one leaves its loop

    static public int runningCount = 0;

    public PeriodicFlusher(Refreshable target) {
        this.target = target;
    }

    /**
     * Only a stopped flusher starts a thread; calls while running or paused do nothing.
     */
    public void start() {
        if (state == 0) {
            state = 1;
            worker = new Thread(this);
            worker.start();
            runningCount++;
        }

    }

    public void run() {
        try {
        while (state != 0 && worker == Thread.currentThread()) {
            synchronized (target) {

                if (interval > 0) {
                    if (!target.isBusy()) {
                        target.requestRefresh();
                    }
                }

                try {
                    lastStartTime = System.currentTimeMillis();
                    // wait(interval) releases the lock on target, so stop and setInterval can
                    // notify it; an interval of 0 waits until notified.
                    target.wait(interval);
                    // The one-off delay set by resume is applied once, then cleared.
                    Thread.sleep(sleepDelay);
                    sleepDelay = 0;
                } catch (InterruptedException ex) {
                }
            }

        }
        } catch (Throwable t) {
            Agent.doLogException(t, 522L);
        }

    }

    public void stop() {
        if (state != 0) {
            synchronized (target) {
                // State is cleared under the target's lock before notify, so the woken worker sees
                // 0 and leaves the loop.
                state = 0;
                runningCount--;
                target.notify();
            }
        }
    }

    public void resume() {
        if (state == 0) {
            start();
        } else if (state == 2) {
            state = 1;
            sleepDelay = savedInterval - elapsedTime;
            // a pause after a whole interval or more leaves no delay; Thread.sleep refuses one below 0
            if (sleepDelay < 0) sleepDelay = 0;
            setInterval(savedInterval);
        }
    }

    public void pause() {
        // Only a running flusher is paused; a second pause would save the interval of 0.
        if (state != 1) return;
        state = 2;
        elapsedTime = (System.currentTimeMillis() - lastStartTime) / 1000;
        elapsedTime *= 1000;
        savedInterval= interval;
        // an interval of 0 makes the worker wait until notified
        setInterval(0);
    }

    public void setInterval(int interval) {
        if(this.interval!=interval) 
        {
            this.interval = interval;
    
            // Only a running worker is woken; a paused one keeps waiting.
            if (state == 1) {
                synchronized (target) {
                    target.notify();
                }
            }
        }
    }
}
