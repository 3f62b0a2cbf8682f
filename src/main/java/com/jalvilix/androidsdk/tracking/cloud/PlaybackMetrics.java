package com.jalvilix.androidsdk.tracking.cloud;

import java.util.Arrays;

/**
 * Which tenths of the content were played. snapshot() closes a report period: the tenths played
 * since the last snapshot become the hot spots.
 */
public class PlaybackMetrics {
    private static final int SPOTS = 10;
    private final boolean[] played = new boolean[SPOTS];
    private String hotSpots = "";
    private long position = -1;
    private long duration = 0;
    private int updates = 0;

    public void update(long currentProgress, long totalDuration) {
        position = currentProgress;
        duration = totalDuration;
        updates++;
        if (totalDuration > 0) {
            int spot = (int) Math.max(0, Math.min(SPOTS - 1, currentProgress * SPOTS / totalDuration));
            played[spot] = true;
        }
    }

    public void snapshot() {
        StringBuilder spots = new StringBuilder();
        for (int i = 0; i < SPOTS; i++) {
            if (played[i]) {
                spots.append(spots.length() > 0 ? "," : "").append(i);
            }
        }
        hotSpots = spots.toString();
        Arrays.fill(played, false);
    }

    /**
     * The played tenths of the last period, e.g. "0,1,2".
     */
    public String getHotSpots() {
        return hotSpots;
    }

    public String getSummary() {
        return "position=" + position + " duration=" + duration + " updates=" + updates;
    }
}
