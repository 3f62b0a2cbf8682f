/*
 * Follows playback through a parsed Playlist and turns playhead updates and seek requests into
 * StreamListener callbacks. onPlayheadUpdate maps each position, half a second ahead, to a block
 * and cue. It reports block and cue changes, marks ad blocks as played, and issues any seek that
 * was held back until a forced ad finished. seekTo converts a content-only position to stream time
 * and, when ads are due, sends playback to an unplayed ad block lying between the current and
 * target blocks first. Both paths share the current block and cue indexes, the seeking flag, the
 * pending seek and accumulatedWatch, which the grace check compares with the configured grace
 * period.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamTracker {
    private PlaylistParser.Playlist playlist;
    private StreamListener callback;

    /**
     * Last position given to onPlayheadUpdate, in stream time. seekTo uses it to find where
     * playback currently is.
     */
    private double playheadPosition;
    private double pendingSeekTime; // target seek offset.
    private int pendingSeekBlock; //target seek block.
    private boolean seeking;    // If we are not seeking, we could be playing.
    /**
     * Content seconds watched. It starts at 1000000 and can be zeroed after an ad block.
     */
    private double accumulatedWatch;
    /**
     * Both indexes at -1 mean no block has been processed yet, and onPlayheadUpdate then reports
     * stream start.
     */
    private int currentBlockIndex, currentCueIndex;

    public StreamTracker(PlaylistParser.Playlist playlist, StreamListener callback) {
        this.playlist = playlist;
        this.callback = callback;
        reset();
    }

    private class SeekTarget {

        double offset;      // content offset in relation to total content other than ad.
        double time;        // Stitched time
        double progress;
        int blockIndex;
        int cueIndex;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%.2f/%.2f blck:%d disc:%d (%.2f)", offset, time, blockIndex, cueIndex, progress);
        }
    }

    /**
     * Maps a stream time to a block and cue: the block is the first one whose successor does not
     * start before clock. In non-precise mode, an AD block is also passed over. With blocks
     * content 0-120, ad 120-150 and content from 150, clock 130 gives block 1 when precise and
     * block 2 otherwise. The offset is the cue's contentStart plus the time into the cue, except
     * in ad blocks.
     */
    private SeekTarget findBlockPosition(double clock, boolean precise) {
        SeekTarget st = new SeekTarget();
        st.progress = .0;
        st.time = clock;

        int blockIx, cueIx;
        if (precise) {
            for (blockIx = 0; blockIx < playlist.getBlockCount() - 1; blockIx++) {
                PlaylistParser.Block nxt = playlist.getBlock(blockIx + 1);
                if (nxt.getStartTime() < clock) {
                    continue;
                }
                break;
            }
        } else {
            for (blockIx = 0; blockIx < playlist.getBlockCount() - 1; blockIx++) {
                PlaylistParser.Block nxt = playlist.getBlock(blockIx + 1);
                if (nxt.getStartTime() < clock) {
                    continue;
                } else if (playlist.getBlock(blockIx).getType() == PlaylistParser.SegmentType.AD)
                    continue;
                break;
            }
        }

        // A zero-duration block starting within 0.4 s of clock is chosen over the later block. For
        // example, an empty ad block at 120 is chosen for clock 120.3 even though the next block
        // also starts at 120.
        if (precise && blockIx > 0) {
            PlaylistParser.Block block = playlist.getBlock(blockIx - 1);
            if (Math.abs(block.getStartTime() - clock) < .4f && block.getDuration() == 0.0)
                blockIx--;
        }

        // Returns null when the next block starts within 0.2 s of clock, so callers skip positions
        // lying right on a boundary.
        if (precise && blockIx < playlist.getBlockCount() - 1) {
            PlaylistParser.Block block = playlist.getBlock(blockIx + 1);
            if (Math.abs(block.getStartTime() - clock) < .200) {
                return null;
            }
        }

        st.blockIndex = blockIx;
        PlaylistParser.Block block = playlist.getBlock(blockIx);
        for (cueIx = 0; cueIx < block.getCueCount() - 1; cueIx++) {
            PlaylistParser.Cue nxt = block.getCue(cueIx + 1);
            if (nxt.getStartTime() < clock) {
                continue;
            }
            break;
        }

        st.cueIndex = cueIx;
        PlaylistParser.Cue cue = block.getCue(cueIx);
        if (cue != null) {
            double offset = cue.getContentStart();
            //$ Ad blocks do not change offsets
            if (block.getType() != PlaylistParser.SegmentType.AD) {
                offset += (clock - cue.getStartTime());
            }
            st.offset = offset;
        }

        return st;
    }

    private void logDebug(String className, String message) {
        System.err.println(className + " " + message);
    }

    /**
     * Returns true when ad blocks must be played. This is always so for block 0, and always during
     * normal playback when grace does not apply to playback. Otherwise it is true only once
     * accumulatedWatch exceeds the configured grace period.
     */
    private boolean inGracePeriod(int currentBlockIndex) {
        if (currentBlockIndex == 0) {
            return true;
        }
        if (!seeking && !JalvilixConfig.getInstance().adSettings.applyGraceOnPlayback) {
            return true;
        }
        return accumulatedWatch > JalvilixConfig.getInstance().adSettings.gracePeriod;
    }

    /**
     * Puts the tracker in the not-started state, with no pending seek and watch time large enough
     * to exceed the grace period.
     */
    private void reset() {
        currentBlockIndex = -1;
        currentCueIndex = -1;
        pendingSeekTime = -1.0;
        pendingSeekBlock = -1;
        seeking = false;
        accumulatedWatch = 1000000.0;
    }


    /**
     * Reports the content-time start of every unplayed AD block that has cues, and the same as a
     * percentage of total content. For example, an ad at content 120 within 480 s of content gives
     * 25. It runs at stream start and after each ad block ends, so played blocks drop out.
     */
    private void reportAdPositions() {
        if (callback == null) {
            Logger.logError("StreamTracker", "Seek request received but the application is gone.");
            return;
        }

        // Collect unplayed ad blocks that have cues.
        int blockCount = playlist.getBlockCount();
        ArrayList<Integer> arr = new ArrayList<>();
        for (int i = 0; i < blockCount; ++i) {
            PlaylistParser.Block blk = playlist.getBlock(i);
            boolean hasCues = blk.getCueCount() > 0;

            if (blk.getType() == PlaylistParser.SegmentType.AD && hasCues && !blk.isPlayed()) {
                arr.add(i);
            }
        }
        double[] positions = new double[arr.size()];
        double[] normalizedPositions = new double[arr.size()];
        int index = 0;
        double totalDuration = playlist.getTotalContentDuration();

        for (int blockIndex : arr) {
            PlaylistParser.Block blk = playlist.getBlock(blockIndex);
            double startTime = blk.getContentStart();
            positions[index] = startTime;
            normalizedPositions[index] = startTime / totalDuration * 100;
            ++index;
        }
        callback.onAdPositions(positions, normalizedPositions);
    }

    /**
     * Maps a content-only position to stream time, clamped to 3 s before the content end. The
     * block search compares against each next block's contentStart and steps past ad blocks; for
     * non-ad blocks the time is the cue's start plus the distance into its content. In the earlier
     * layout, position 130 lands in block 2 at 150 + (130 - 120) = 160, while 120 stays in block 0
     * at 120.
     */
    private SeekTarget computeSeekTarget(double position) {

        // Do not allow seeking to the very end.
        if (position > playlist.getTotalContentDuration() - 3) {
            position = playlist.getTotalContentDuration() - 3;
        }

        // A seek target carries the content offset (without ads) and the stream time (with ads).
        SeekTarget target = new SeekTarget();
        target.offset = position;

        int discIx, blockIx;
        for (blockIx = 0; blockIx < playlist.getBlockCount() - 1; blockIx++) {
            PlaylistParser.Block nxt = playlist.getBlock(blockIx + 1);
            double co = nxt.getContentStart();

            if (co < position) {
                continue;
            } else if (playlist.getBlock(blockIx).getType() == PlaylistParser.SegmentType.AD)
                continue;

            break;
        }
        target.blockIndex = blockIx;

        PlaylistParser.Block block = playlist.getBlock(blockIx);
        for (discIx = 0; discIx < block.getCueCount() - 1; discIx++) {
            PlaylistParser.Cue nxt = block.getCue(discIx + 1);
            double co = nxt.getContentStart();

            if (co < position) {
                continue;
            }

            break;
        }

        target.cueIndex = discIx;
        PlaylistParser.Cue disc = block.getCue(discIx);
        if (disc == null) {
            Logger.logError("StreamTracker", "Unable to find chapter. ");
            return null;
        }

        double clk = disc.getStartTime();

        //$ Ad blocks do not change offsets
        if (block.getType() != PlaylistParser.SegmentType.AD) {
            clk += (position - disc.getContentStart());
        }

        target.time = clk;

        return target;
    }

    public double getTotalDuration() {
        return playlist.getTotalContentDuration();
    }

    /**
     * Returns true only when the seek was sent to an unplayed ad first. false covers failures and
     * also direct seeks, which are still issued through onSeekTo.
     */
    public boolean seekTo(double position) {
        // Set before any check, so the next onPlayheadUpdate treats the jump as a seek: no watch
        // time is added, and onBlockEnded reports played as false.
        seeking = true;

        if (callback == null) {
            Logger.logError("StreamTracker", "Seek request received but the application is gone.");
            return false;
        }

        SeekTarget tt = computeSeekTarget(position);
        // Non-precise lookup never returns null and passes over ad blocks.
        SeekTarget curtt = findBlockPosition(playheadPosition, false);

        if (tt == null || curtt == null) {
            return false;
        }

        Logger.logDebug("StreamTracker", "Seek from " + curtt);
        Logger.logDebug("StreamTracker", "Seek to " + tt);

        double curOffset = curtt.offset;
        int curBlockIx = curtt.blockIndex;
        double newTime = tt.time;
        double newOffset = tt.offset;
        int newBlockIx = tt.blockIndex;

        PlaylistParser.Block currentBlock = playlist.getBlock(curBlockIx);
        if (currentBlock == null) {
            Logger.logError("StreamTracker", "Unable to determine current block: " + curBlockIx);
            return false;
        } else if (currentBlock.getType() == PlaylistParser.SegmentType.AD) {
            Logger.logError("StreamTracker", "Unable to seek during ad block");
            return false;
        }

        // Determine whether unplayed ads have to be played before seeking.
        boolean gracePeriod = inGracePeriod(curBlockIx);

        if (!gracePeriod) {
            Logger.logInfo("StreamTracker", "Seeking during grace period.");
        }

        // When ads are not due, the seek goes straight to the target without looking for unplayed
        // ads.
        if (!gracePeriod) {
            callback.onSeekTo(newTime, curBlockIx, newBlockIx);
            return false;
        }

        PlaylistParser.Block ad = null;
        int presentBlock = curBlockIx;

        // Calculate block distance, look for unplayed ad block between presentBlock and newBlockIndex
        if (newOffset < curOffset) {
            for (int blockIx = newBlockIx; blockIx <= presentBlock; blockIx++) {
                PlaylistParser.Block block = playlist.getBlock(blockIx);
                if (block == null || block.isPlayed()) continue;

                if (block.getType() == PlaylistParser.SegmentType.AD && block.getCueCount() > 0) {
                    ad = block;
                    break;  // find the first block.
                }
            }
        } else {
            for (int blockIx = newBlockIx; blockIx > presentBlock; blockIx--) {
                PlaylistParser.Block block = playlist.getBlock(blockIx);
                if (block == null || block.isPlayed()) continue;

                if (block.getType() == PlaylistParser.SegmentType.AD && block.getCueCount() > 0) {
                    ad = block;
                    break;
                }
            }
        }

        if (ad != null) {
            Logger.logInfo("StreamTracker", "Ad found. Seeking to ad");
            // Unable to seek there. Seek to an ad first.
            // Cache the seek target.

            pendingSeekTime = newTime;
            pendingSeekBlock = newBlockIx;
            callback.onSeekTo(ad.getStartTime(), presentBlock, newBlockIx);
            return true;
        }

        // Couldn't find an ad, or we're seeking to a block that's already played
        // We must report that our position go changed.
        callback.onSeekTo(newTime, presentBlock, newBlockIx);

        return false;
    }

    /**
     * Must be called with each new player position, in stream time. It adds watch time and reports
     * stream start on the first call. It then locates the block and cue half a second ahead and
     * handles a block change: ending an ad, skipping a played or not-due ad, or starting the new
     * block. After that it handles a cue change and reports the position with the seconds left
     * until the ad is skippable, or -1.
     */
    public void onPlayheadUpdate(double curPos) {
        if (!seeking && currentBlockIndex != -1) {
            PlaylistParser.Block cb = playlist.getBlock(currentBlockIndex);
            if (cb.getType() == PlaylistParser.SegmentType.CONTENT) {
                // Only steps under one second count, so jumps are not treated as watching. For
                // example, going from 10.0 to 10.5 adds 0.5, while 10.0 to 40.0 adds nothing.
                if (Math.abs(curPos - playheadPosition) < 1.0f) {
                    accumulatedWatch += Math.abs(curPos - playheadPosition);
                }
            }
        }

        playheadPosition = curPos;
        if (callback == null) {
            logDebug("StreamTracker", "Player is not set!");
            return;
        }

        if (currentBlockIndex == -1 && currentCueIndex == -1) {
            reportAdPositions();

            JSONObject info = new JSONObject();
            if (playlist != null && playlist.info != null)
                info = playlist.info;

            callback.onStreamStart(playlist.getTotalContentDuration(), info);
        }

        SeekTarget tt = findBlockPosition(curPos + 0.5, true);      // Look 0.5 seconds ahead.
        // null means the look-ahead point is within 0.2 s of the next block's start. The update
        // then stops before any block, cue or position reporting.
        if (tt == null) {
            Logger.logDebug("StreamTracker", "border, don't compute.");
            return;
        }

        int blockIx = tt.blockIndex;
        int discIx = tt.cueIndex;

        if (blockIx != currentBlockIndex) {     // Check if block is not the same w/ pending block.
            if (currentBlockIndex != -1) {
                PlaylistParser.Block cb = playlist.getBlock(currentBlockIndex);
                if (cb.getType() == PlaylistParser.SegmentType.AD) {
                    // Zeroing makes the grace check fail again until enough content has been
                    // watched, for seeks or when grace applies to playback.
                    if (currentBlockIndex == 0 || JalvilixConfig.getInstance().adSettings.resetGraceAfterAd)
                        accumulatedWatch = .0;
                    callback.onCueEnded(currentCueIndex);
                    JSONArray track = cb.getTracking();
                    callback.onTracking(track);
                    cb.setPlayed(true);
                    reportAdPositions();
                    // Issues the seek that seekTo held back, now that the ad block has ended.
                    if (pendingSeekTime != -1) {
                        double target = pendingSeekTime;
                        int pendingBlockIx = pendingSeekBlock;
                        pendingSeekTime = -1;
                        pendingSeekBlock = -1;

                        callback.onSeekTo(target, currentBlockIndex, pendingBlockIx);
                    }
                } else {
                    callback.onBlockEnded(cb.getTypeIndex(), !seeking);
                }
            }

            PlaylistParser.Block nbl = playlist.getBlock(blockIx);
            if (nbl.getType() == PlaylistParser.SegmentType.AD) {
                boolean inGracePeriod = inGracePeriod(blockIx);
                Logger.logDebug("StreamTracker", "Next block is ad:" + inGracePeriod);
                // A played or not-due ad is skipped by seeking to the next block's start. If the
                // ad is the last block, the player is sent to the end of the stream and the
                // position is reported as complete.
                if (nbl.isPlayed() || !inGracePeriod) {
                    // Skip this ad block.
                    blockIx += 1;       // play next
                    if (blockIx > playlist.getBlockCount()) {
                        return;     // no more to play.
                    } else if (blockIx == playlist.getBlockCount()) {
                        //Note: next block is out of range.
                        blockIx -= 1;
                        double clk = playlist.getBlock(blockIx).getStartTime() + playlist.getBlock(blockIx).getDuration();
                        callback.onSeekTo(clk, blockIx, blockIx);
                        callback.onPosition(playlist.getTotalContentDuration(), playlist.getTotalContentDuration(), curPos, blockIx, discIx, -1);
                        return;
                    }

                    double clock = playlist.getBlock(blockIx).getStartTime();
                    callback.onSeekTo(clock, blockIx, blockIx);
                } else {
                    int typeIx = nbl.getTypeIndex();
                    int discCount = nbl.getCueCount();
                    double duration = nbl.getDuration();
                    double cueDurs[];
                    ArrayList<Double> cueDurations = nbl.getCueDurations();
                    cueDurs = new double[cueDurations.size()];
                    for (int ix = 0; ix < cueDurs.length; ix++) {
                        cueDurs[ix] = cueDurations.get(ix);
                    }
                    // The tag follows block position: the first block is preroll, the last is
                    // postroll, and any other is midroll.
                    String tag = blockIx == 0 ? "preroll" : (blockIx == playlist.getBlockCount() - 1 ? "postroll" : "midroll");
                    double startTime = nbl.getContentStart();
                    JSONArray track = nbl.getTracking();
                    callback.onAdBlockStarted(typeIx, discCount, duration, cueDurs, tag, startTime, track);
                }
            } else {
                int typeIx = nbl.getTypeIndex();
                double duration = nbl.getDuration();
                callback.onContentBlock(typeIx, duration, nbl.getContentStart());
            }

            // After a skip this is the following block, not the block that was found.
            currentBlockIndex = blockIx;
            currentCueIndex = -1;   // Discontinuity change should report.
        }

        // Cleared after the first update that follows a seek, so only that update is treated as
        // part of the seek.
        seeking = false;
        PlaylistParser.Block block = playlist.getBlock(blockIx);
        double skipAdOffset = -1.0;

        // Report cue changes within the current block.
        if (currentCueIndex != discIx) {
            if (currentCueIndex != -1) {
                PlaylistParser.Cue cue = block.getCue(currentCueIndex);
                if (cue != null) {
                    if (cue.getType() == PlaylistParser.SegmentType.AD && !cue.reported) {
                        callback.onCueEnded(currentCueIndex);
                    }
                    cue.reported = true;
                }
            }

            currentCueIndex = discIx;

            PlaylistParser.Cue cue = block.getCue(discIx);
            if (cue == null) {
                return;
            }

            JSONObject adobj = cue.getAdJson();
            // VAST start is reported, whatever the block type, for a cue whose ad JSON has
            // ad_count above 0 and which has not been reported yet.
            if (adobj != null && adobj.optInt("ad_count", 0) > 0) {
                int blockTypeIndex = block.getTypeIndex();
                int discCount = block.getCueCount();
                double duration = block.getDuration();
                double startTime = block.getContentStart();
                String tag = blockIx == 0 ? "preroll" : (blockIx == playlist.getBlockCount() - 1 ? "postroll" : "midroll");
                double cueDurs[];

                ArrayList<Double> cueDurations = block.getCueDurations();
                cueDurs = new double[cueDurations.size()];
                for (int ix = 0; ix < cueDurs.length; ix++) {
                    cueDurs[ix] = cueDurations.get(ix);
                }

                if (!cue.reported) {
                    Logger.logDebug("ANVHLS", "onVastAdStarted time:" + curPos);
                    callback.onVastAdStarted(cue.getAdJson(), blockTypeIndex, discCount, startTime, duration, tag, cueDurs, discIx, cue.getDuration());
                }
            }

            // We see if we have some values required for ad overlay for
            // client side ad played in this discontunity.
            JSONObject adInfo = cue.toAdInfoJson();
            // toAdInfoJson never returns null, so this runs for every new cue in an ad block and
            // passes the cue's duration as the second argument.
            if (adInfo != null && block.getType() == PlaylistParser.SegmentType.AD) {
                double duration = cue.getDuration();

                try {
                    String tag = blockIx == 0 ? "preroll" : (blockIx == playlist.getBlockCount() - 1 ? "postroll" : "midroll");
                    adInfo.put("type", tag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onAdInfo(discIx, duration, adInfo);
            }
        }

        if (block != null && block.getType() == PlaylistParser.SegmentType.AD) {
            PlaylistParser.Cue cue = block.getCue(currentCueIndex);

            if (cue != null && cue.skippable) {
                // Seconds until skippable: the skip offset minus the time already spent in the
                // cue, floored at 0. For example, offset 5 with 2 s elapsed gives 3. tt.time
                // includes the 0.5 s look-ahead.
                double offsetInCue = tt.time - cue.getStartTime();
                skipAdOffset = cue.skipOffsetSec - offsetInCue;
                if (skipAdOffset < 0) {
                    skipAdOffset = 0;
                }
            }
        }

        // The position is in content time, which stays fixed at the cue's contentStart throughout
        // an ad block.
        callback.onPosition(tt.offset, playlist.getTotalContentDuration(), curPos, blockIx, discIx, skipAdOffset);
    }

}
