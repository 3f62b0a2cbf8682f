package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.view.View;

import com.jalvilix.androidsdk.integration.configs.AdobeExperienceConfig;
import com.jalvilix.androidsdk.integration.configs.AkamaiQosConfig;
import com.jalvilix.androidsdk.integration.configs.ApiConfig;
import com.jalvilix.androidsdk.integration.configs.AuthorizationConfig;
import com.jalvilix.androidsdk.integration.configs.ChromecastConfig;
import com.jalvilix.androidsdk.integration.configs.CloudVideoAnalyticsConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreVceConfig;
import com.jalvilix.androidsdk.integration.configs.ConvivaConfig;
import com.jalvilix.androidsdk.integration.configs.DfpConfig;
import com.jalvilix.androidsdk.integration.configs.FreewheelConfig;
import com.jalvilix.androidsdk.integration.configs.GeoLocationConfig;
import com.jalvilix.androidsdk.integration.configs.GoogleAnalyticsConfig;
import com.jalvilix.androidsdk.integration.configs.GoogleDcmConfig;
import com.jalvilix.androidsdk.integration.configs.HeartbeatConfig;
import com.jalvilix.androidsdk.integration.configs.MoatConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenDcrConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenOcrConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenTvrConfig;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.integration.configs.OpenPixelConfig;
import com.jalvilix.androidsdk.integration.configs.PalConfig;
import com.jalvilix.androidsdk.integration.configs.VpaidConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration: the app key and secret, the JSON config tree every plugin reads by
 * "a/b/c" path, and one config object per plugin. It must be initialised before SdkInfo.create.
 */
public class JalvilixConfig {
    public static String TAG = "JalvilixConfig";
    /**
     * Overrides the API host the app passes to init, e.g. -Djalvilix.api.host=http://127.0.0.1:8089
     * to answer the API from a local server.
     */
    public static final String API_HOST_PROPERTY = "jalvilix.api.host";
    /**
     * Logger prints a level when its ordinal is at least this value; 0 prints everything.
     */
    public static int logLevel = 0;

    private static JalvilixConfig instance;
    private static JSONObject jsonConfig;

    public String anvack;
    public String securityKey;
    public WeakReference<? extends Context> applicationRef;
    public final PluginLookup pluginLookup = new PluginLookup();
    public final AdSettings adSettings = new AdSettings();
    public final SdkConfig sdkConfig = new SdkConfig();
    public final TimeoutConfig timeoutConfig = new TimeoutConfig();
    public final GeoLocationConfig deviceConfig = new GeoLocationConfig();

    public ApiConfig apiConfig;
    public AuthorizationConfig authConfig;
    public AdobeExperienceConfig adobeConfig;
    public ChromecastConfig chromecastConfig;
    public CloudVideoAnalyticsConfig cloudVideoAnalyticsConfig;
    public ComscoreConfig comscoreConfig;
    public ComscoreVceConfig comscoreVceConfig;
    public ConvivaConfig convivaConfig;
    public DfpConfig dfpConfig;
    public FreewheelConfig freewheelConfig;
    public GoogleAnalyticsConfig googleAnalyticsConfig;
    public GoogleDcmConfig googleDcmConfig;
    public HeartbeatConfig heartbeatConfig;
    public MoatConfig moatConfig;
    public NielsenDcrConfig nielsenDcrConfig;
    public NielsenOcrConfig nielsenOcrConfig;
    public NielsenTvrConfig nielsenTvrConfig;
    public OpenMeasurementConfig openMeasurementConfig;
    public OpenPixelConfig openPixelConfig;
    public PalConfig palConfig;
    public VpaidConfig vpaidConfig;

    private JalvilixConfig() {
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    public static JSONObject getJsonConfig() {
        return jsonConfig;
    }

    /**
     * Builds the config for an app key (anvack) and secret. Every "api/" URL the JSON config does
     * not give is built on apiHost (or the host set by the system property API_HOST_PROPERTY).
     */
    public static JalvilixConfig init(Context context, String anvack, String securityKey, JSONObject config, String apiHost) {
        jsonConfig = config == null ? new JSONObject() : config;
        putDefaultApiUrls(System.getProperty(API_HOST_PROPERTY, apiHost));

        JalvilixConfig c = new JalvilixConfig();
        c.anvack = anvack;
        c.securityKey = securityKey;
        c.applicationRef = new WeakReference<>(context == null ? null : context.getApplicationContext());

        c.apiConfig = c.pluginLookup.add(PluginName.api, new ApiConfig());
        c.authConfig = c.pluginLookup.add(PluginName.auth, new AuthorizationConfig());
        c.adobeConfig = c.pluginLookup.add(PluginName.adobeExperience, new AdobeExperienceConfig());
        c.pluginLookup.add(PluginName.akamaiqos, new AkamaiQosConfig());
        c.chromecastConfig = c.pluginLookup.add(PluginName.chromecast, new ChromecastConfig());
        c.cloudVideoAnalyticsConfig = c.pluginLookup.add(PluginName.cloudvideoanalytics, new CloudVideoAnalyticsConfig());
        c.comscoreConfig = c.pluginLookup.add(PluginName.comscore, new ComscoreConfig());
        c.comscoreVceConfig = c.pluginLookup.add(PluginName.comscorevce, new ComscoreVceConfig());
        c.convivaConfig = c.pluginLookup.add(PluginName.conviva, new ConvivaConfig());
        c.dfpConfig = c.pluginLookup.add(PluginName.dfp, new DfpConfig());
        c.freewheelConfig = c.pluginLookup.add(PluginName.freewheel, new FreewheelConfig());
        c.googleAnalyticsConfig = c.pluginLookup.add(PluginName.googleanalytics, new GoogleAnalyticsConfig());
        c.googleDcmConfig = c.pluginLookup.add(PluginName.googledcm, new GoogleDcmConfig());
        c.heartbeatConfig = c.pluginLookup.add(PluginName.heartbeat, new HeartbeatConfig());
        c.pluginLookup.add(PluginName.heartbeatNielsen, c.heartbeatConfig.nielsenConfig);
        c.moatConfig = c.pluginLookup.add(PluginName.moat, new MoatConfig());
        c.nielsenDcrConfig = c.pluginLookup.add(PluginName.nielsendcr, new NielsenDcrConfig());
        c.nielsenOcrConfig = c.pluginLookup.add(PluginName.nielsenocr, new NielsenOcrConfig());
        c.nielsenTvrConfig = c.pluginLookup.add(PluginName.nielsentvr, new NielsenTvrConfig());
        c.openMeasurementConfig = c.pluginLookup.add(PluginName.openmeasurement, new OpenMeasurementConfig());
        c.openPixelConfig = c.pluginLookup.add(PluginName.openpixel, new OpenPixelConfig());
        c.palConfig = c.pluginLookup.add(PluginName.pal, new PalConfig());
        c.vpaidConfig = c.pluginLookup.add(PluginName.vpaid, new VpaidConfig());

        // Unset parameters of every plugin read as their "[name]" placeholder.
        for (BasePlugin plugin : c.pluginLookup.plugins.values()) {
            plugin.addMissingEnumEntries(plugin.config);
            plugin.onConfigLoaded(plugin.config);
        }
        if (c.openPixelConfig.isEnabled()) {
            c.openPixelConfig.populateDeviceInfo();
        }
        if (c.nielsenOcrConfig.isEnabled()) {
            c.nielsenOcrConfig.populateDeviceInfo(context);
        }
        if (c.comscoreVceConfig.isEnabled()) {
            c.comscoreVceConfig.populateDeviceInfo(context);
        }
        c.deviceConfig.fetchGeoLocation(context);

        instance = c;
        return c;
    }

    /**
     * Each API URL is the host, the API name and its id placeholder, with the app key as the first
     * query parameter, e.g. <host>/video/{{VIDEO_ID}}?anvack={{ANVACK}}.
     */
    private static void putDefaultApiUrls(String apiHost) {
        if (apiHost == null) {
            return;
        }
        String host = apiHost.endsWith("/") ? apiHost.substring(0, apiHost.length() - 1) : apiHost;
        try {
            JSONObject api = jsonConfig.optJSONObject("api");
            if (api == null) {
                api = new JSONObject();
                jsonConfig.put("api", api);
            }
            String[][] urls = {
                    {ChromecastParam.video.name(), "/{{VIDEO_ID}}"},
                    {ChromecastParam.time.name(), ""},
                    {ChromecastParam.tve.name(), ""},
                    {ChromecastParam.seckey.name(), "/{{KEYREF}}"},
                    {ChromecastParam.event_metadata_by_mcpeventid.name(), "/{{MCP_EVENT_ID}}"},
                    {ChromecastParam.event_metadata_by_upid.name(), "/{{UPID}}"}};
            for (String[] url : urls) {
                if (!api.has(url[0])) {
                    api.put(url[0], host + "/" + url[0] + url[1] + "?anvack={{ANVACK}}");
                }
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "Unable to set the API URLs");
        }
    }

    /**
     * {NAME: "[NAME]"} for every constant: the placeholder a plugin parameter holds until it is
     * configured.
     */
    public static JSONObject enumToJson(Class<? extends Enum<?>> c) {
        JSONObject json = new JSONObject();
        for (Enum<?> e : c.getEnumConstants()) {
            try {
                json.put(e.name(), "[" + e.name() + "]");
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    /**
     * The plugin configs by name; a plugin is enabled when the JSON config holds its object.
     */
    public static class PluginLookup {
        private final Map<PluginName, BasePlugin> plugins = new EnumMap<>(PluginName.class);

        private <T extends BasePlugin> T add(PluginName name, T plugin) {
            plugins.put(name, plugin);
            return plugin;
        }

        public boolean isEnabled(PluginName name) {
            BasePlugin plugin = plugins.get(name);
            return plugin != null && plugin.isEnabled();
        }
    }

    /**
     * Playback, ad and failover settings (times in milliseconds unless named otherwise).
     */
    public static class AdSettings {
        public boolean metadataFetchEnabled = true;
        public long failoverResetInterval = 60000;
        public int maxFailoverRetries = 3;
        public String licenseUrl = null;
        public String licenseHeaderKey = null;
        public boolean disableAds = false;
        public boolean adsEnabled = true;
        public boolean imaEnabled = true;
        public boolean daiEnabled = false;
        public Map<String, String> drmParams = new HashMap<>();
        public int minDurationForQualityIncreaseMs = 10000;
        public int maxDurationForQualityDecreaseMs = 25000;
        public long loadTimeoutMs = 45000;
        public long stallTimeoutMs = 10000;
        public double eventChangeDelay = 2;
        public boolean repeatPlaylist = false;
        public boolean applyGraceOnPlayback = false;
        public double gracePeriod = 0;
        public boolean resetGraceAfterAd = false;
        public boolean pingEnabled = true;
        public boolean videoViewPingEnabled = true;
        public long dimensionDelayMs = 10000;
        public long streamChangeDelay = 10000;
        public long adTimeout = 10000;
    }

    /**
     * Player view and caption settings (side-loaded SMPTE-TT captions only when ttmlEnabled is set).
     */
    public static class SdkConfig {
        public ArrayList<View> friendlyViews = new ArrayList<>();
        public ArrayList<View> companionViews = new ArrayList<>();
        public boolean delayEnabled = false;
        public double delaySeconds = 0;
        public boolean openAdUrl = true;
        public boolean showAdDialog = false;
        public boolean spinningWheelEnabled = true;
        public boolean ttmlEnabled = false;
        public boolean useVr = false;
        public boolean vastAdIconsEnabled = true;
        public boolean zoomToFill = false;
    }

    public static class TimeoutConfig {
        public long metadataLookupTimeout = 5000;
    }

    public enum PluginName {
        adobeExperience, akamaiqos, api, auth, chromecast, cloudvideoanalytics, comscore, comscorevce,
        conviva, dfp, freewheel, googleanalytics, googledcm, heartbeat, heartbeatNielsen, moat,
        nielsendcr, nielsenocr, nielsentvr, openmeasurement, openpixel, pal, vpaid
    }

    /**
     * Logger levels in ascending severity.
     */
    public enum LogLevel {debug, info, warning, error}

    /**
     * Identity values of the user and device; getValue() is the key each one is sent under.
     */
    public enum IdentityParam {
        mvpdId, mvpdToken, maxRating, deviceId, latitude, longitude, geoZip, homezip, encryptedHomezip;

        public String getValue() {
            return name();
        }
    }

    /**
     * Adobe metadata names; getValue() is the mapping the Adobe plugin config gives for one, or
     * null to keep the default.
     */
    public enum AdobeMapping {
        videoName, videoID, chapterName, adBreakName;

        public String getValue() {
            return getInstance().adobeConfig.getStringByKey("mapping/" + name());
        }
    }

    // The parameter keys of each plugin, as they appear in its JSON config object.
    public enum AdParam {}
    public enum AdobeParam {adobeAppId, griffonUrl}
    public enum ApiParam {trackerId, configUrl, enableGeoLocation}
    public enum AppIdParam {}
    public enum AppInfoParam {app_id, app_name, app_version, sf_code, channel}
    public enum AppParam {app_id, app_name, app_version, sf_code}
    public enum AuthParam {mvpd, tve}
    public enum ChromecastParam {video, time, tve, seckey, event_metadata_by_mcpeventid, event_metadata_by_upid}
    public enum ComscoreParam {appname, brandname, c2, c3, c4, implementation_id, project_id}
    public enum ConfigParam {}
    public enum ConvivaParam {}
    public enum CustomParam {adTagUrl, customParams}
    public enum DfpParam {server_url, prerollAdTag, pal_nonce}
    public enum DvParam {ximpid, dv_type, dv_sdk, dv_app}
    public enum GoogleAnalyticsParam {did_x, impl_type, platform, device}
    public enum HeartbeatParam {}
    public enum NielsenParam {}
    public enum PartnerParam {partnerCode}
    public enum ReservedKeys {}
    public enum ReservedParam {}
    public enum SessionParam {app_id, device_group, C9, platform, did_google_adv_id, did_android_id}
    public enum TrackerParam {tracker_id}
    public enum UrlParam {adUrl, player_url}

    /**
     * FreeWheel parameters; value is the key each one is sent under.
     */
    public enum FreewheelParam {
        server_url;

        public final String value = name();
    }

    /**
     * Google Analytics custom metric names.
     */
    public enum VideoEvent {
        videoPlayerLoad, videoStart, videoContentPlay, videoComplete, videoPause,
        videoView10SecondsCheckPoint, videoView25CheckPoint, videoView50CheckPoint,
        videoView75CheckPoint, videoAdStart, videoAdComplete
    }

    /**
     * Google Analytics custom dimension names.
     */
    public enum VideoSecondsEvent {videoSecondsViewed}
}
