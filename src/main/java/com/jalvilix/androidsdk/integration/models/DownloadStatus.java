/*
 * Copies a download object's fields into immutable values and serializes them to JSON.
 * DownloadState maps integer codes to named states and falls back to STATE_UNKNOWN for any
 * unmatched code.
 */
package com.jalvilix.androidsdk.integration.models;

import com.google.android.exoplayer2.offline.i;

import org.json.JSONObject;

/**
 * Class DownloadStatus holding the status of a stream being downloaded.
 *
 */
public class DownloadStatus {
    public enum DownloadState {
        STATE_QUEUED(0),
        STATE_STOPPED(1),
        STATE_DOWNLOADING(2),
        STATE_COMPLETED(3),
        STATE_FAILED(4),
        STATE_REMOVING(5),
        /**
         * No constant has code 6, so fromValue(6) returns STATE_UNKNOWN.
         */
        STATE_RESTARTING(7),
        STATE_UNKNOWN(-1);

        private final int value;
        DownloadState(int value) {
            this.value = value;
        }

        /**
         * Scans every constant in declaration order, and -1 and any unlisted code both give
         * STATE_UNKNOWN.
         */
        public static DownloadState fromValue(int value) {
            for (DownloadState state : DownloadState.values()) {
                if (state.value == value) {
                    return state;

                }
            }
            return STATE_UNKNOWN;
        }
    }

    public final String assetId;
    public final long totalBytes;
    public final long downloadedBytes;
    public final float progress;
    /**
     * Kept as the raw integer, so toJson writes the number rather than an enum name.
     */
    private final int state;

    public DownloadStatus(i download) {
        state = download.b;
        assetId = download.a.a;
        // For a completed download, progress is forced to 100 and downloaded bytes are set equal
        // to the total. For example, e = 5000 gives 5000 for both.
        if (state == DownloadState.STATE_COMPLETED.value) {
            progress = 100;
            downloadedBytes = totalBytes = download.e;
        } else {
            progress = download.b();
            downloadedBytes = download.a();
            totalBytes = download.e;
        }
        toState(state);
    }

    private DownloadState toState(int anInt) {
        return DownloadState.fromValue(anInt);
    }

    /**
     * Returns null if any put throws, for example when JSONObject rejects a NaN or infinite
     * progress value.
     */
    public JSONObject toJson() {
        JSONObject downloadStatus = new JSONObject();
        try {
            downloadStatus.put("assetId", assetId);
            downloadStatus.put("progress", progress);
            downloadStatus.put("bytes", downloadedBytes);
            downloadStatus.put("total", totalBytes);
            downloadStatus.put("state", state);
            return downloadStatus;
        } catch( Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json.toString();
    }
}
