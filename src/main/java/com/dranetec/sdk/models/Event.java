/*
 * Envelope for one tracked event: an id, a recording time, a type string (location, activity or
 * health) and an EventData payload such as ActivityData. The shared Gson built by
 * StaticUtilsAdapter registers EventAdapter for this class to read and write it.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

public class Event {
    public final static String LOCATION_TYPE = "location";
    public final static String ACTIVITY_TYPE = "activity";
    public final static String HEALTH_TYPE = "health";

    public final String id;
    @SerializedName("recorded_at")
    public final String recordedAt;
    public final String type;
    public final EventData data;

    public Event(String id, String recordedAt, String type, EventData data) {
        this.id = id;
        this.recordedAt = recordedAt;
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;

        Event event = (Event) o;

        // Equality checks id, type and data but ignores recordedAt; instanceof lets subclasses
        // compare equal too.
        if (!event.id.equals(id)) return false;
        if (!event.type.equals(type)) return false;
        return event.data.equals(data);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields with the usual multiply-by-31 scheme, consistent with
        // equals.
        int result = id.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id='" + id + '\'' +
                ", recordedAt='" + recordedAt + '\'' +
                ", type='" + type + '\'' +
                ", data=" + data +
                '}';
    }
}
