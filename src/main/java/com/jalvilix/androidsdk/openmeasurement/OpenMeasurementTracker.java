/*
 * Wraps the IAB OM SDK to run one native video ad session at a time, driven by OmEvent values
 * passed to dispatchEvent. The constructor checks the config and starts loading the OMID JS
 * service script from config.omidJsServiceUrl, using a static cached script when cachedServiceKey
 * matches the URL. Until the script is present, dispatched events wait in pendingTasks; after
 * that, tasks are posted to a main-looper handler, so handleEvent only runs on the main thread.
 * handleEvent activates the SDK, builds and starts a session from the ad bundle on OM_AD_START,
 * forwards quartile, volume, pause, buffer and interaction events, and closes the session on
 * complete, skip or player error. reportError sets an error state in which every later dispatch is
 * dropped.
 */
package com.jalvilix.androidsdk.openmeasurement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.ResourceIds;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Condition;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.StringUtil;
import com.jalvilix.androidsdk.util.Verification;
import com.iab.omid.library.aktatech.Omid;
import com.iab.omid.library.aktatech.adsession.AdEvents;
import com.iab.omid.library.aktatech.adsession.AdSession;
import com.iab.omid.library.aktatech.adsession.AdSessionConfiguration;
import com.iab.omid.library.aktatech.adsession.AdSessionContext;
import com.iab.omid.library.aktatech.adsession.CreativeType;
import com.iab.omid.library.aktatech.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.aktatech.adsession.ImpressionType;
import com.iab.omid.library.aktatech.adsession.Owner;
import com.iab.omid.library.aktatech.adsession.Partner;
import com.iab.omid.library.aktatech.adsession.VerificationScriptResource;
import com.iab.omid.library.aktatech.adsession.media.InteractionType;
import com.iab.omid.library.aktatech.adsession.media.MediaEvents;
import com.iab.omid.library.aktatech.adsession.media.Position;
import com.iab.omid.library.aktatech.adsession.media.VastProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMeasurementTracker {

    private static final String TAG = "OpenMeasurementTracker";

    // Player views registered as friendly obstructions of the ad session
    private static int[] friendlyViewIds = new int[]{ResourceIds.jalvilixControlBar, ResourceIds.jalvilixCC, ResourceIds.adVpaidView, ResourceIds.dfpAdContainer, ResourceIds.iconOverlayLayout, ResourceIds.spinningWheel};

    /**
     * inErrorState is set only by reportError and is never cleared here; serviceLoading blocks a
     * second download while one is in flight.
     */
    protected boolean omidActivated = false;
    protected boolean inErrorState = false;
    protected boolean serviceLoading = false;
    /**
     * Null means the script is not loaded yet; dispatchEvent checks it under the tracker's lock to
     * choose between queueing and posting.
     */
    private String omidServiceScript = null;
    /**
     * Runnables queued before the script loaded; it is read and cleared under the tracker's lock,
     * and clearState sets it to null.
     */
    private ArrayList<Runnable> pendingTasks;

    /**
     * volumeBeforeMute restores the level on unmute. Example: with volume 0.6, a mute sets volume
     * 0 and volumeBeforeMute 0.6, and an unmute sets volume back to 0.6.
     */
    private float volume = 1;
    private float volumeBeforeMute = 1;
    /**
     * These flags let a resume report buffer end and resume only when a matching buffer start or
     * pause was tracked.
     */
    private boolean wasPaused = false;
    private boolean wasBuffering = false;
    private Handler handler;
    private PlayerLayout playerView = null;
    private Context context;

    private OpenMeasurementConfig config;

    protected Partner partner;
    private AdSessionConfiguration adSessionContext;
    private AdSessionContext sessionConfig;
    private List<VerificationScriptResource> verificationResources;
    private AdSession adSession;
    private AdEvents adEvents;
    private MediaEvents videoEvents;

    /**
     * Assigned only after a session has started fully; getAdPosition and getAdDuration read the ad
     * type and duration from it.
     */
    private Bundle adBundle; // Data of the last started ad

    /**
     * Static, so shared by all trackers; they are only read in this class.
     */
    private static String cachedServiceKey;
    private static String cachedServiceScript;

    public OpenMeasurementTracker(OpenMeasurementEventListener parent, Context context, OpenMeasurementConfig config) {
        this.context = context;
        this.config = config;

        // Because every task is posted here, event handling and release run on the main thread
        // whatever thread calls dispatchEvent.
        handler = new Handler(Looper.getMainLooper());
        pendingTasks = new ArrayList<>();

        // validateConfig runs first, so an invalid config sets inErrorState and loadOmidService
        // skips loading.
        validateConfig();
        loadOmidService(config.omidJsServiceUrl);
    }


    private void activateOmSdk() {
        try {
            // The version is only used for the log line; Omid.b() is used when the config gives
            // none.
            String version = (config.omidApiVersion != null ? config.omidApiVersion : Omid.b());
            Omid.activate(context);
            omidActivated = Omid.c();
            // partner is created only when activation succeeded, so it stays null otherwise.
            if (omidActivated) {
                partner = Partner.createPartner(config.partnerName, config.partnerVersion);
                Logger.logDebug(TAG, "OMSDK successfully activated. OMID API Version: " + version);
            } else {
                reportError("OMID SDK failed to activate.");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            reportError("Error when creating Partner. Verify configuration partnerName and partnerAppVersion");
        }
    }

    /**
     * Builds the verification script resources from the ad's "verifications" JSON array.
     */
    private boolean prepareVerificationResources(final Bundle data) {
        // A new list replaces the one from any earlier ad.
        verificationResources = new ArrayList<>();
        // A missing key becomes an empty JSON array, which yields an empty list and a true result.
        final String verificationsData = data.getString("verifications", "[]");
        JSONArray jsonParts;
        try {
            jsonParts = new JSONArray(verificationsData);
        } catch (JSONException e) {
            Logger.logWarning(TAG, "Could not parse verification resources. Verify Verification metadata: "+verificationsData);
            e.printStackTrace();
            return false;
        }
        // Entries are handled one at a time: a bad entry is logged and skipped, and the rest are
        // kept. Example: with three entries where the second throws, the list holds two resources
        // and the method still returns true.
        for (int i = 0; i < jsonParts.length(); i++) {
            try {
                Verification verification = new Verification(jsonParts.getJSONObject(i));
                URL resource = verification.getResourceUrl("omid");
                String vendor = verification.getVendor();
                String params = verification.getParams();
                VerificationScriptResource script;
                // Vendor and params are passed only when params is non-empty; otherwise only the
                // resource URL is used.
                if(params != null && params.length() > 0) {
                    script = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, resource, params);
                } else {
                    script = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(resource);
                }
                if(script != null) {
                    verificationResources.add(script);
                }
            } catch (Exception e) {
                Logger.logWarning(TAG, "Could not create VerificationScriptResources. Verify Verification metadata: "+verificationsData);

            }
        }
        return true;
    }

    /**
     * Attention: Ad view friendly obstructions must be family of the View class to be recognized
     */
    private boolean registerFriendlyViews() {
        try {
            View view;
            // Ids not found in the current player view are skipped. startAdSession calls this only
            // after registerPlayerView succeeded, which requires playerView to be set.
            for (int id : friendlyViewIds) {
                view = playerView.findViewById(id);
                if (view != null) {
                    adSession.addFriendlyObstruction(view, FriendlyObstructionPurpose.OTHER, null);
                }
            }
            ArrayList<View> customViews = JalvilixConfig.getInstance().sdkConfig.friendlyViews;
            if(customViews != null && (!customViews.isEmpty())) {
                Logger.logDebug(TAG, "Found Friendly Views. Registering them with OpenMeasurement...");
                // Loops over a shallow copy, so changes to the shared config list during the loop
                // do not affect the iteration.
                for(View customView :(ArrayList<View>) customViews.clone()) {
                    adSession.addFriendlyObstruction(customView, FriendlyObstructionPurpose.OTHER, null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean registerPlayerView() {
        // Returns false when there is no session or no view; startAdSession treats false as
        // failure, while OM_PLAYER_VIEW_UPDATED ignores the result.
        if (adSession != null && playerView != null) {
            try {
                adSession.d(playerView);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

     //
    //  OpenMeasurement Event tracking methods
    //

    private void trackAdStart() {
        // Every track method starts with this guard, so events that arrive outside a started ad
        // session do nothing.
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackAdStart");
        try {
            // Non-skippable VAST properties, with the first argument true and the position taken
            // from adBundle.
            VastProperties adEventTime = VastProperties.createVastPropertiesForNonSkippableMedia(true, getAdPosition());
            adEvents.loaded(adEventTime);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        adEvents.b();
        try {
            // Start receives the duration from adBundle (0 when absent) and the current volume;
            // errors are only printed, so later events still reach the SDK.
            videoEvents.start(getAdDuration(), getVolume());
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackAdFirstQuartile() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackAdFirstQuartile");
        try {
            videoEvents.h();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackAdMidpoint() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackAdMidPoint");
        try {
            videoEvents.i();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackAdThirdQuartile() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackAdThirdQuartile");
        try {
            videoEvents.n();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVolumeChanged() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackVolumeChanged");
        try {
            // Sends the stored volume field, which handleEvent updates before this call for
            // volume, mute and unmute events.
            videoEvents.volumeChange(volume);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackUserInteraction(Bundle data) {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackAdUserInteraction");
        try {
            // Only the two reason strings the event listener sends are mapped; any other reason,
            // or none, sends nothing.
            String reason = data.getString("reason");
            if(reason != null) {
                if(reason.equals("acceptinvitation")) {
                    videoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                } else if(reason.equals("clickthrough")) {
                    videoEvents.adUserInteraction(InteractionType.CLICK);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackUserResume() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackUserResume");
        try {
            videoEvents.k();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackUserPause() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackUserPause");
        try {
            videoEvents.j();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVideoBufferStart() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackVideoBufferStart");
        try {
            videoEvents.c();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVideoBufferEnd() {
        if (adSession == null) return;
        Logger.logInfo(TAG, "trackVideoBufferEnd");
        try {
            videoEvents.b();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //
    //  Data source management methods
    //

    private Position getAdPosition() {
        // Example: a type of "MidRoll" gives MIDROLL because the compare ignores case; no bundle,
        // no type or any other value gives PREROLL.
        Position position = Position.PREROLL;
        if (adBundle != null) {
            String adPosition = adBundle.getString("type");
            if(adPosition != null) {
                if (adPosition.equalsIgnoreCase("midroll")) {
                    position = Position.MIDROLL;
                } else if (adPosition.equalsIgnoreCase("postroll")) {
                    position = Position.POSTROLL;
                }
            }
        }
        return position;
    }

    private float getAdDuration() {
        if (adBundle != null) {
            // Reads the duration as a double and narrows it to float; a missing key gives 0.
            return (float) adBundle.getDouble("duration", 0);
        }
        return 0;
    }

    private float getVolume() {
        return volume;
    }

    //
    //  Event handling
    //

    /**
     * Maps a queued event to the matching ad session or OMID tracking call.
     */
    private void handleEvent(OmEvent event, Bundle data, Context context) {
        // Runs only from handler tasks, so the state fields it changes are touched on the main
        // thread.
        switch (event) {
            case OM_INITIALIZE:
                activateOmSdk();
                break;

            // Ad Session Events
            case OM_AD_START:
                // The session must be built before trackAdStart; if building failed, adSession is
                // null and trackAdStart does nothing.
                startAdSession(data);
                trackAdStart();
                break;
            case OM_AD_SKIP:
                // A skip and a player error both close the session as not completed.
                closeAdSession(false);
                break;
            case OM_AD_COMPLETE:
                closeAdSession(true);
                break;
            case OM_AD_25_PERCENT:
                trackAdFirstQuartile();
                break;
            case OM_AD_50_PERCENT:
                trackAdMidpoint();
                break;
            case OM_AD_75_PERCENT:
                trackAdThirdQuartile();
                break;
            case OM_AD_USER_INTERACTION:
                trackUserInteraction(data);
                break;
            // Player events
            case OM_PLAYER_VIEW_UPDATED:
                registerPlayerView();
                break;
            case OM_PLAYER_ERROR:
                closeAdSession(false);
                break;
            case OM_PLAYER_VOLUME_CHANGED:
                // A missing "volume" key keeps the current value. volumeBeforeMute is updated too,
                // so a later unmute restores the latest level.
                if(data != null) {
                    volume = data.getFloat("volume", volume);
                    volumeBeforeMute = volume;
                }
                trackVolumeChanged();
                break;
            case OM_PLAYER_MUTE:
                // The level is saved before zeroing; two mutes in a row would save 0, and an
                // unmute would then restore 0.
                volumeBeforeMute = volume;
                volume = 0;
                trackVolumeChanged();
                break;
            case OM_PLAYER_UNMUTE:
                volume = volumeBeforeMute;
                trackVolumeChanged();
                break;
            case OM_PLAYER_PAUSED:
                wasPaused = true;
                trackUserPause();
                break;
            case OM_PLAYER_RESUMED:
                // Example: buffering starts, then a resume arrives with no buffer end; buffer end
                // is tracked first, resume is tracked only if a pause was seen, and both flags are
                // then cleared.
                if(wasBuffering) {
                    trackVideoBufferEnd();
                }
                if(wasPaused) {
                    trackUserResume();
                }
                wasPaused = false;
                wasBuffering = false;
                break;
            case OM_PLAYER_BUFFER_START:
                wasBuffering = true;
                trackVideoBufferStart();
                break;
            case OM_PLAYER_BUFFER_END:
                // Buffer end is sent only after a tracked buffer start, so duplicate end events
                // are ignored.
                if(wasBuffering) {
                    wasBuffering = false;
                    trackVideoBufferEnd();
                }
                break;
        }
    }

    //
    //  Initialization state validation
    //

    private void validateConfig() {
        // Any missing field puts the tracker into the error state, so every later event is
        // ignored.
        if (config == null || config.partnerVersion == null || config.partnerName == null || config.namespace == null || config.omidJsServiceUrl == null) {
            reportError("Invalid OpenMeasurementConfig. Verify that all the required parameters are set.");
        }
    }

    private void loadOmidService(String jsServiceURL) {
        // Nothing happens once a script is loaded or the tracker is in the error state.
        if(omidServiceScript == null && !inErrorState) {
            if(cachedServiceKey != null && jsServiceURL.equalsIgnoreCase(cachedServiceKey) && cachedServiceScript != null) {
                onServiceLoaded(cachedServiceScript);
                return;
            }
            if (jsServiceURL != null && omidServiceScript == null && !serviceLoading) {
                final String serviceUrl = new String(jsServiceURL);
                serviceLoading = true;
                // The callback clears serviceLoading. A null result sets the error state, so
                // queued tasks are never posted; otherwise onServiceLoaded flushes them.
                StringUtil.downloadString(serviceUrl, 10000, new Condition() {
                    @Override
                    public Object check(Object data) {
                        serviceLoading = false;
                        if (data == null) {
                            reportError("Could not load the OMIDJSService. Please verify: " + serviceUrl);
                        } else {

                            onServiceLoaded((String)data);
                        }
                        return null;
                    }
                });
            } else {
                // Reached when the URL is null or a download is already in progress.
                reportError("Failed to load the omidJSService.");
            }
        }
    }

    /**
     * Synchronized with the block in dispatchEvent, so each event is either queued before this
     * flush or sees the script and is posted directly; queued tasks are posted in the order they
     * arrived.
     */
    private synchronized void onServiceLoaded(String service) {
        omidServiceScript = service;
        if(pendingTasks != null && pendingTasks.size() > 0) {
            for(Runnable task : pendingTasks) {
                handler.post(task);
            }
            pendingTasks.clear();
        }
    }


    //
    // Ad Session management
    //

    /**
     *  Starts a new ad session and keeps the ad data (ad duration / position)
     */
    private void startAdSession(Bundle adEvent) {
        Logger.logInfo(TAG, "startAdSession");
        // Only one session exists at a time; a session still open is closed as not completed.
        if (adSession != null) {
            abortAdSession();
        }
        String errorMessage = null;
        // Each build step runs only if all earlier ones succeeded; the first failure's message is
        // kept, and any failure aborts, which releases the objects already built.
        if (!prepareVerificationResources(adEvent)) {
            errorMessage = "Failed to prepare verification resources";
        }
        if (errorMessage == null && !createAdSessionContext(Owner.NATIVE)) {
            errorMessage = "Failed to prepare AdSessionConfiguration";
        }
        if (errorMessage == null && !createSessionConfig("")) {
            errorMessage = "Failed to prepare AdEvents and VideoEvents resources";
        }
        if (errorMessage == null && !createAdSession()) {
            errorMessage = "Failed to prepare AdSession";
        }
        if (errorMessage == null && !createMediaEvents()) {
            errorMessage = "Failed to prepare AdEvents and VideoEvents resources";
        }
        if (errorMessage == null && !registerPlayerView()) {
            errorMessage = "Failed to prepare viewability";
        }
        if (errorMessage == null && !registerFriendlyViews()) {
            errorMessage = "Failed to prepare ad view friendly obstructions. Verify that your friendly views are a family of the View class";
        }
        if (errorMessage != null) {
            Logger.logWarning(TAG, errorMessage + ". Ad session not started");
            abortAdSession();
        } else {
            // adBundle is replaced only on success, so position and duration always come from the
            // ad whose session started.
            adBundle = adEvent;
            adSession.e();
        }
    }

    /**
     * Applies proper OMSDK callbacks for the ad event case
     *
     * @param adCompleted identifies whether the ad was completed or abandoned
     */
    private void closeAdSession(boolean adCompleted) {
        Logger.logInfo(TAG, "closeAdSession. Ad completed: "+adCompleted);
        if(adSession != null) {
            try {
                // The final media call depends on adCompleted; its errors are only printed, so the
                // session and all per-ad objects are still released after it.
                if(adCompleted) {
                    videoEvents.d();
                } else {
                    videoEvents.l();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adSession.c();
            adSession = null;
        }
        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
        if (adSessionContext != null) {
            adSessionContext = null;
        }
        if (adEvents != null) {
            adEvents = null;
        }
        if (videoEvents != null) {
            videoEvents = null;
        }
    }

    /**
     * Prepares OMID AdSessionConfiguration
     */
    private boolean createAdSessionContext(Owner credentialsType){
        try {
            // Video creative with a begin-to-render impression, and the same owner passed for both
            // owner arguments.
            adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, credentialsType, credentialsType, false);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates the OMID native ad session context from the partner, the service script and the verification resources.
     */
    private boolean createSessionConfig(String customReferenceData) {
        try {
            // Uses the partner from activation, the loaded service script and the verification
            // list prepared just before, with an empty reference string from startAdSession.
            sessionConfig = AdSessionContext.createNativeAdSessionContext(partner, omidServiceScript, verificationResources, customReferenceData, null);
        }  catch (IllegalArgumentException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean createAdSession() {
        try {
            adSession = AdSession.createAdSession(adSessionContext, sessionConfig);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean createMediaEvents() {
        try {
            // Both event objects are bound to the session just created; if either fails, the start
            // is aborted.
            adEvents = AdEvents.createAdEvents(adSession);
            videoEvents = MediaEvents.createMediaEvents(adSession);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void abortAdSession() {
        closeAdSession(false);
    }

    //
    // Public interface
    //

    /**
     * Use this method to have the tracker release reference to unmanaged resources.
     */
    public void releaseSession() {
        // Posted, so release runs on the main thread after tasks already queued: the open session
        // is closed as not completed, then state is cleared.
        Runnable releaseTask = new Runnable() {
            @Override
            public void run() {
                closeAdSession(false);
                clearState();
            }
        };
        handler.post(releaseTask);
    }

    private void clearState() {
        // Drops every callback still waiting on the handler, then discards the handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Locked because omidServiceScript and pendingTasks are shared with dispatchEvent and
        // onServiceLoaded.
        synchronized (this) {
            omidServiceScript = null;
            if(pendingTasks != null) {
                pendingTasks.clear();
                pendingTasks = null;
            }
        }
        if(verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
    }


    public void sendEvent(OmEvent event) {
        dispatchEvent(event, null, context);
    }

    public void sendEventWithData(OmEvent event, Bundle bundle) {
        dispatchEvent(event, bundle, context);
    }

    /**
     * Queues the event until the OMID service script is loaded, then handles it on the main thread.
     * Events are ignored while the tracker is in error state.
     */
    public void dispatchEvent(OmEvent event, Bundle bundle, Context context) {
        // The error state is checked before queueing, so events are dropped rather than kept for
        // later.
        if (inErrorState) {
            Logger.logWarning(TAG, "OpenMeasurementManager is in error state. Ignoring event: " + event);
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
               handleEvent(event, bundle, context);
            }
        };
        // The check and the add happen under one lock with onServiceLoaded, so no task can be
        // queued after the flush and then left waiting.
        synchronized (this){
            if(omidServiceScript == null) {
                pendingTasks.add(task);
                return;
            }
        }
        handler.post(task);
    }

    /**
     * Player view registered with the ad session for viewability
     */
    public void setPlayerView(PlayerLayout playerView) {
        // Only stored here; it takes effect at the next registerPlayerView, either on a view
        // update event or at the next ad start.
        this.playerView = playerView;
    }

    /**
     * Sets error state
     * Logs error message
     */
    public void reportError(String message) {
        // Nothing in this class resets the flag, so from here on dispatchEvent drops every event
        // and loadOmidService does nothing.
        Logger.logError(TAG, message);
        inErrorState = true;
    }
}
