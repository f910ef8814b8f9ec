/*
 * Shared helpers for the SDK's SQLite tables that log errors instead of throwing them.
 */
package com.dranetec.sdk.storage.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.sdk.logging.Logger;

class BaseTable {

    static void createTable(final String tag, final SQLiteDatabase db, final String tableQuery) {
        if (db == null) {
            return;
        }
        try {
            db.execSQL(tableQuery);
        } catch (Exception e) {
            Logger.error(tag, tag + ".onCreate: " + e);
        }
    }

    /**
     * The tag doubles as the name of the table to count; a null database or a failed query gives
     * 0.
     */
    long getTotalCount(final String tag, final SQLiteDatabase db) {
        if (db == null) {
            return 0;
        }

        try {
            return DatabaseUtils.queryNumEntries(db, tag, null, null);
        } catch (Exception e) {
            Logger.error(tag, tag + ".getTotalCount: " + e);
            return 0;
        }
    }
}
