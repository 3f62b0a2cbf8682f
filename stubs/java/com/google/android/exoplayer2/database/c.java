// Stand-in for ExoPlayer 2's StandaloneDatabaseProvider (database.c): an SQLite database of its
// own in the app's databases folder.
package com.google.android.exoplayer2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class c extends SQLiteOpenHelper implements b {
  public c(Context context) {
    super(context.getApplicationContext(), "exoplayer_internal.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {}

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
