/*
 * A WebView that hosts a VPAID ad player page and connects it to the SDK. loadAd stores the ad,
 * picks the page URL from config, and then on the main thread registers a JavaScript bridge, loads
 * the page and shows the view. The page pulls the ad settings through getConfig and reports events
 * through dispatchEvent. dispatchEvent looks up a handler in a name-to-method map filled by
 * initWebView and calls it by reflection. The handlers turn page events into published player or
 * plugin events; error and complete also hide the view and mark the ad finished.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class JalvilixVpaidView extends WebView {

    private static final String LOG_TAG = JalvilixVpaidView.class.getSimpleName();
    // VPAID event name -> handler method, invoked through reflection
    private HashMap<String, Method> handlers = new HashMap<>();
    /**
     * The ad being shown; getConfig reads it, so loadAd must run before the page asks for its
     * config.
     */
    private VastAd adListener;
    /**
     * Set by error and complete so that VIDEO_ENDED is published at most once per ad; loadAd
     * clears it.
     */
    private boolean adFinished = false;

    /**
     * Turns each tracking type into a JSON array of its URLs, for example impression -> [a, b]
     * becomes {"impression":["a","b"]}; a key whose put fails is skipped and the others are kept.
     */
    private JSONObject buildTrackingUrls(HashMap<String, ArrayList<String>> trackingUrls) {
        JSONObject urls = new JSONObject();
        for (String key : trackingUrls.keySet()) {
            try {
                ArrayList<String> trackers = trackingUrls.get(key);
                JSONArray jsonarray = new JSONArray(trackers);
                urls.put(key, jsonarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return urls;
    }

    private class JsBridge {
        @JavascriptInterface
        public void dispatchEvent(String eventInfo) {
            Logger.logDebug(LOG_TAG,"dispatchEvent: eventInfo:" + eventInfo);
            JSONObject event;
            try {
                // The event must be a JSON object with an eventName field; bad JSON or a missing
                // name throws JSONException, which is printed, and the event is dropped.
                event = new JSONObject(eventInfo);
                // An unknown event name makes get() return null, and such events are skipped.
                Method handler = handlers.get(event.getString("eventName"));
                if (handler != null) {
                    // The handler receives the whole event object; an exception thrown inside it
                    // arrives wrapped in InvocationTargetException and is only printed.
                    handler.invoke(JalvilixVpaidView.this, event);
                }
            } catch (JSONException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void log(String msg) {
            Logger.logDebug(LOG_TAG,"Log from VPAID Player: " + msg);
        }

        @JavascriptInterface
        public String getConfig() {
            // If any put fails, the fields after it are skipped and the partly filled object is
            // still returned; adDuration is in milliseconds.
            JSONObject config = new JSONObject();
            try {
                config.put("adParams", adListener.getAdParameters());
                config.put("adUnit", adListener.getMediaUrl());
                config.put("width", adListener.getWidth());
                config.put("height", adListener.getHeight());
                config.put("adDuration", adListener.getDurationMillis());
                config.put("trackingUrls", buildTrackingUrls(adListener.getTrackingUrlsByType()));
                config.put("device", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config.toString();
        }
    }

    public JalvilixVpaidView(Context c, AttributeSet attr) {
        super(c, attr);
        initWebView();
    }

    public void loadAd(VastAd ad) {
        adListener = ad;
        String url = JalvilixConfig.getInstance().vpaidConfig.getStringByKey(JalvilixConfig.UrlParam.player_url.toString());
        // check if url is a template that could not be substituted;
        // when not replaced the url will look similar to:
        // [player_url]
        if ((url == null) || url.isEmpty()
            || url.equalsIgnoreCase("[" + JalvilixConfig.UrlParam.player_url.toString() + "]")) {
            // Falls back to a fixed default page when the config value is missing, empty or still
            // the unsubstituted placeholder.
            url = "https://vpaid.example/vpaid/player.html";
        }
        adFinished = false;
        final String pageUrl = url;
        // WebView calls must happen on the UI thread, and loadAd may be called from any thread, so
        // the page work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An injected object only becomes visible to script on the next page load, so the
                // bridge has to be added before loadUrl.
                addJavascriptInterface(new JsBridge(), "anvvpaidinterface");
                loadUrl(pageUrl + "?device=android");
                setVisibility(VISIBLE);
            }
        });

    }

    private void initWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            settings.setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());

        try {
            // Handlers are found by method name; if one lookup throws, the puts after it never
            // run, and dispatchEvent ignores events that have no entry.
            handlers.put("start", JalvilixVpaidView.class.getDeclaredMethod("m", JSONObject.class));
            handlers.put("durationChange", JalvilixVpaidView.class.getDeclaredMethod("j", JSONObject.class));
            handlers.put("complete", JalvilixVpaidView.class.getDeclaredMethod("i", JSONObject.class));
            handlers.put("error", JalvilixVpaidView.class.getDeclaredMethod("k", JSONObject.class));
            handlers.put("freepod", JalvilixVpaidView.class.getDeclaredMethod("l", JSONObject.class));
            handlers.put("adClick", JalvilixVpaidView.class.getDeclaredMethod("h", JSONObject.class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    // handles the "freepod" event
    protected void l(JSONObject params) {
        Logger.logDebug(LOG_TAG,"adFreePod");
        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_FREE_POD, null);
    }

    // handles the "adClick" event
    protected void h(JSONObject params) {
        // An ad click is published as a VIDEOVIEW_TABBED player event with no extras.
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEOVIEW_TABBED, null);
    }

    // handles the "error" event
    protected void k(JSONObject params) {
        // Marking the ad finished here means a later complete event publishes nothing; the error
        // is reported with canRetry set to false.
        adFinished = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
        Bundle extra = new Bundle();
        extra.putBoolean("canRetry", false);
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_PLAYBACK_ERROR, extra);
    }

    // handles the "durationChange" event
    protected void j(JSONObject params) {
        int duration = 0;
        try {
            params = params.getJSONObject("params");
            // Expects {"params":{"duration":n}}; if it is missing, the exception is printed and
            // only the log line follows.
            duration = params.getInt("duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebug(LOG_TAG,"durationChange");
    }

    // handles the "start" event
    protected void m(JSONObject params) {
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_STARTED, null);
    }

    // handles the "complete" event
    protected void i(JSONObject params) {
        // Ignores complete after an error or an earlier complete, so each loadAd gives at most one
        // VIDEO_ENDED.
        if (adFinished) {
            return;
        }
        adFinished = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
        SdkInfo.publishPlayerEvent(PlaybackEvent.VIDEO_ENDED, null);
    }
}
