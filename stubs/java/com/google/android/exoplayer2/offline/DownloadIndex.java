// Stand-in for ExoPlayer 2's DownloadIndex: the "downloads" table of the download manager's
// database (id, uri, mime_type, custom_cache_key, data, key_set_id, state, content_length,
// bytes_downloaded); a() opens a cursor over all of it, the download manager writes its rows.
package com.google.android.exoplayer2.offline;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.google.android.exoplayer2.database.b;
import java.io.IOException;

public final class DownloadIndex {
  private final b databaseProvider;

  DownloadIndex(b databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  void ensureTable() throws IOException {
    try {
      SQLiteDatabase db = databaseProvider.getWritableDatabase();
      db.execSQL("CREATE TABLE IF NOT EXISTS downloads (id TEXT PRIMARY KEY NOT NULL, uri TEXT, "
          + "mime_type TEXT, custom_cache_key TEXT, data BLOB, key_set_id BLOB, state INTEGER NOT NULL, "
          + "content_length INTEGER NOT NULL DEFAULT -1, bytes_downloaded INTEGER NOT NULL DEFAULT 0)");
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  void put(i download) throws IOException {
    ensureTable();
    ContentValues row = new ContentValues();
    row.put("id", download.a.a);
    row.put("uri", download.a.c == null ? null : download.a.c.toString());
    row.put("mime_type", download.a.d);
    row.put("custom_cache_key", download.a.g);
    row.put("data", download.a.h);
    row.put("key_set_id", download.a.f);
    row.put("state", download.b);
    row.put("content_length", download.e);
    row.put("bytes_downloaded", download.a());
    try {
      databaseProvider.getWritableDatabase().replace("downloads", null, row);
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  void remove(String id) throws IOException {
    try {
      databaseProvider.getWritableDatabase().delete("downloads", "id = ?", new String[] {id});
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  /** getDownloads */
  public k a() throws IOException {
    ensureTable();
    try {
      return new k(databaseProvider.getReadableDatabase().query("downloads", null, null, null, null, null, "id"));
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }
}
