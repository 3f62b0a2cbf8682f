/*
 * Sends HTTP pings requested through EVENT_PING_REQUEST ad events on a background thread, so the
 * event path never waits on the network. handleEvent appends requests to pingQueue and notifies
 * under its monitor. PingerThread takes them in arrival order, fetches each URL, and logs the
 * outcome and the time taken. reset starts the thread when none is alive, and close stops it by
 * clearing running.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public class HttpPinger extends PlayerComponent implements PlayerEvents.CommandListener {

    /**
     * Guarded by its own monitor when handleEvent adds to it and PingerThread removes from it.
     */
    private final ArrayList<PingRequest> pingQueue = new ArrayList<PingRequest>();
    private PingerThread pingerThread;
    private boolean running = true;

    @Override
    public boolean handleEvent(final PlayerEvents.AdEvent2 adEvent, final Bundle extras) {
        // Returns false in every case, so the event is never consumed. Requests are dropped when
        // pinging is disabled in config or when reason or url is missing.
        if (adEvent == PlayerEvents.AdEvent2.EVENT_PING_REQUEST) {
            if (!JalvilixConfig.getInstance().adSettings.pingEnabled) {
                return false;
            }

            final String reason = extras.getString("reason");
            final String url = extras.getString("url");

            if (reason != null && url != null) {
                final PingRequest pingRequest = new PingRequest(reason, url);
                synchronized (pingQueue) {
                    Logger.logDebug("HttpPinger", "Ping request received for: " + pingRequest.reason);
                    pingQueue.add(pingRequest);
                    pingQueue.notify();
                }
            }
        }

        return false;
    }

    @Override
    public void close() {
        // Cleared before the join, so the thread's loops see it within one 300 ms wait.
        running = false;
        super.close();

        if (pingerThread != null && pingerThread.isAlive()) {
            try {
                // Waits at most 10 ms, so the thread may still finish its current ping after close
                // returns.
                pingerThread.join(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reset() {
        // A reset after close is logged and otherwise ignored, so no thread is started.
        if (isClosed()) {
            final String log = HttpPinger.class + " is called after being closed.";
            Logger.logError("HttpPinger", log);
            return;
        }

        // A reset starts a new thread only when none is alive, and the queue is cleared after that.
        if (pingerThread == null || !pingerThread.isAlive()) {
            pingerThread = new PingerThread();
        }
        pingQueue.clear();
    }

////////////////////////////////////////////////////////////////////////////////
// Private classes
////////////////////////////////////////////////////////////////////////////////

    private class PingRequest {
        private String reason;
        private String url;

        private PingRequest(String reason, String url) {
            this.reason = reason;
            this.url = url;
        }
    }

    private class PingerThread extends Thread {
        public PingerThread() {
            super("PingerThread");
            Logger.logDebug("HttpPinger", "Pinger thread is created");
            start();
        }

        @Override
        public void run() {
            while (running) {
                PingRequest pingRequest;

                synchronized (pingQueue) {
                    while (pingQueue.size() == 0 && running) {
                        try {
                            // The timed wait lets the loop recheck running even when no request
                            // arrives to notify it.
                            pingQueue.wait(300);
                        } catch (InterruptedException ignored) {}
                    }

                    if (!running) {
                        Logger.logDebug("HttpPinger", "Pinger is terminated.");
                        return;
                    }

                    // Taking index 0 gives first-in, first-out order.
                    pingRequest = pingQueue.remove(0);
                    pingQueue.notify();
                }

                // Not under this thread's own lock: close() joins this thread while holding the
                // player's lock, which the player's log output below takes too.
                {
                    Logger.logDebug("HttpPinger", "Pinging for : " + pingRequest.reason);

                    final long start = new Date().getTime();
                    final String result = HttpUtil.fetchText(pingRequest.url, 3);
                    final long time = new Date().getTime() - start;
                    String log;

                    if (result == null) {
                        log = "PINGING FAILED. " + pingRequest.reason + " ==> " + pingRequest.url;
                    } else if (pingRequest.reason.equalsIgnoreCase("Index update")) {
                        continue;
                    } else {
                        log = "Pinged for " + pingRequest.reason + " in " + time + " ms: " + pingRequest.url;
                    }

                    Logger.logInfo("HttpPinger", log);
                }
            }

            Logger.logDebug("HttpPinger", "Pinger is terminated.");
        }
    }
}
