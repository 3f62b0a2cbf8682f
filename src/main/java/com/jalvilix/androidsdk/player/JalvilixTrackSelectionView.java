package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.o2;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.h1;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A checked list of one renderer's tracks, with a "None" row that disables the renderer. A tap
 * selects a track (one override per track group) and reports the new choice to the listener.
 */
public class JalvilixTrackSelectionView extends LinearLayout {

    public interface Listener {
        void onOverridesChanged(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides);
    }

    private boolean showDisableOption;
    private boolean allowMultipleOverrides;
    private boolean allowAdaptiveSelections;
    private TrackGroupArray trackGroups;
    private boolean isDisabled;
    // override by group index
    private final SparseArray<DefaultTrackSelector.SelectionOverride> overrides = new SparseArray<>();
    private Listener listener;
    private CheckedTextView disableView;
    private CheckedTextView[][] trackViews = new CheckedTextView[0][];

    public JalvilixTrackSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setShowDisableOption(boolean showDisableOption) {
        this.showDisableOption = showDisableOption;
        if (disableView != null) disableView.setVisibility(showDisableOption ? VISIBLE : GONE);
    }

    public void setAllowMultipleOverrides(boolean allowMultipleOverrides) {
        this.allowMultipleOverrides = allowMultipleOverrides;
    }

    public void setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
        this.allowAdaptiveSelections = allowAdaptiveSelections;
    }

    public void setTracks(MappingTrackSelector.MappedTrackInfo trackInfo, int rendererIndex, boolean isDisabled,
                          List<DefaultTrackSelector.SelectionOverride> overrides, Listener listener) {
        this.trackGroups = trackInfo == null ? null : trackInfo.g(rendererIndex);
        this.isDisabled = isDisabled;
        this.listener = listener;
        buildViews();
        setOverrides(overrides);
    }

    /**
     * Back to the renderer's default tracks: not disabled and no override.
     */
    public void clearOverrides() {
        isDisabled = false;
        overrides.clear();
        updateViews();
    }

    public void setOverrides(List<DefaultTrackSelector.SelectionOverride> overrides) {
        this.overrides.clear();
        for (DefaultTrackSelector.SelectionOverride override : overrides) {
            if (!allowMultipleOverrides && this.overrides.size() > 0) break;
            this.overrides.put(override.groupIndex, override);
        }
        updateViews();
    }

    private void buildViews() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int rowLayout = allowMultipleOverrides || allowAdaptiveSelections
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice;

        disableView = (CheckedTextView) inflater.inflate(rowLayout, this, false);
        disableView.setText("None");
        disableView.setVisibility(showDisableOption ? VISIBLE : GONE);
        disableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isDisabled = true;
                overrides.clear();
                updateViews();
                notifyListener();
            }
        });
        addView(disableView);

        trackViews = new CheckedTextView[trackGroups == null ? 0 : trackGroups.a][];
        for (int g = 0; g < trackViews.length; g++) {
            h1 group = trackGroups.b(g);
            trackViews[g] = new CheckedTextView[group.a];
            for (int t = 0; t < group.a; t++) {
                final int groupIndex = g;
                final int trackIndex = t;
                CheckedTextView trackView = (CheckedTextView) inflater.inflate(rowLayout, this, false);
                o2 format = group.c(t);
                trackView.setText(format.d != null ? format.d : "Track " + (g + 1));
                trackView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTrackClicked(groupIndex, trackIndex);
                    }
                });
                trackViews[g][t] = trackView;
                addView(trackView);
            }
        }
    }

    private void onTrackClicked(int groupIndex, int trackIndex) {
        isDisabled = false;
        DefaultTrackSelector.SelectionOverride current = overrides.get(groupIndex);
        if (allowAdaptiveSelections && current != null) {
            // adaptive: the tapped track joins or leaves the group's override
            ArrayList<Integer> tracks = new ArrayList<>();
            for (int t : current.tracks) tracks.add(t);
            if (!tracks.remove((Integer) trackIndex)) tracks.add(trackIndex);
            if (tracks.isEmpty()) {
                overrides.remove(groupIndex);
            } else {
                int[] selected = new int[tracks.size()];
                for (int i = 0; i < selected.length; i++) selected[i] = tracks.get(i);
                Arrays.sort(selected);
                overrides.put(groupIndex, new DefaultTrackSelector.SelectionOverride(groupIndex, selected));
            }
        } else {
            if (!allowMultipleOverrides) overrides.clear();
            overrides.put(groupIndex, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
        }
        updateViews();
        notifyListener();
    }

    private void updateViews() {
        if (disableView != null) disableView.setChecked(isDisabled);
        for (int g = 0; g < trackViews.length; g++) {
            DefaultTrackSelector.SelectionOverride override = overrides.get(g);
            for (int t = 0; t < trackViews[g].length; t++) {
                boolean checked = false;
                if (override != null && !isDisabled) {
                    for (int selected : override.tracks) checked |= selected == t;
                }
                trackViews[g][t].setChecked(checked);
            }
        }
    }

    private void notifyListener() {
        if (listener == null) return;
        List<DefaultTrackSelector.SelectionOverride> list = new ArrayList<>();
        for (int i = 0; i < overrides.size(); i++) list.add(overrides.valueAt(i));
        listener.onOverridesChanged(isDisabled, list);
    }
}
