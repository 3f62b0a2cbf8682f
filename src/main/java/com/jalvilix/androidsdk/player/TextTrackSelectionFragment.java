package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvilix.androidsdk.LayoutIds;
import com.jalvilix.androidsdk.ResourceIds;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that lets the user pick one text track; the confirmed choice is applied to every text
 * renderer, not only the one whose tracks are shown.
 */
public class TextTrackSelectionFragment extends androidx.fragment.app.Fragment
        implements JalvilixTrackSelectionView.Listener {
    private DefaultTrackSelector trackSelector;
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    /**
     * Index of the text renderer handled by this fragment.
     */
    private int rendererIndex;
    /**
     * Both flags are passed through to the selection view; newInstance always sets them to false.
     */
    private boolean allowAdaptiveSelections;
    private boolean allowMultipleOverrides;

    /**
     * Overrides last applied to the renderer.
     */
    ArrayList<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
    /**
     * Collects the view's latest choice until confirm; cancel drops it by putting the view back to
     * the applied overrides.
     */
    ArrayList<DefaultTrackSelector.SelectionOverride> pendingOverrides = new ArrayList<>();
    boolean isDisabled;

    private TrackSelectionCallback callback;

    public TextTrackSelectionFragment() {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    // Audio (1), video (2) or text (3) renderer types
    private static boolean isTextTrackType(int type) {
        // Accepts audio, video and text types, so the caller must still check for type 3 to keep
        // only text renderers.
        return (type == 1) || (type == 2) ||
                (type == 3);
    }

    /**
     * A renderer with no track groups is skipped, whatever its type.
     */
    private static boolean isSupportedTextRenderer(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        TrackGroupArray trackGroups = mappedTrackInfo.g(rendererIndex);
        if (trackGroups.a == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.f(rendererIndex);
        return isTextTrackType(trackType);
    }

    /**
     * Returns a new instance which allows selection of tracks from any text renderer for the current
     * media, without adaptive selections or multiple overrides.
     *
     * @param trackSelector      The track selector.
     * @param callback     A {@link TrackSelectionCallback} to be invoked with the selection.
     */
    public static TextTrackSelectionFragment newInstance(
            DefaultTrackSelector trackSelector, Context context,
            final TrackSelectionCallback callback) {
        // Mapped track info exists only once the player has prepared media; the assertion fails
        // before that.
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.l();
        Assertions.e(trackInfo);
        return createInstance(
                trackSelector, trackInfo, trackSelector.b(),
                false, false, callback);
    }

    private static TextTrackSelectionFragment createInstance(
            DefaultTrackSelector trackSelector,
            MappingTrackSelector.MappedTrackInfo trackInfo,
            DefaultTrackSelector.Parameters parameters,
            boolean allowAdaptiveSelections,
            boolean allowMultipleOverrides,
            final TrackSelectionCallback callback) {
        // When several text renderers exist, each setup call overwrites the previous one, so the
        // last text renderer decides what the view shows.
        TextTrackSelectionFragment fragment = new TextTrackSelectionFragment();
        for (int i = 0; i < trackInfo.d(); i++) {
            if (!isSupportedTextRenderer(trackInfo, i)) {
                continue;
            }

            int trackType = trackInfo.f(i);
            // Text renderers only
            if (trackType != 3) continue;
            TrackGroupArray trackGroups = trackInfo.g(i);
            boolean isDisabled = parameters.l(i);
            DefaultTrackSelector.SelectionOverride override = parameters.m(i, trackGroups);

            // When no text renderer is found, setup is never called and overrides stays empty.
            fragment.setup(trackSelector, trackInfo, i, isDisabled, override,
                    allowAdaptiveSelections, allowMultipleOverrides, callback);
        }
        return fragment;
    }

    /**
     * Initialize the dialog.
     *
     * @param rendererIndex             The index of the renderer.
     * @param isDisabled                Whether the renderer should be initially shown as disabled.
     * @param override                  The initial {@link DefaultTrackSelector.SelectionOverride}.
     * @param allowAdaptiveSelections   Whether adaptive selections should be shown.
     * @param allowMultipleOverrides    Whether multiple overrides may be selected.
     */
    public void setup(
            DefaultTrackSelector trackSelector,
            MappingTrackSelector.MappedTrackInfo trackInfo,
            int rendererIndex,
            boolean isDisabled,
            DefaultTrackSelector.SelectionOverride override,
            boolean allowAdaptiveSelections,
            boolean allowMultipleOverrides,
            final TrackSelectionCallback callback) {
        this.trackSelector = trackSelector;
        this.trackInfo = trackInfo;
        this.rendererIndex = rendererIndex;
        this.isDisabled = isDisabled;
        // A null override gives an empty list, which onCreateView reads as the disabled state.
        this.overrides = override == null ?
                new ArrayList<>() : new ArrayList<>(Collections.singleton(override));
        this.allowAdaptiveSelections = allowAdaptiveSelections;
        this.allowMultipleOverrides = allowMultipleOverrides;
        this.callback = callback;
    }

    /**
     * Builds new parameters from the current ones and applies them in one call. Returns true only
     * if a pending override was applied to at least one text renderer.
     */
    public boolean applyOverrides() {
        // Without a text renderer there is nothing to apply.
        if (trackInfo == null) return false;
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.b().i();
        boolean hasOverrides = false;
        // Apply the pending override to every text renderer.
        for (int rendererIndex = 0; rendererIndex < trackInfo.d(); rendererIndex++) {
            if (trackInfo.f(rendererIndex) != 3) continue;
            // Old overrides for the renderer are cleared first, so with nothing pending the
            // renderer is left disabled with no override.
            parametersBuilder.Z(rendererIndex);
            parametersBuilder.s0(rendererIndex, true);

            if ((pendingOverrides != null) && !pendingOverrides.isEmpty()) {
                TrackGroupArray trackGroupArray = trackInfo.g(rendererIndex);
                // Only the first pending override is applied
                parametersBuilder.s0(rendererIndex, false);
                parametersBuilder.t0(rendererIndex, trackGroupArray, pendingOverrides.get(0));
                hasOverrides = true;
            }
            // The shared pendingOverrides list becomes the applied list, so a later change to it
            // also changes overrides until onOverridesChanged replaces it.
            overrides = pendingOverrides;
        }
        trackSelector.X(parametersBuilder);
        return hasOverrides;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(LayoutIds.jalvilix_track_selection_dialog, container, false);
        final JalvilixTrackSelectionView selectionView = dialogView.findViewById(ResourceIds.exo_track_selection_view);
        selectionView.setShowDisableOption(true);
        selectionView.setAllowMultipleOverrides(allowMultipleOverrides);
        selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
        // Shown as disabled when there is no override
        isDisabled = this.overrides.isEmpty();
        selectionView.setTracks(trackInfo, rendererIndex, isDisabled, overrides, this);

        Button confirm = dialogView.findViewById(ResourceIds.btn_confirm);
        Button cancel = dialogView.findViewById(ResourceIds.btn_cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wasChanged = applyOverrides();
                if (wasChanged) {
                    callback.onTracksChanged();
                } else {
                    callback.onTracksUnchanged();
                    // With no override applied, the view is reset so it does not keep showing a
                    // choice that was dropped.
                    selectionView.clearOverrides();
                }
                // The view is synced to the overrides now in effect, whichever branch ran.
                selectionView.setOverrides(overrides);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
                // Reverts the view and pendingOverrides to the last applied overrides.
                pendingOverrides = new ArrayList<>(overrides);
                selectionView.setOverrides(overrides);
            }
        });

        return dialogView;
    }

    @Override
    public void onOverridesChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides) {
        this.isDisabled = isDisabled;

        // A copy is kept so later changes to the view's list do not reach the pending state.
        this.pendingOverrides = new ArrayList<>(overrides);
    }
}
