/*
 * Builds a Playlist of typed Blocks, each holding Cues, which in turn hold Segments. It reads one
 * of two sources: a media m3u8 with custom segment and cue tags (parseM3u8), or an ad JSON object
 * giving content duration, cues and breaks (parseAdJson). A Block groups consecutive cues of one
 * SegmentType; a Cue is the run of segments between discontinuities, or one synthesized ad or
 * content span. Playlist.addBlock numbers blocks overall and per type and accumulates content
 * duration. Each block and cue has a stitched startTime and a content-only contentStart: parseM3u8
 * derives them afterwards with computeOffsets, while parseAdJson sets them as it builds.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser {
    public enum SegmentType {
        CONTENT, SLATE, AD, UNKNOWN
    }

    private static final String TAG = "v$b";

    public PlaylistParser() {
    }

    /**
     * Returns the highest break index to walk: the larger of the last index in breaks and the
     * largest break_idx among the cues. For example, 3 breaks and cues up to break_idx 4 give 4.
     * With no cues and no breaks it returns -1, so the break loop in parseAdJson never runs. A cue
     * without break_idx throws JSONException.
     */
    private int maxBreakIndex(JSONArray cuep, JSONArray breaks) throws JSONException {
        int cmax = -1;
        for (int i = 0; i < cuep.length(); i++) {
            JSONObject cue = (JSONObject) cuep.opt(i);
            int bidx = cue.getInt("break_idx");
            if (bidx > cmax) cmax = bidx;
        }
        return ((breaks.length() - 1) > cmax ? breaks.length() - 1 : cmax);
    }

    /**
     * @param line
     * @return HashMap of EXT-X-XXX parameters.
     */
    private HashMap<String, String> parseM3u8Attributes(String prefix, String line) {
        // Splits the text after the prefix on commas and each piece on '='. Pieces without exactly
        // one '=' are logged and skipped, and a repeated key overwrites the earlier value. For
        // example, "type=ad,x=1" gives {type=ad, x=1}. A line no longer than the prefix yields an
        // empty map.
        HashMap<String, String> attributes = new HashMap<>(5);
        if (prefix.length() >= line.length()) {
            Logger.logError(TAG, "Unable to parse m3u8 line: " + line);
            return attributes;
        }

        String attributeText = line.substring(prefix.length()).trim();
        String[] values = attributeText.split(",");
        for (String value : values) {
            String[] keyval = value.split("=");
            if (keyval == null || keyval.length != 2) {
                Logger.logError(TAG, "Unable to extract data from m3u8 line: " + line);
                continue;
            }

            attributes.put(keyval[0], keyval[1]);
        }

        return attributes;
    }

    /**
     * Searches for cue for give break index.
     *
     * @param cuep     all cues in ad stream.
     * @param bidx index of the break with cue
     * @return return the cue meant for break with bidx.
     * @throws JSONException
     */
    private JSONObject findCueByBreakIndex(JSONArray cuep, int bidx) throws JSONException {
        // Linear scan that returns the first cue whose break_idx equals bidx, or null. A cue
        // lacking break_idx throws JSONException.
        for (int i = 0; i < cuep.length(); i++) {
            JSONObject cue = (JSONObject) cuep.opt(i);
            int check = cue.getInt("break_idx");
            if (check == bidx) return cue;
        }

        return null;
    }

    /**
     * Splits the comma separated values that follow the prefix of an m3u8 line.
     *
     * @param line
     * @return
     */
    private String[] splitM3u8Values(String prefix, String line) {
        // Uses the same length guard as parseM3u8Attributes. "#EXTINF:6.006," gives ["6.006"],
        // because String.split drops trailing empty strings.
        if (prefix.length() >= line.length()) {
            Logger.logError(TAG, "Unable to parse m3u8 line: " + line);
            return new String[0];
        }

        line = line.substring(prefix.length()).trim();
        return line.split(",");
    }

    /**
     * Parses a media m3u8 manifest into a playlist.
     *
     * @param m3u8 manifest.
     * @return
     */
    public Playlist parseM3u8(String m3u8) {
        // These three objects are accumulators. Tags before an EXTINF fill the pending segment,
        // and EXTINF moves it into the current cue. A discontinuity moves the cue into the current
        // block, and a type change between block and cue moves the block into the playlist.
        Scanner scanner = new Scanner(m3u8);
        Playlist pls = new Playlist();
        Block block = new Block();
        Cue cue = new Cue();
        Segment segment = new Segment();

        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (line.startsWith("#JALVILIX-STREAM-CUE:")) {
                // 21 is the length of "#JALVILIX-STREAM-CUE:".
                String adjson = com.jalvilix.androidsdk.util.StringCodec.decodeStreamCue(line.substring(21).trim());
                // The decoded cue text is stored on the pending segment, replacing any earlier cue
                // for it. Cue.getAdJson later parses it as JSON.
                segment.adJson = adjson;
            } else if (line.startsWith("#JALVILIX-STREAM-CUE-SEC:")) {
                // The secondary cue is used only when no primary cue was set.
                if (segment.adJson == null)
                    segment.adJson = com.jalvilix.androidsdk.util.StringCodec.decodeSecureStreamCue(line.substring(25).trim());
            } else if (line.startsWith("#JALVILIX-SEGMENT-INFO:")) {
                HashMap<String, String> values = parseM3u8Attributes("#JALVILIX-SEGMENT-INFO:", line);
                if (values.containsKey("type")) {
                    // Type values are matched case-insensitively: ad, master (stored as CONTENT)
                    // and slate. An unrecognized value leaves the segment's type unchanged, and a
                    // line without a type key sets UNKNOWN.
                    if (values.get("type").equalsIgnoreCase("ad"))
                        segment.type = SegmentType.AD;
                    else if (values.get("type").equalsIgnoreCase("master"))
                        segment.type = SegmentType.CONTENT;
                    else if (values.get("type").equalsIgnoreCase("slate"))
                        segment.type = SegmentType.SLATE;
                    else continue;
                } else segment.type = SegmentType.UNKNOWN;
            } else if (line.startsWith("#EXTINF:")) {
                String[] values = splitM3u8Values("#EXTINF:", line);
                if (values == null || values.length < 1) {
                    Logger.logError(TAG, "Invalid segment line: " + line);
                    continue;
                }

                try {
                    // A duration that fails to parse is logged, and the segment keeps its default
                    // of 0.1 seconds.
                    segment.duration = Double.parseDouble(values[0]);
                } catch (NumberFormatException e) {
                    Logger.logError(TAG, "Unable to parse segment duration: " + line);
                }

                // The URI is taken from the line right after EXTINF. If that line is a tag, it is
                // logged, and the segment is still added with a null url.
                line = scanner.nextLine();
                if (line.startsWith("#")) {
                    Logger.logError(TAG, "Unable to parse segment url: " + line);
                } else {
                    segment.url = line;
                }

                // A type mismatch is only logged. The segment is still added, and the cue keeps
                // the type of its first typed segment.
                if (cue.getSegmentCount() > 0 && cue.type != segment.type) {
                    Logger.logError(TAG, "Critical error. Segment type is not equal to disc type!");
                }
                cue.addSegment(segment);

                // A fresh segment, so the tags that follow apply to the next EXTINF.
                segment = new Segment();
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                //nothing to do.

            } else if (line.equalsIgnoreCase("#EXT-X-DISCONTINUITY")) {
                if (cue.getSegmentCount() == 0) {
                    // Simply reset empty discontinuity.
                    continue;
                }

                // If discontinuity has a type mismatch, start a new block
                if (block.getCueCount() > 0 && block.type != cue.type) {
                    // A block holds cues of one type. For example, cues of content, content, ad
                    // produce one content block with two cues, and the ad cue starts a new block.
                    pls.addBlock(block);
                    block = new Block();
                }

                block.addCue(cue);
                cue = new Cue();

            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                // End of playlist: the final cue and block are flushed below, like the
                // discontinuity case. Content after ENDLIST would not be added.
                break;
            }
        }

        scanner.close();

        // The last cue and block are kept, with or without ENDLIST.
        if (cue.getSegmentCount() > 0) {
            if (block.getCueCount() > 0 && block.type != cue.type) {
                pls.addBlock(block);
                block = new Block();
            }
            block.addCue(cue);
        }
        if (block.getCueCount() > 0) pls.addBlock(block);

        // Assigns stitched and content start times from block and cue durations, which are
        // themselves summed from segment durations.
        pls.computeOffsets();
        String s = pls.toDebugString();
        Logger.logDebug(TAG, s);
        return pls;
    }

    /**
     * Builds the timeline by walking break indexes from 0 to maxBreakIndex. For each break it
     * emits a content block for any gap before it, then an ad block; a final content block covers
     * the rest up to the content duration. cstart is a running position that includes ad time,
     * while content_start counts content only. It returns null when interstitials, a non-zero
     * content duration or cues are missing. computeOffsets is not called here, because times are
     * set directly.
     */
    public Playlist parseAdJson(JSONObject ajson) throws JSONException {
        Playlist pls = new Playlist();
        JSONObject interstitials = ajson.optJSONObject("interstitials");
        JSONArray breaks = ajson.optJSONArray("breaks");

        pls.info = ajson.optJSONObject("info");

        // A missing "interstitials" or "content" object leaves the duration at zero, so the
        // check below returns null.
        JSONObject content = interstitials == null ? null : interstitials.optJSONObject("content");
        double cdur = content == null ? 0.0 : content.getDouble("output_duration");

        if (interstitials == null || cdur == 0.0) {
            Logger.logError(TAG, "Unable to parse ad information");
            return null;
        }
        JSONArray cues = interstitials.optJSONArray("cues");
        if (cues == null) {
            Logger.logError(TAG, "Unable to parse ad information");
            return null;
        }

        //If we do not have breaks from manifest, we will construct using cues
        if (breaks == null) {
            // An empty array lets maxBreakIndex and optJSONObject run normally, so the cues alone
            // define the breaks.
            breaks = new JSONArray();
        }

        int maxBreakIndex = maxBreakIndex(cues, breaks);
        double cstart = 0;
        double content_start = 0;
        for (int b = 0; b <= maxBreakIndex; b++) {
            JSONObject cue = findCueByBreakIndex(cues, b);
            JSONObject brk = breaks.optJSONObject(b);

            // When a cue exists for this index, its start, end and ads define the break. Otherwise
            // the break's offset gives a position with zero length.
            boolean dropped = cue != null;
            JSONArray ads = null;
            double bstart = 0;
            double bend = 0;

            if (dropped) {
                ads = cue.optJSONArray("ads");
                bstart = cue.getDouble("start");
                bend = cue.getDouble("end");
            } else {
                // If there is no cue, the break must exist. A break index past the end of breaks
                // is logged and skipped.
                if (brk == null) {
                    Logger.logError(TAG, "Unable to find break " + b);
                    continue;
                }
                // The offset may be "start" (0), "end" (the content duration), HH:mm:ss, or a
                // number of seconds. A missing offset reads as an empty string, which fails the
                // numeric parse, so the break is skipped.
                String offset = brk.optString("offset");
                if (offset.equalsIgnoreCase("start")) {
                    bstart = 0;
                } else if (offset.equalsIgnoreCase("end")) {
                    bstart = cdur;
                } else if (offset.contains(":")) {
                    // HH:mm:ss
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                        Date date =  dateFormat.parse(offset);
                        // For example, "01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
                        bstart = date.getHours() * 60 * 60 + date.getMinutes() * 60 + date.getSeconds();
                    } catch (ParseException e) {
                        Logger.logError(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        continue;
                    }
                } else {
                    // numeric
                    try {
                        bstart = Double.parseDouble(offset);
                    } catch (NumberFormatException e) {
                        Logger.logError(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        continue;
                    }
                }
                bend = bstart;
            }

            // Add content block first
            if (bstart > cstart) {
                // We have a previous content section, not contiguous with this one.
                SegmentType cType = SegmentType.CONTENT;
                // For example, cstart 0 and a break at 120 give a 120-second content block
                // starting at stitched 0 and content 0. Afterwards both content_start and cstart
                // are 120.
                Segment seg = new Segment();
                seg.type = cType;
                seg.duration = bstart - cstart;
                Cue cue1 = new Cue();
                cue1.segments.add(seg);
                cue1.type = cType;
                cue1.startTime = cstart;
                cue1.contentStart = content_start;
                Block block = new Block();
                block.cues.add(cue1);
                block.type = cType;
                block.startTime = cstart;
                block.contentStart = content_start;
                block.duration = seg.duration;
                pls.addBlock(block);

                content_start += seg.duration;
                cstart = (bstart);
            }

            Block block = new Block();
            block.type = SegmentType.AD;
            block.contentStart = content_start;
            block.startTime = cstart;

            // Zero for a break without a cue, since bend was set equal to bstart.
            block.duration = bend - bstart;
            // Tracking comes from the matching breaks entry, or is an empty array when there is
            // none.
            block.tracking = (brk == null ? new JSONArray() : brk.getJSONArray("tracking"));

            if (dropped && ads != null && ads.length() != 0) {
                for (int cix = 0; cix < ads.length(); cix++) {
                    JSONObject ad = (JSONObject) ads.get(cix);
                    double dur = ad.getDouble("duration");
                    // sequence is one-based in the JSON. idx indexes the break's ads array and
                    // becomes the cue's index.
                    int idx = ad.getInt("sequence") - 1;
                    String ID = ad.optString("ad_id");
                    Segment segment = new Segment();
                    segment.duration = dur;
                    segment.type = SegmentType.AD;

                    // The break's ads entry at that same index supplies the segment's ad JSON and
                    // the cue's tracking.
                    JSONArray imaAds = brk == null ? null : brk.optJSONArray("ads");
                    if (imaAds != null) {
                        segment.adJson = imaAds.get(idx).toString();
                    }

                    Cue adcue = new Cue();
                    adcue.segments.add(segment);
                    adcue.type = SegmentType.AD;
                    adcue.startTime = cstart;
                    adcue.contentStart = content_start;
                    if (imaAds != null)
                        adcue.tracking = imaAds.getJSONObject(idx).getJSONArray("tracking");
                    adcue.index = idx;
                    adcue.adId = ID;
                    try {
                        String skipOffset = ad.optString("skip_offset");
                        int skipSecs = -1;
                        // skip_offset accepts HH:MM:SS with two-digit fields, so "00:00:05" gives
                        // 5 seconds. It also accepts a percentage with two integer digits, so
                        // "25%" of a 30-second ad gives 7 (7.5 truncated). Any other form, or an
                        // exception, leaves the cue not skippable with offset -1.
                        if (skipOffset.matches("^([0-9]{2}[:]){2}[0-9]{2}$")) {
                            String[] skipParts = skipOffset.split(":");
                            if (skipParts.length == 3) {
                                skipSecs = 60 * 60 * Integer.parseInt(skipParts[0]);
                                skipSecs += 60 * Integer.parseInt(skipParts[1]);
                                skipSecs += Integer.parseInt(skipParts[2]);
                                adcue.skipOffsetSec = skipSecs;
                                adcue.skippable = true;
                            }
                        } else if (skipOffset.matches("^[0-9]{2}([.][0-9]+)?[%]$")) {
                            adcue.skipOffsetSec = (int) (Double.parseDouble(skipOffset.substring(0, skipOffset.length() - 1)) * dur / 100);
                            adcue.skippable = true;
                        }
                    } catch (Exception e) {
                    }
                    block.cues.add(adcue);

                    // The cursor advances by each ad's own duration, so after the break it
                    // reflects the listed ads rather than the cue's end minus start.
                    cstart += dur;
                }
            } else {
                // Without ads, the cursor advances by the break's span, which is zero for breaks
                // without a cue.
                cstart += block.duration;
            }
            pls.addBlock(block);
        }

        // Now add the final content block
        if (cstart < cdur) {
            Segment seg = new Segment();
            seg.type = SegmentType.CONTENT;
            seg.duration = cdur - cstart;
            Cue cue1 = new Cue();
            cue1.segments.add(seg);
            cue1.type = SegmentType.CONTENT;
            cue1.startTime = cstart;
            cue1.contentStart = content_start;
            Block block = new Block();
            block.cues.add(cue1);
            block.type = SegmentType.CONTENT;
            block.startTime = cstart;
            block.contentStart = content_start;
            block.duration = seg.duration;
            pls.addBlock(block);
        }

        String s = pls.toDebugString();
        Logger.logDebug(TAG, s);

        return pls;
    }

    /**
     * One timed entry. It defaults to UNKNOWN type and a duration of 0.1 seconds until filled in;
     * index and cue are set when it is added to a Cue.
     */
    class Segment {
        private SegmentType type;
        private double duration;
        private String url;
        private String adJson;
        private WeakReference<Cue> cue;

        public Segment() {
            type = SegmentType.UNKNOWN;
            duration = 0.1;
        }

        public double getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            return "Seg: " + duration + " " + type;
        }

        private int index;
    }

    /**
     * A run of segments between discontinuities, or one ad or content span built from JSON.
     * startTime is its stitched start and contentStart the content time at that point.
     * StreamTracker sets reported once it moves off the cue, and skippable with skipOffsetSec
     * carry the ad's skip point.
     */
    class Cue {
        private SegmentType type;
        private ArrayList<Segment> segments;  // this can be a single segment or a play list of segments.
        private WeakReference<Block> block;
        private double startTime;
        private double contentStart;
        private int index;
        private JSONArray tracking;
        private String adId;
        public boolean reported;
        public boolean skippable = false;
        public int skipOffsetSec = -1;     // Set to -1 if not skippable

        public Cue() {
            type = SegmentType.UNKNOWN;
            index = 0;
            segments = new ArrayList<>();
        }

        /**
         * Returns the ad json of the first segment, or null if it is
         * missing or cannot be parsed.
         *
         * @return
         */
        public JSONObject getAdJson() {
            if (segments.size() == 0) return null;

            String json = segments.get(0).adJson;
            if (json == null) return null;

            try {
                JSONObject adjson = new JSONObject(json);
                return adjson;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        public void setTimes(double start, double contentStart) {
            this.contentStart = contentStart;
            startTime = start;
        }

        /**
         * The first typed segment fixes the cue's type; an UNKNOWN segment leaves the type open
         * for the next one. Mismatches are only logged.
         */
        public void addSegment(Segment segment) {
            segment.index = segments.size();
            segment.cue = new WeakReference<>(this);
            segments.add(segment);
            if (type == SegmentType.UNKNOWN) type = segment.type;
            else if (type != segment.type)
                Logger.logError(TAG, "Adding segment of type " + segment.type + " to a disc. of type " + type);
        }

        public double getDuration() {
            double d = 0.0;
            for (Segment seg : segments) {
                d += seg.getDuration();
            }

            return d;
        }

        public SegmentType getType() {
            return type;
        }

        /**
         * Converts properties of ad to json.
         *
         * @return returns the ad info properties in json.
         */
        public JSONObject toAdInfoJson() {
            // With org.json, putting a null value removes the key, so a missing tracking, adId or
            // ad JSON just leaves that key out. On error an empty object is returned, never null.
            try {
                JSONObject ret = new JSONObject();
                ret.put("tracking", tracking);
                ret.put("adID", adId);
                ret.put("isSkippable", skippable);
                ret.put("skipOffsetSec", skipOffsetSec);
                ret.put("adJson", segments.get(0).adJson);
                return ret;
            } catch (JSONException e) {
                Logger.logError(TAG, "Error creating adInfo json object");
                e.printStackTrace();
            }


            return new JSONObject();
        }

        public int getSegmentCount() {
            return segments.size();
        }

        public double getStartTime() {
            return startTime;
        }

        public double getContentStart() {
            return contentStart;
        }
    }

    public class Block {
        private SegmentType type;   // Indicates the type of ALL cues within this discontinuity
        private double startTime;   // relative time
        private double contentStart;
        private double duration;
        private ArrayList<Cue> cues;
        private int blockIndex;     // the overall block index in the entire playlist
        private int typeIndex;      // the index as related to its original purpose, e.g. content disc #3.
        private boolean played;
        private JSONArray tracking;

        public Block() {
            type = SegmentType.UNKNOWN;
            contentStart = 0.0;
            startTime = -1.0;
            cues = new ArrayList<>();
        }

        /**
         * Returns vast_meta_url read from the first cue that has ad JSON, or null when no cue has
         * any.
         */
        public String getVastMetaUrl() {
            JSONObject adobj;
            for (Cue cue : cues) {
                adobj = cue.getAdJson();
                if (adobj != null && adobj.optString("vast_meta_url") != null)
                    return adobj.optString("vast_meta_url");
            }
            return null;
        }

        /**
         * Computed from the cues' summed segment durations, independently of the duration field
         * that parseAdJson sets.
         */
        public double getDuration() {
            double d = 0.0;
            for (Cue cue : cues) {
                d += cue.getDuration();
            }
            return d;
        }

        public Cue getCue(int dix) {
            if (dix >= cues.size()) {
                return null;
            }

            return cues.get(dix);
        }

        /**
         * Sets start time for each cue given start time at an offset to it.
         *
         * @param start         timestamp that cue starts, if previous blocks are completely played.
         * @param contentOffset the content duration including the content video in prior blocks.
         */
        protected void assignTimes(double start, double contentOffset) {
            // For example, start 100, contentOffset 40, and cues of 10 s content then 5 s ad: the
            // content cue gets (100, 40) and the ad cue (110, 50). Only content cues advance the
            // content offset.
            contentStart = contentOffset;
            startTime = start;

            double cursor = start;
            double offset = contentOffset;
            for (Cue cue : cues) {
                cue.setTimes(cursor, offset);
                double cueDur = cue.getDuration();

                if (cue.type == SegmentType.CONTENT) {
                    offset += cueDur;
                }
                cursor += cueDur;
            }
        }

        /**
         * Follows the same type rule as Cue.addSegment: the first typed cue fixes the block's
         * type, and mismatches are only logged.
         */
        public void addCue(Cue cue) {
            cue.index = cues.size();
            cue.block = new WeakReference<>(this);
            cues.add(cue);
            if (type == SegmentType.UNKNOWN) type = cue.type;
            else if (type != cue.type)
                Logger.logError(TAG, "Adding segment of type " + cue.type + " to a disc. of type " + type);
        }

        public void setPlayed(boolean p) {
            played = p;
        }

        public JSONArray getTracking() {
            return tracking;
        }

        public double getStartTime() {
            return startTime;
        }

        public double getContentStart() {
            return contentStart;
        }

        public boolean isPlayed() {
            return played;
        }

        public ArrayList<Double> getCueDurations() {
            ArrayList<Double> cueDurations = new ArrayList<>();
            for (Cue cue : cues) {
                cueDurations.add(cue.getDuration());
            }
            return cueDurations;
        }

        public SegmentType getType() {
            return type;
        }

        /**
         * Identifies position of this block within blocks of the same type.
         *
         * @return the block index.
         */
        public int getTypeIndex() {
            return typeIndex;
        }

        public int getCueCount() {
            return cues.size();
        }

        public String toDebugString() {
            StringBuffer ret = new StringBuffer();

            // Each line shows one cue's contentStart/startTime followed by its duration.
            for (Cue cue : cues) {
                String startTime = String.format("%.3f", cue.contentStart);
                String end = String.format("%.3f", cue.startTime);
                String dur = String.format("%.3f", cue.getDuration());

                ret.append("\t Disc: " + cue.index + " t:" + cue.type + " n:" + cue.getSegmentCount() +
                        "\t" + startTime + "/" + end + "(" + dur + ")" + " ===" + "\n");
            }

            return ret.toString();
        }

    }


    /**
     * Ordered blocks plus per-type counters. info holds the ad JSON's info object when the
     * playlist was built by parseAdJson.
     */
    public static final class Playlist {
        private ArrayList<Block> blocks = new ArrayList<>();
        private int contentBlockCount = 0;
        private int adBlockCount = 0;
        private double totalContentDuration = 0.0;
        public JSONObject info;

        public double getTotalContentDuration() {
            return totalContentDuration;
        }

        /**
         * Any out-of-range index, including a negative one, is logged and returns null instead of
         * throwing.
         */
        public Block getBlock(int ix) {
            try {
                return blocks.get(ix);
            } catch (IndexOutOfBoundsException e) {
                Logger.logError(TAG, "Invalid block requested: size: " + blocks.size() + " req: " + ix);
            }
            return null;
        }

        public void addBlock(Block block) {
            // Overwrites the block's contentStart with the content total so far. An AD block takes
            // the next ad index; any other type takes the next content index and adds its duration
            // to the total. For example, content(120), ad, content(300) get type indexes 0, 0, 1
            // and contentStarts 0, 120, 120, for a total of 420.
            block.contentStart = totalContentDuration;
            if (block.type == SegmentType.AD) {
                block.typeIndex = adBlockCount++;
            } else {
                block.typeIndex = contentBlockCount++;
                totalContentDuration += block.getDuration();
            }

            block.blockIndex = blocks.size();
            blocks.add(block);
        }

        public int getBlockCount() {
            return blocks.size();
        }

        public String toDebugString() {
            StringBuffer ret = new StringBuffer();

            for (Block block : blocks) {
                String startTime = String.format("%.2f", block.contentStart);
                String end = String.format("%.2f", block.startTime);
                ret.append("=== New Block " + block.blockIndex + " t:" + block.type + " " + startTime + "/" + end + " ===" + "\n");
                ret.append(block.toDebugString());
            }

            return ret.toString();
        }

        /**
         * Assigns absolute time to every Block.
         */
        protected void computeOffsets() {
            // Lays the blocks end to end in stitched time, while the content clock advances only
            // over CONTENT blocks. Both clocks are then pushed down into the cues.
            double cursor = 0.0;
            double content = 0.0;

            for (Block block : blocks) {
                block.assignTimes(cursor, content);
                cursor += block.getDuration();

                if (block.getType() == SegmentType.CONTENT) {
                    content += block.getDuration();
                }
            }
        }

        public String getVastMetaUrl() {
            for (Block block : blocks) {
                String vmu = block.getVastMetaUrl();
                if (vmu != null)
                    return vmu;
            }

            return null;

        }

    }


}
