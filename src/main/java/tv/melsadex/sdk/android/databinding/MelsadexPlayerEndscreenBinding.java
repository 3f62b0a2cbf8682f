package tv.melsadex.sdk.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import tv.melsadex.sdk.android.R;

/**
 * View binding of layout melsadex_player_endscreen (written by hand: a real build generates it).
 */
public final class MelsadexPlayerEndscreenBinding {
  private final LinearLayout rootView;

  public final ImageView melsadexEndscreenCallButton;

  public final TextView melsadexEndcsreenCallButtonLabel;

  public final TextView melsadexEndscreenReplayLabel;

  public final ImageView replayButton;

  private MelsadexPlayerEndscreenBinding(LinearLayout rootView, ImageView melsadexEndscreenCallButton,
      TextView melsadexEndcsreenCallButtonLabel, TextView melsadexEndscreenReplayLabel, ImageView replayButton) {
    this.rootView = rootView;
    this.melsadexEndscreenCallButton = melsadexEndscreenCallButton;
    this.melsadexEndcsreenCallButtonLabel = melsadexEndcsreenCallButtonLabel;
    this.melsadexEndscreenReplayLabel = melsadexEndscreenReplayLabel;
    this.replayButton = replayButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static MelsadexPlayerEndscreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.melsadex_player_endscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MelsadexPlayerEndscreenBinding bind(View rootView) {
    return new MelsadexPlayerEndscreenBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.melsadex_endscreen_call_button),
        rootView.findViewById(R.id.melsadex_endcsreen_call_button_label),
        rootView.findViewById(R.id.melsadex_endscreen_replay_label),
        rootView.findViewById(R.id.replay_button));
  }
}
