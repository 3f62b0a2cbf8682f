/*
 * Turns IMA ad events into SDK events. For each event it builds a Bundle of ad metadata, publishes
 * it on a channel chosen by the event type, and then remembers the event's ad when there is one.
 * The bundle comes from the event's ad when present. On a content-resume event with no ad, it
 * comes from the remembered ad; otherwise a placeholder bundle with "NA" and zero values is used.
 * The remembered ad drives the CONTENT_RESUME_REQUESTED handling, which acts only when the
 * previous ad's pod time offset is positive, that is, after a midroll. Events go out through
 * SdkInfo's static publish methods, split between sdk, player and plugin events.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.integration.PlayerEvent;
import com.jalvilix.androidsdk.integration.PlaybackEvent;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.util.Logger;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

/**
 * Defines actions to take when particular ad events occur.
 */
public class ImaAdEventListener implements AdEvent.AdEventListener {

    /**
     * Last non-null ad seen by onAdEvent. It is replaced only after the event has been published,
     * so while an event is handled it still refers to the previous ad.
     */
    private Ad currentAd;

    /**
     * Placeholder for when neither the event nor currentAd can supply an ad. It carries the keys
     * buildAdBundle writes on success, except the optional block fields, with strings set to "NA"
     * and numbers to zero.
     */
    private Bundle buildEmptyAdBundle(){
        Bundle bun = new Bundle();
        bun.putString("adId", "NA");
        bun.putString("adTitle", "NA");
        bun.putInt("adBitrate", 0);
        bun.putString("type", "NA");
        bun.putInt("numOfAds", 0);
        bun.putInt("adPodIndex", 0);
        bun.putInt("numOfAds", 0);
        bun.putString("adStitcherType", "ima");
        bun.putBoolean("clientside", true);
        bun.putBoolean("curIsAd", true);
        bun.putDouble("duration", 0.0);
        bun.putDouble("podDuration", 0.0);
        bun.putString("firstAdSystem", "NA");
        bun.putString("firstAdId", "NA");
        bun.putString("firstCreativeId", "NA");
        bun.putString("frameworkName","exoplayer-ima");
        bun.putString("frameworkVer", "2.18.0");
        bun.putString("creativeId","NA");
        bun.putString("system", "NA");
        return bun;
    }

    /**
     * Copies the ad's ids, title, bitrate, duration, creative and system fields and its pod data
     * into a Bundle. Each first* field takes entry 0 of the matching wrapper array when that array
     * is non-null and non-empty, and stays null otherwise. An exception inside the try is only
     * logged, and the bundle is returned with whatever keys were already written.
     */
    private Bundle buildAdBundle(Ad ad, AdEvent.AdEventType eventType){
        Bundle bun = new Bundle();
        String adId = ad.getAdId();
        String adTitle = ad.getTitle();
        double adDuration = ad.getDuration();
        AdPodInfo podInfo = ad.getAdPodInfo();
        int adBitrate = ad.getVastMediaBitrate();
        String creativeId = ad.getCreativeId();
        String adSystem = ad.getAdSystem();
        String firstAdSystem = null, firstAdId=null, firstCreativeId=null;
        if(ad.getAdWrapperSystems()!=null && ad.getAdWrapperSystems().length > 0)
            firstAdSystem = ad.getAdWrapperSystems()[0];
        if(ad.getAdWrapperIds() != null && ad.getAdWrapperIds().length > 0)
            firstAdId = ad.getAdWrapperIds()[0];
        if(ad.getAdWrapperCreativeIds() != null && ad.getAdWrapperCreativeIds().length > 0)
            firstCreativeId = ad.getAdWrapperCreativeIds()[0];

        try {
            // Defaults used when the ad has no pod info: index 0, empty type, zero ads and zero
            // pod duration.
            int adPodIndex = 0;
            String adType = "";
            int numOfAds = 0;
            double podDuration = .0;
            if(podInfo != null) {
                adPodIndex = podInfo.getPodIndex();
                numOfAds = podInfo.getTotalAds();
                podDuration = podInfo.getMaxDuration();

                // if offset in podinfo is -1 this add is part of postroll
                // if offset in podinfo is 0 this add is part of preroll
                if (podInfo.getTimeOffset() == -1) {
                    // A postroll reports the pod's total ad count as its index, whatever
                    // getPodIndex returned; for example, a 3-ad postroll gives adPodIndex 3.
                    adPodIndex = numOfAds;
                    adType = "postroll";
                } else if (podInfo.getTimeOffset() == 0) {
                    adType = "preroll";
                    adPodIndex = 0;
                } else adType = "midroll";
            }
            bun.putString("adId", adId);
            bun.putString("adTitle", adTitle);
            bun.putInt("adBitrate", adBitrate);
            bun.putString("type", adType);
            bun.putInt("numOfAds", numOfAds);
            bun.putInt("adPodIndex", adPodIndex);
            bun.putInt("numOfAds", numOfAds);
            bun.putString("adStitcherType", "ima");
            bun.putBoolean("clientside", true);
            bun.putBoolean("curIsAd", true);
            bun.putDouble("duration", adDuration);
            bun.putDouble("podDuration", podDuration);
            bun.putString("firstAdSystem", firstAdSystem);
            bun.putString("firstAdId", firstAdId);
            bun.putString("firstCreativeId", firstCreativeId);
            bun.putString("frameworkName","exoplayer-ima");
            bun.putString("frameworkVer", "2.18.0");
            bun.putString("creativeId",creativeId);
            bun.putString("system", adSystem);
            // The block fields are added only on content resume after a midroll, meaning the
            // previous ad's pod offset is greater than 0. block is this bundle's adPodIndex.
            // blockStartTime is the previous pod's offset truncated to whole seconds, so 600.7
            // gives 600, and it is added only when that index is below the previous pod's total
            // ads.
            if(eventType == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED && currentAd != null && currentAd.getAdPodInfo().getTimeOffset() > 0) {
                bun.putInt("block", adPodIndex);
                if(adPodIndex < currentAd.getAdPodInfo().getTotalAds())
                    bun.putInt("blockStartTime", (int)currentAd.getAdPodInfo().getTimeOffset());
            }
        }catch (Exception ex){
            Logger.logDebug("AdEventListenerImpl", "@onAdEvent ERROR while getting detail from adEvent/currentAd : " + ex);
        }
        return bun;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS is left out of the debug log; every other event type is logged together with
        // its ad.
        if(adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS)
            Logger.logDebug("AdEventListenerImpl", "onAdEvent: " + adEvent.getType() + " " + adEvent.getAd());

        Ad ad = adEvent.getAd();
        Bundle adBundle;
        // This is the ad's one-based position within its pod (getAdPosition), not the bundle's pod
        // index. It stays 0 when there is no ad or no pod info.
        int adPodIndex = 0;
        // Bundle source, in order of priority: the event's ad, then currentAd for a content resume
        // without an ad, then the placeholder.
        if(ad != null) {
            adBundle = buildAdBundle(ad, adEvent.getType());
            AdPodInfo adPodInfo = ad.getAdPodInfo();
            if (adPodInfo != null)
                adPodIndex = adPodInfo.getAdPosition();

        } else if (adEvent.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED && currentAd != null)
            adBundle = buildAdBundle(currentAd, adEvent.getType());
        else adBundle = buildEmptyAdBundle();

        // Event types not listed here publish nothing, but the bundle is still built and currentAd
        // is still updated.
        switch (adEvent.getType()) {
            case LOADED:
                SdkInfo.publishSdkEvent(PlayerEvent.AD_LOADED, "", adBundle);
                break;
            case STARTED:
                // Position 1 is the first ad of a pod, so the pod-start event goes out once per
                // pod, just before that ad's start event.
                if (adPodIndex == 1)
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_ADPOD_STARTED, adBundle);

                SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_AD_STARTED, adBundle);
                break;
            case COMPLETED:
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_COMPLETE,adBundle);
                break;
            case TAPPED:
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_TAPPED, adBundle);
                break;
            case ALL_ADS_COMPLETED:
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_AD_POD_END,adBundle);
                break;
            case AD_BREAK_READY: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_BREAK_READY, adBundle);
                break;
            }
            case AD_PROGRESS: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_PROGRESS, adBundle);
                break;
            }
            case AD_BUFFERING: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_BUFFERING, adBundle);
                break;
            }
            case AD_BREAK_STARTED: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_BREAK_STARTED, adBundle);
                break;
            }
            case AD_BREAK_ENDED: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_BREAK_ENDED, adBundle);
                break;
            }
            case AD_PERIOD_STARTED: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_PERIOD_STARTED, adBundle);
                break;
            }
            case AD_PERIOD_ENDED: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_PERIOD_ENDED, adBundle);
                break;
            }
            case SKIPPED: {
                SdkInfo.publishPlayerEvent(PlaybackEvent.IMA_AD_SKIPPED, adBundle);
                break;
            }
            case CONTENT_RESUME_REQUESTED:
                // Content start is published only when the ad before the resume had a positive pod
                // offset. Resumes after a preroll (offset 0), after a postroll (offset -1), or
                // with no previous ad publish nothing.
                if(currentAd != null && currentAd.getAdPodInfo().getTimeOffset() > 0)
                    SdkInfo.publishPlayerEvent(PlaybackEvent.STREAMINFO_CONTENT_STARTED, adBundle);
                break;
        }

        // This is updated last so that the CONTENT_RESUME_REQUESTED checks above see the previous
        // ad. An event without an ad keeps the old value.
        if(ad!=null)
            currentAd = ad;
    }
}
