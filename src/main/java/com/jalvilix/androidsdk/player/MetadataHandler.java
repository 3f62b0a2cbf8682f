/*
 * Listens for new-metadata plugin events, decodes each payload as URL-encoded key=value pairs and
 * republishes parts of it as plugin events: captions, broadcast ad cues, stream beacons and stream
 * time. It also tracks two program ids, the beacon event_id ("mcpid") and the CID cue id ("upid"),
 * and publishes a new-event notice when they change. A small state machine with a configurable
 * delay decides when a change is reported. handleEvent stores the timestamp before parsing, and
 * the caption path reads that stored value. After close, every entry point logs an error and
 * returns.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.SdkInfo;
import com.jalvilix.androidsdk.loader.PlayerEvents;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.PlayerEvent;
import com.jalvilix.androidsdk.util.QueryParser;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MetadataHandler extends PlayerComponent implements PlayerEvents.CommandListener {
    private static String LOG_TAG = "MetadataManager";

    /**
     * WAITING_UPID_CHANGE: the mcpid changed and no upid change has followed yet.
     * WAITING_BEACON_CHANGE: the reverse. NO_CHANGE: both sides have changed, or nothing is
     * pending.
     */
    private enum PendingChange {WAITING_BEACON_CHANGE, WAITING_UPID_CHANGE, NO_CHANGE}
    /**
     * The constructor's reset replaces these with empty strings, and the beacon path reads an
     * empty lastMcpid as "no id seen yet".
     */
    private String lastMcpid = "0", lastUpid = "0";
    /**
     * mcpidChangeTime is the wall-clock time in ms of the last mcpid change; lastTimestamp is the
     * timestamp of the metadata currently being handled.
     */
    private long mcpidChangeTime = 0,lastTimestamp;
    private PendingChange pendingChange = PendingChange.NO_CHANGE;

    public MetadataHandler() {
        reset();
    }

    /**
     * Synchronized because it reads and writes the shared id and pending state; eventChangeDelay
     * is in seconds and is turned into ms, so 2 becomes 2000.
     */
    private synchronized void updateEventId(String id, boolean isMcpid) {
        double delay = JalvilixConfig.getInstance().adSettings.eventChangeDelay * 1000.0;
        boolean notify = false;
        long current_time = System.currentTimeMillis();
        String strType;
        if (isMcpid) {
            if (!id.equals(lastMcpid)) {
                mcpidChangeTime = current_time;
                // An mcpid change never notifies at once. NO_CHANGE goes to WAITING_UPID_CHANGE;
                // WAITING_BEACON_CHANGE goes to NO_CHANGE, since the upid change was already
                // reported; WAITING_UPID_CHANGE stays as it is with the timer restarted.
                pendingChange = pendingChange == PendingChange.NO_CHANGE ? PendingChange.WAITING_UPID_CHANGE
                        : pendingChange == PendingChange.WAITING_BEACON_CHANGE ? PendingChange.NO_CHANGE : PendingChange.WAITING_UPID_CHANGE;
            } else if (((double) (current_time - mcpidChangeTime)) > delay && pendingChange == PendingChange.WAITING_UPID_CHANGE) {
                pendingChange = PendingChange.NO_CHANGE;
                notify = true;
            }
            lastMcpid = id;
            strType = "mcpid";
        } else  {
            // A upid change always notifies at once and moves the pending state the mirror way of
            // the mcpid branch.
            if (!id.equals(lastUpid)) {
                notify = true;
                pendingChange = pendingChange == PendingChange.NO_CHANGE ? PendingChange.WAITING_BEACON_CHANGE
                        : pendingChange == PendingChange.WAITING_UPID_CHANGE ? PendingChange.NO_CHANGE : PendingChange.WAITING_BEACON_CHANGE;
            }
            lastUpid = id;
            strType = "upid";
        }
        if (notify) {
            final Bundle args = new Bundle();
            args.putString("id", id);
            args.putString("type", strType);
            Logger.logError(LOG_TAG, " <<<  <<< <<< NEW EVENT >>> >>> >>>  " + args.getString("type") + " " + id);
            SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_EVENT, args);
        }
    }
    private void handleMetadata (byte[] payload, long timestamp){
        if (isClosed()) {
            Logger.logError(LOG_TAG, MetadataHandler.class + " is called after being closed.");
            return;
        }
        String meta = new String(payload);
        try {
            Map<String,String> metaMap = new HashMap<>();

            // split drops trailing empty strings, so only a payload made of nothing but '&'
            // characters gives zero pairs.
            String pairs[] = meta.split("&");
            if (pairs.length == 0) {
                Logger.logError(LOG_TAG, "Unable to parse metadata " + meta);
                return;
            }
            for (String pair : pairs) {
                // Pairs without exactly one '=' are skipped ("a=b=c" and "a=" both are); only
                // values are URL-decoded, and for a repeated key the last value wins.
                String keyValue[] = pair.split("=");
                if (keyValue.length != 2)
                    continue;
                metaMap.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }

            String type = metaMap.get("type");
            String data = metaMap.get("payload");
            String instream = metaMap.get("instream");
            String ts_abs = metaMap.get("ts_abs");

            if (type != null && data != null && type.equalsIgnoreCase("caption")) {
                // For captions, the payload value is itself a query string, and its text field
                // becomes the caption.
                Map<String, String> queryMap = QueryParser.parseQuery(data);
                String text = queryMap.get("text");
                // Caption time comes from lastTimestamp, which handleEvent sets to the same value as
                // timestamp.
                PlayerEvent ev = new PlayerEvent(lastTimestamp, PlayerEvent.EventType.EVENT_CC);
                ev.putString("caption", text);
                Bundle eventData = new Bundle();
                eventData.putLong("ts", ev.getTimestamp());
                eventData.putBundle("bundle", ev.getData());
                SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_INCOMING_CC_TEXT, eventData);
            } else if (type != null && data != null && type.equalsIgnoreCase("cue")) {
                Map<String, String> queryMap = QueryParser.parseQuery(data);
                // A cue whose inner query has no type is logged and dropped.
                if (queryMap.get("type") == null) {
                    Logger.logError(LOG_TAG, "Metadata type is not set??? " + data + " ts:" + timestamp);
                    return;
                }
                if (queryMap.get("type").equalsIgnoreCase("cid")) {
                    Logger.logDebug(LOG_TAG, "CID tag: " + queryMap.toString());
                    String event_id = "";
                    boolean isValid = false;
                    // upip is preferred over dtmf; either one updates the upid, and CID cues
                    // return before the instream check.
                    if (queryMap.containsKey("upip")) {
                        event_id = queryMap.get("upip");
                        isValid = true;
                    } else if (queryMap.containsKey("dtmf")) {
                        event_id = queryMap.get("dtmf");
                        isValid = true;
                    } else {
                        Logger.logError(LOG_TAG, "Unknown CID tag: " + queryMap.toString());
                    }
                    if (isValid) {
                        updateEventId(event_id, false);
                    }
                    return;
                }
                // Cues with instream=1 are dropped here, so only ret, lad and nad cues outside
                // that flag become broadcast ad events.
                if (instream != null && instream.equalsIgnoreCase("1"))
                    return;

                Bundle eventData ;
                if ("ret".equals(queryMap.get("type"))) {
                    eventData = new Bundle();
                    eventData.putString("type", "ret");
                    eventData.putLong("ts", timestamp);
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_BROADCAST_AD, eventData);
                } else if ("lad".equals(queryMap.get("type"))) {
                    // A missing or non-numeric dur throws, the outer catch logs it, and no event
                    // is published; the value is sent as both duration and podDur for a single ad
                    // with seq 1.
                    int adDuration = Integer.parseInt(queryMap.get("dur"));
                    eventData = new Bundle();
                    eventData.putString("type", "lad");
                    eventData.putInt("seq", 1);
                    eventData.putDouble("duration", adDuration);
                    eventData.putInt("podDur", adDuration);
                    eventData.putInt("numAds", 1);
                    eventData.putLong("ts", timestamp);
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_BROADCAST_AD, eventData);

                } else if ("nad".equals(queryMap.get("type"))) {
                    int adDuration = Integer.parseInt(queryMap.get("dur"));
                    eventData = new Bundle();
                    eventData.putString("type", "nad");
                    eventData.putInt("seq", 1);
                    eventData.putDouble("duration", adDuration);
                    eventData.putInt("podDur", adDuration);
                    eventData.putInt("numAds", 1);
                    eventData.putLong("ts", timestamp);
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_NEW_BROADCAST_AD, eventData);
                }
            } else if (type != null && data != null && type.equalsIgnoreCase("scte") ||
                    (type != null && type.equalsIgnoreCase("cue_end"))) {
                // ignored
            } else if (type != null && type.equalsIgnoreCase("beacon")) {
                Logger.logDebug(LOG_TAG, "Beacon payload: " + data);
                // Parsed outside the inner try, so invalid JSON goes to the outer catch and
                // nothing is published.
                JSONObject obj = new JSONObject(data);
                try {
                    Bundle beaconEvent = new Bundle();
                    beaconEvent.putString("json", data);
                    if (obj.has("event_id")) {
                        String id = obj.getString("event_id");
                        // Compared before updateEventId changes lastMcpid. newEvent is true only
                        // for a different id when an earlier id exists, false for the same id, and
                        // left out for the first id after reset.
                        if (!id.equals(lastMcpid)) {
                            if (!lastMcpid.equals("")) {
                                beaconEvent.putBoolean("newEvent", true);
                                Logger.logDebug(LOG_TAG, "EVENT HAS CHANGED!!!");
                            }
                        } else {
                            beaconEvent.putBoolean("newEvent", false);
                        }
                        updateEventId(id, true);
                        beaconEvent.putString("event_id", id);
                    } else {
                        beaconEvent.putString("event_id", "");
                    }
                    if (obj.has("external_id")) {
                        String value = obj.getString("external_id");
                        beaconEvent.putString("external_id", value);
                    }
                    if (obj.has("title")) {
                        String value = obj.getString("title");
                        beaconEvent.putString("title", value);
                    }
                    if (obj.has("ts_start") && obj.has("ts_end")) {
                        try {
                            long ts_start = obj.getLong("ts_start");
                            long ts_end = obj.getLong("ts_end");
                            // The difference is in the beacon's own time units; for example,
                            // ts_start 1000 and ts_end 1600 give 600.
                            double duration = ts_end - ts_start;
                            beaconEvent.putDouble("duration", duration);
                        } catch (Exception ex) {
                            Logger.logError(LOG_TAG, "Exception while calculating duration");
                        }
                    }
                    SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_STREAM_BEACON, beaconEvent);
                    // ts_abs comes from the outer key=value pairs, not the beacon JSON, and is
                    // published as a string after the beacon event.
                    if (ts_abs != null) {
                        Bundle args = new Bundle();
                        args.putString("timestamp", ts_abs);
                        SdkInfo.publishPluginEvent(PlayerEvents.AdEvent2.EVENT_STREAM_TIME, args);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logError(LOG_TAG, "Exception while parsing metadata");
                }
            } else if (type != null && type.equalsIgnoreCase("black_input")){
                // not handled
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("Exception", "Metadataexception: " + e.getMessage());
        }
    }

    @Override
    public boolean handleEvent(PlayerEvents.AdEvent2 eventID, Bundle bundle) {
        if (isClosed()) {
            Logger.logError(LOG_TAG, MetadataHandler.class + " is called after being closed.");
            return false;
        }
        // Only new-metadata events are handled; every path returns false, including those that
        // handle the event.
        if (eventID != PlayerEvents.AdEvent2.EVENT_NEW_METADATA)
            return false;
        byte[] meta = bundle.getByteArray("metadata");
        if (meta == null) {
            Logger.logError(LOG_TAG, "Null received in metadata");
            return false;
        }
        // The timestamp is stored before parsing because the caption path reads lastTimestamp; a
        // payload without a timestamp is dropped.
        if (bundle.containsKey("timestamp")) {
            this.lastTimestamp = bundle.getLong("timestamp");
            handleMetadata(meta, this.lastTimestamp);
        }else {
            Logger.logError(LOG_TAG, "No timestamp in the metadata.");
        }

        return false;
    }

    @Override
    public void close () {
        // reset runs before super.close because it does nothing once the component is closed.
        reset();
        super.close();
    }

    @Override
    public void reset() {
        if (isClosed()) {
            Logger.logError(LOG_TAG, MetadataHandler.class + " is called after being closed.");
            return;
        }
        // pendingChange and mcpidChangeTime are not touched here and keep their values across a
        // reset.
        lastMcpid = "";
        lastUpid = "";
        lastTimestamp = 0;
    }
}
