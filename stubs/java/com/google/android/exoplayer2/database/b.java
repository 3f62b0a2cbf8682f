// Stand-in for ExoPlayer 2's DatabaseProvider (database.b).
package com.google.android.exoplayer2.database;

import android.database.sqlite.SQLiteDatabase;

public interface b {
  SQLiteDatabase getWritableDatabase();

  SQLiteDatabase getReadableDatabase();
}
