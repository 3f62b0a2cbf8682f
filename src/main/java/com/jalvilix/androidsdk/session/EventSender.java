package com.jalvilix.androidsdk.session;

import com.jalvilix.androidsdk.tracking.cloud.CvaLogger;
import com.jalvilix.androidsdk.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts session events as JSON to AnalyticsConfig.networkHost, one at a time off the caller's
 * thread. Events are dropped while no host is set.
 */
public class EventSender {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "CVA event sender");
            thread.setDaemon(true);
            return thread;
        }
    });
    private boolean debugMode = false;

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Sends {"event": event, ...params}.
     */
    public void send(String event, HashMap<String, String> params) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event);
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.put(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            CvaLogger.error("EventSender", "Unable to build event " + event);
            return;
        }
        post(body);
    }

    /**
     * Sends {"event": type, "tracker_id": trackerId, "id": id, "metadata": metadata}.
     */
    public void sendMetadata(String type, JSONObject metadata, String trackerId, String id) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", type);
            body.put("tracker_id", trackerId);
            body.put("id", id);
            body.put("metadata", metadata);
        } catch (JSONException e) {
            CvaLogger.error("EventSender", "Unable to build metadata " + type);
            return;
        }
        post(body);
    }

    private void post(final JSONObject body) {
        if (debugMode) {
            CvaLogger.debug("EventSender", body.toString());
        }
        final String host = AnalyticsConfig.get().networkHost;
        if (host == null || host.isEmpty()) {
            CvaLogger.warn("EventSender", "No network host, event dropped.");
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (HttpUtil.postWithContentType(host, body.toString(), "application/json; charset=utf-8") == null) {
                    CvaLogger.error("EventSender", "Unable to send event to " + host);
                }
            }
        });
    }
}
