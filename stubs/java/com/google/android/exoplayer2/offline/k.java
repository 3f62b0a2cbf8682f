// Stand-in for ExoPlayer 2's DownloadCursor (offline.k): walks the download index's rows.
package com.google.android.exoplayer2.offline;

import android.database.Cursor;
import android.net.Uri;
import java.io.Closeable;

public final class k implements Closeable {
  private final Cursor cursor;

  k(Cursor cursor) {
    this.cursor = cursor;
  }

  public boolean moveToNext() {
    return cursor.moveToNext();
  }

  /** getDownload */
  public i n0() {
    String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
    r request = new r(
        cursor.getString(cursor.getColumnIndexOrThrow("id")),
        uri == null ? null : Uri.parse(uri),
        cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
        cursor.getBlob(cursor.getColumnIndexOrThrow("key_set_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("custom_cache_key")),
        cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
    return new i(request,
        cursor.getInt(cursor.getColumnIndexOrThrow("state")),
        cursor.getLong(cursor.getColumnIndexOrThrow("content_length")),
        cursor.getLong(cursor.getColumnIndexOrThrow("bytes_downloaded")));
  }

  @Override
  public void close() {
    cursor.close();
  }
}
