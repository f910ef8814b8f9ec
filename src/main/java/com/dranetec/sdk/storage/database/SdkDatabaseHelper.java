/*
 * Process-wide owner of the SDK's SQLite database, offering add, read, delete and count operations
 * for events and custom events by delegating to the two table classes over one writable
 * connection. The single instance is created lazily under a lock, and its constructor opens the
 * database at once, which is when Android runs onCreate or onUpgrade. Schema changes between
 * versions are handled in onUpgrade by version number.
 */
package com.dranetec.sdk.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.CustomEvent;
import com.dranetec.sdk.models.Event;

import java.util.Collections;
import java.util.List;

public class SdkDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "SdkDatabaseHelper";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String DATABASE_NAME = "com.dranetec.core_android_sdk.db";
    /**
     * Raising this makes onUpgrade run with the older number; its branches cover starting versions
     * 1 and 2.
     */
    private static final int DATABASE_VERSION = 3;
    private static final Object LOCK = new Object();
    /**
     * volatile makes the unlocked first check in getInstance see a fully built helper.
     */
    private static volatile SdkDatabaseHelper instance;
    private SQLiteDatabase database;
    private EventsTable eventsTable;
    private CustomEventsTable customEventsTable;

    private SdkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initialize();
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static SdkDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SdkDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private void initialize() {
        if (database == null) {
            // Opening here creates or upgrades the schema before any table method runs.
            database = getWritableDatabase();
        }

        if (eventsTable == null) {
            eventsTable = new EventsTable();
        }

        if (customEventsTable == null) {
            customEventsTable = new CustomEventsTable();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EventsTable.createTable(db);
        CustomEventsTable.createTable(db);

        Logger.info(TAG, "SDKDatabaseHelper onCreate called.");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
        // An upgrade from version 1 adds custom_events, and one from 1 or 2 removes location
        // events, so an upgrade from 2 only deletes.
        if (oldVersion == 1) {
            CustomEventsTable.createTable(db);
        }

        if (oldVersion < 3) {
            try {
                db.delete("events", "event_type = 'location'", null);
            } catch (Exception e) {
                Logger.error(TAG, "events.deleteEvents: " + e.getMessage());
            }
        }

    }

    public void addEvent(Event event) {
        eventsTable.addEvent(database, event);
    }

    public Pair<List<Event>, List<Integer>> getLastEvents(Integer limit) {
        try {
            return eventsTable.getLastEvents(database, limit);
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
        } catch (final Exception e) {
            Logger.error(TAG, "getLastEvent: " + e.getMessage());
            e.printStackTrace();
        }

        return Pair.create(Collections.<Event>emptyList(),
                Collections.<Integer>emptyList());
    }

    public void deleteEvents(List<Integer> eventIds) {
        eventsTable.deleteEvents(database, eventIds);
    }

    public long getTotalCount() {
        return eventsTable.getEventCount(database);
    }

    public void addCustomEvent(CustomEvent customEvent) {
        customEventsTable.addEvent(database, customEvent);
    }

    public Pair<List<CustomEvent>, List<Integer>> getLastCustomEvents(int limit) {
        // The int is boxed, so the table's 5000-row default for a null limit never applies here.
        return customEventsTable.getLastEvents(database, limit);
    }

    public void deleteCustomEvents(List<Integer> eventIds) {
        customEventsTable.deleteEvents(database, eventIds);
    }
}
