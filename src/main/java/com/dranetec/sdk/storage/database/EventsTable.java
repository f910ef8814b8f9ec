/*
 * Persists Event objects in the events table as full JSON in the data column, with recorded_at and
 * event_type copied into their own columns for ordering and filtering. Reads return up to a limit
 * of rows in ascending recorded_at order, parsed back into Events, together with their row ids for
 * a later deleteEvents call. Failures are logged rather than thrown.
 */
package com.dranetec.sdk.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EventsTable extends BaseTable {

    private static final String TAG = "EventsTable";

    static void createTable(final SQLiteDatabase database) {
        final String eventsTableQuery = "CREATE TABLE IF NOT EXISTS events "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "recorded_at TEXT, event_type TEXT, data TEXT NOT NULL);";

        BaseTable.createTable("events", database, eventsTableQuery);
    }

    /**
     * Counts all rows through BaseTable with events as the table name, giving 0 on error.
     */
    long getEventCount(final SQLiteDatabase database) {
        return super.getTotalCount("events", database);
    }

    void addEvent(final SQLiteDatabase db, final Event event) {
        final ContentValues eventData = new ContentValues();
        // The whole event is serialized, so reading it back needs only the data column.
        final String jsonString = StaticUtilsAdapter.getEventGson().toJson(event);

        eventData.put("recorded_at", event.recordedAt);
        // event_type is kept in its own column so rows can be deleted by type, as the database
        // upgrade does for location events.
        eventData.put("event_type", event.type);
        eventData.put("data", jsonString);

        try {
            db.insert("events", null, eventData);
        } catch (Exception e) {
            Logger.error(TAG, "events.addEvent: " + e.getMessage());
        }
    }

    Pair<List<Event>, List<Integer>> getLastEvents(final SQLiteDatabase db, Integer limit) {
        if (limit == null) {
            // Deafult limit should be handled
            limit = 5000;
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables("events");

        final String[] columns = new String[]{
                "events.id",
                "data",
        };
        // Ascending recorded_at puts the smallest text value first; with a limit of 100 and 250
        // rows, the first 100 in that order come back.
        final Cursor cursor = queryBuilder.query(db,
                columns,
                null,
                null,
                null,
                null,
                "events.recorded_at ASC",
                String.valueOf(limit));

        if (cursor == null || cursor.isClosed()) {
            return Pair.create(Collections.<Event>emptyList(), Collections.<Integer>emptyList());
        }

        final List<Event> events = new ArrayList<>();
        final List<Integer> eventIds = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.isClosed()) {
                        break;
                    }
                    final String eventString = cursor.getString(1);
                    // Each row is decoded with the same Gson used to write it; a parse error ends
                    // the loop, and the events read up to that point are returned.
                    final Event event = StaticUtilsAdapter.getEventGson().fromJson(eventString, Event.class);
                    events.add(event);
                    eventIds.add(Integer.valueOf(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "events.getLastEvent: " + e.getMessage());
        } finally {
            cursor.close();
        }

        return Pair.create(events, eventIds);
    }

    void deleteEvents(final SQLiteDatabase db, final List<Integer> eventIds) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (final Integer id : eventIds) {
            // Null ids and ids below 1 are dropped; [5, -2, 9] becomes "5,9,", which is trimmed to
            // id IN (5,9).
            if (id != null && id > 0) {
                stringBuilder.append(id).append(",");
            }
        }

        // An empty result skips the delete entirely.
        if (stringBuilder.length() == 0) {
            return;
        }

        try {
            final String eventIdsString = stringBuilder.toString().substring(0, stringBuilder.length() - 1);
            db.delete("events", "id IN (" + eventIdsString + ")", null);
        } catch (Exception e) {
            Logger.error(TAG, "events.deleteEvents: " + e.getMessage());
        }
    }
}
