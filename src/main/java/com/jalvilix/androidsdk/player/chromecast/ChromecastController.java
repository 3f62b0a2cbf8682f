/*
 * Keeps a view of the current cast session in step with the SDK's SessionManager and turns session
 * changes into CHROMECAST_CONNECTED and CHROMECAST_DISCONNECTED player events. SessionListener
 * stores each started or resumed session in castSession and drives setConnected, which publishes
 * only when the flag actually changes. sendCustomMessage queues text to a main-thread Handler that
 * sends it on the Jalvilix namespace, and MessageCallback, attached on each connect, maps incoming
 * messages to events.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents.AdEvent2;
import com.jalvilix.androidsdk.loader.PlayerEvents.CommandListener;
import com.jalvilix.androidsdk.player.PlayerComponent;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the current cast session, reports connect and disconnect events, relays custom messages
 * on the Jalvilix namespace and stores user data sent over the command bus.
 */
public class ChromecastController extends PlayerComponent implements CommandListener {
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();
    private final SessionManager sessionManager;
    private CastSession castSession;
    private boolean connected = false;
    private Handler handler;
    private JSONObject userData;

    /**
     * Because connected starts false, an already connected session publishes CHROMECAST_CONNECTED
     * here, while a missing or unconnected one publishes nothing. The listener registration is
     * posted, so it runs later on the main thread.
     */
    public ChromecastController(Context context) {
        createHandler();
        configureReceiver(context);
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        castSession = sessionManager.getCurrentCastSession();
        registerListener();

        if (castSession != null && castSession.isConnected()) {
            setConnected(true);
        } else {
            setConnected(false);
        }
    }

    private void createHandler() {
        // Matches the action by ordinal and reads castSession when the message is handled, not
        // when it was queued.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int action = msg.what;
                Bundle params = msg.obj != null ? (Bundle) msg.obj : null;

                if (ChromecastAction.SendCustomMessage.matches(action)) {
                    castSession.sendMessage("urn:x-cast:com.jalvilix.chromecast", params.getString("customMessage"));
                }
            }
        };
    }

    /**
     * Applies the configured receiver app id to the shared CastContext when one is set; any
     * failure is swallowed so construction continues.
     */
    private void configureReceiver(Context context) {
        try {
            String receiverAppId = JalvilixConfig.getInstance().chromecastConfig.appId;
            if (receiverAppId != null) {
                CastContext.getSharedInstance(context).setReceiverApplicationId(receiverAppId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Repeated states are ignored. On connect, MessageCallback is registered on the current
     * session first, with an IOException only printed, then the event is published and the flag
     * updated last.
     */
    private void setConnected(boolean connected) {
        if (this.connected == connected) {
            return;
        }
        PlaybackEvent data;
        if (connected) {
            try {
                castSession.setMessageReceivedCallbacks("urn:x-cast:com.jalvilix.chromecast", new MessageCallback());
            } catch (IOException e) {
                e.printStackTrace();
            }
            data = PlaybackEvent.CHROMECAST_CONNECTED;
        } else {
            data = PlaybackEvent.CHROMECAST_DISCONNECTED;
        }
        SdkInfo.publishPlayerEvent(data, null);
        this.connected = connected;
    }

    /**
     * unregisterListener posts to the same looper, so a close right after construction still
     * removes the listener after it was added.
     */
    private void registerListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    private void unregisterListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    /**
     * A chromecastUserData string replaces userData only when it parses as JSON; a missing or
     * malformed one keeps the previous value. Every event returns false.
     */
    @Override
    public boolean handleEvent(AdEvent2 event, Bundle params) {
        if (event == AdEvent2.EVENT_CHROMECAST_USER_DATA) {
            String userDataStr = params.getString("chromecastUserData");
            if (userDataStr != null) {
                try {
                    userData = new JSONObject(userDataStr);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    protected void reset() {
    }

    @Override
    protected void close() {
        unregisterListener();
        super.close();
    }

    /**
     * True means the message was queued for the main thread, not that the device received it.
     */
    public boolean sendCustomMessage(String message) {
        String errorMsg = "";
        if (isClosed()) {
            errorMsg = String.valueOf(ChromecastController.class) + " is called after being closed.";
        } else {
            if (castSession != null) {
                Bundle params = new Bundle();
                params.putString("customMessage", message);
                handler.obtainMessage(ChromecastAction.SendCustomMessage.ordinal(), params).sendToTarget();
                return true;
            }
            errorMsg = "sendCustomMessage() has failed. CastSession is not available";
        }
        Logger.logError("JalvilixChromecastManager", errorMsg);
        return false;

    }

    public JSONObject getUserData() {
        return userData;
    }

    private enum ChromecastAction {
        SendCustomMessage;

        public boolean matches(int action) {
            return this.ordinal() == action;
        }
    }

    /**
     * Receives messages from the receiver app. A message names the CHROMECAST_ event it stands for
     * in its "type" (as the verification sent to it names its own) and goes with that event whole,
     * as "message".
     */
    private class MessageCallback implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            Bundle extras = new Bundle();
            extras.putString("message", message);
            try {
                // Locale.US keeps the upper-casing independent of the device locale; a type of abc
                // becomes CHROMECAST_ABC, and PlaybackEvent names are tried first.
                String type = "CHROMECAST_" + new JSONObject(message).getString("type").toUpperCase(Locale.US);
                for (PlaybackEvent event : PlaybackEvent.values()) {
                    if (event.name().equals(type)) {
                        SdkInfo.publishPlayerEvent(event, extras);
                        return;
                    }
                }
                // Without a PlaybackEvent match the name must be an AdEvent2 constant, or valueOf
                // throws IllegalArgumentException, which is logged like a missing type.
                SdkInfo.publishPluginEvent(AdEvent2.valueOf(type), extras);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logError("JalvilixChromecastManager", "Unknown receiver message: " + message);
            }
        }
    }

    private class SessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            setConnected(true);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            setConnected(true);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            setConnected(false);
        }
    }
}
