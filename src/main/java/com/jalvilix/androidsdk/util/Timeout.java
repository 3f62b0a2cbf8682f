package com.jalvilix.androidsdk.util;

/**
 * Runs a callback on a background thread once a deadline passes, checking every 100 ms. It fires
 * at most once, and the callback may run up to one poll interval late.
 */
public class Timeout {

    private static int pollInterval = 100; /* in ms */

    private long timeoutMs, startTime;
    private volatile boolean finished;
    private Condition callback;
    private Thread worker;

    private Timeout (long ms, Condition onTimeout) {
        this.callback = onTimeout;
        this.startTime = System.currentTimeMillis();
        this.finished = false;
        this.timeoutMs = ms;
    }

    private void startWorker() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // finished is volatile, so a tryFinish from another thread is seen on the next
                // poll.
                while (!finished) {
                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    long timeSinceStart = System.currentTimeMillis() - startTime;
                    if (timeSinceStart > timeoutMs) {
                        // finished is set before the callback runs, so tryFinish called during the
                        // callback returns false.
                        onTimeout();
                    }
                }
            }
        });
        worker.setName("TimeoutScheduler");
        worker.start();
    }

    private void onTimeout () {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        callback.check(this);
    }

    /**
     * Schedule callback to be fired when timeout happens
     *
     * @param ms timeout in ms
     * @param onTimeout callback
     * @return Timeout object that can be used to cancel callback before timeout is reached
     */
    public static Timeout create(long ms, Condition onTimeout) {
        Timeout timeout = new Timeout(ms, onTimeout);
        timeout.startWorker();
        return timeout;
    }

    /**
     * Blocking till cond returns true or timeout is reached
     *
     * @param cond condition that should return true at some point
     * @param tout timeout in ms after which waiting stops regardless of cond status
     */
    public static void waitUntilSuccess (Condition cond, long tout) {
        waitUntilSuccessOrTimeout(cond, null, tout);
    }

    /**
     * Polls cond every 100 ms. Time is counted in poll steps, not by the clock, so a slow cond
     * stretches the real wait. With tout below 100, cond is never checked. cond must return a
     * Boolean.
     */
    public static void waitUntilSuccessOrTimeout (Condition cond, Condition timeoutCondition, long tout) {
        long tm = 0;
        boolean b = true;
        while (b) {
            tm += pollInterval;
            if (tm > tout) {
                if (timeoutCondition != null)
                    timeoutCondition.check("waitUntilSuccess failed due to timeout");
                return;
            }
            b = !(boolean) cond.check(null);
            try {
                Thread.sleep(pollInterval);
            }catch (InterruptedException ie) {
                // ignore
            }
        }
    }

    /**
     * Trying to finish the Timeout object to prevent callback event. Once called, the object cannot be reused.
     *
     * @return true, if done, false, if already finished (e.g. timeout happened), so finish cannot be called
     */
    public synchronized boolean tryFinish () {
        if (!finished) {
            finished = true;
            return true;
        }
        return false;
    }
}
