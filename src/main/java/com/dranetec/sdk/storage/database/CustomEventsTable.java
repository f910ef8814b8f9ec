/*
 * Stores custom events in the custom_events table, reads them back in batches ordered by
 * recorded_at along with their row ids, and deletes rows by those ids. Each row keeps the event's
 * recorded time, its data string and its event id, and reads rebuild CustomEvent objects from
 * those columns. Database errors are logged and swallowed, so callers get partial or empty results
 * rather than exceptions.
 */
package com.dranetec.sdk.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CustomEventsTable extends BaseTable {

    private static final String TAG = "CustomEventsTable";

    static void createTable(final SQLiteDatabase database) {
        // IF NOT EXISTS lets this run both on a fresh database and during an upgrade without
        // failing on a table that already exists.
        final String customEventsTableQuery = "CREATE TABLE IF NOT EXISTS custom_events "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "recorded_at TEXT, data TEXT NOT NULL,"
                + "event_id TEXT NOT NULL);";

        BaseTable.createTable("custom_events", database, customEventsTableQuery);
    }

    void addEvent(final SQLiteDatabase db, final CustomEvent event) {
        final ContentValues eventData = new ContentValues();

        eventData.put("recorded_at", event.mRecordedAt);
        eventData.put("data", event.getDataString());
        eventData.put("event_id", event.mId);
        Logger.debug(TAG, "Adding custom event data to table " + eventData);

        try {
            db.insert("custom_events", null, eventData);
        } catch (Exception e) {
            Logger.error(TAG, "custom_events.addEvent: " + e.getMessage());
        }
    }

    Pair<List<CustomEvent>, List<Integer>> getLastEvents(final SQLiteDatabase db, Integer limit) {
        if (limit == null) {
            limit = 5000;
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables("custom_events");

        final String[] columns = new String[]{
                "custom_events.id",
                "data",
                "recorded_at",
                "event_id",
        };

        // recorded_at is TEXT, so rows sort by string comparison, in the default ascending order.
        final Cursor cursor = queryBuilder.query(db,
                columns,
                null,
                null,
                null,
                null,
                "custom_events.recorded_at",
                String.valueOf(limit));

        if (cursor == null || cursor.isClosed()) {
            return new Pair<List<CustomEvent>, List<Integer>>(Collections.<CustomEvent>emptyList(),
                    Collections.<Integer>emptyList());
        }

        final List<CustomEvent> customEvents = new ArrayList<>();
        final List<Integer> customEventIds = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.isClosed()) {
                        break;
                    }
                    // Column positions follow the columns array: 1 is data, 2 is recorded_at and 3
                    // is event_id, passed in that order.
                    final CustomEvent customEvent = new CustomEvent(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3));
                    customEvents.add(customEvent);
                    // The id is read as text and parsed; ids are kept in row order beside the
                    // events, so the same list can be handed to deleteEvents.
                    customEventIds.add(Integer.valueOf(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "custom_events.getLastEvent: " + e.getMessage());
        } finally {
            // Closed on every path, including after an exception, and whatever rows were read
            // before the exception are still returned.
            cursor.close();
        }

        return Pair.create(customEvents, customEventIds);
    }

    void deleteEvents(final SQLiteDatabase db, final List<Integer> eventIds) {
        final StringBuilder stringBuilder = new StringBuilder();

        // Only positive, non-null ids are kept; for example [3, null, 0, 7] builds "3,7," and
        // cutting the trailing comma gives id IN (3,7).
        for (final Integer id : eventIds) {
            if (id != null && id > 0) {
                stringBuilder.append(id).append(",");
            }
        }

        // With no valid id, no delete statement is run.
        if (stringBuilder.length() == 0) {
            return;
        }

        try {
            final String eventIdsString = stringBuilder.toString().substring(0, stringBuilder.length() - 1);
            db.delete("custom_events", "id IN (" + eventIdsString + ")", null);
        } catch (Exception e) {
            Logger.error(TAG, "custom_events.deleteEvents: " + e.getMessage());
        }
    }
}
