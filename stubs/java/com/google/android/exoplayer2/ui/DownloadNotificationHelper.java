// Stand-in for ExoPlayer 2's DownloadNotificationHelper under its real name, as DownloadUtil
// creates it; the same type as the shrunk o.
package com.google.android.exoplayer2.ui;

import android.content.Context;

public class DownloadNotificationHelper extends o {
  public DownloadNotificationHelper(Context context, String channelId) {
    super(context, channelId);
  }
}
