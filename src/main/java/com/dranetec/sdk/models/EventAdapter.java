/*
 * Turns the JSON form of an event back into an Event object. The "type" field picks the concrete
 * class for the "data" object, and Gson's context then deserializes that object into it. The id,
 * timestamp and type strings are copied as they are.
 */
package com.dranetec.sdk.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventAdapter implements JsonDeserializer<Event> {

    @Override
    public Event deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject eventObject = json.getAsJsonObject();
        // JsonObject.get returns null for an absent key, so a missing id, recorded_at or type
        // fails here with a NullPointerException rather than a JsonParseException.
        String id = eventObject.get("id").getAsString();
        String recordedAt = eventObject.get("recorded_at").getAsString();
        String type = eventObject.get("type").getAsString();
        Class klass;
        // Only "location", "activity" and "health" are accepted, and they map to the three
        // EventData classes in this package. The match is exact and case-sensitive.
        switch (type) {
            case "location":
                klass = LocationData.class;
                break;
            case "activity":
                klass = ActivityData.class;
                break;
            case "health":
                klass = HealthData.class;
                break;
            default:
                throw new JsonParseException("Can't instantiate event for type " + type);
        }
        // When "data" is absent, the null element is passed to the context, and the Event may then
        // carry null data.
        EventData data = context.deserialize(eventObject.get("data"), klass);
        return new Event(id, recordedAt, type, data);
    }
}
