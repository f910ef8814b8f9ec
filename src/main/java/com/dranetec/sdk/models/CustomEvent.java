/*
 * Represents one app-defined custom event as an id, a UTC timestamp and a free-form data map,
 * which Gson writes under the names id, recorded_at and data. New events get their id and time
 * when they are created. Events read back from the database are rebuilt from their stored JSON
 * data string, which getDataString produces in the other direction.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CustomEvent {

    @SerializedName("id")
    public final String mId;

    @SerializedName("recorded_at")
    public final String mRecordedAt;

    @SerializedName("data")
    private final Object mData;

    /**
     * Gson target type, so stored JSON is parsed into a HashMap keyed by string.
     */
    private static final Type TYPE = new TypeToken<HashMap<String, Object>>() {}.getType();

    /**
     * Package-private; CustomEventsProcessor.createEvent uses it, so every fresh event gets a
     * random UUID and the current UTC time.
     */
    CustomEvent(Map<String, Object> data) {
        mId = StaticUtilsAdapter.instance.randomUuid().toString();
        mRecordedAt = StaticUtilsAdapter.instance.getCurrentTimestamp();
        mData = data;
    }

    public CustomEvent(String strSqliteData, String recordedAt, String id) {
        mId = id;
        mRecordedAt = recordedAt;
        mData = StaticUtilsAdapter.getEventGson().fromJson(strSqliteData, TYPE);
    }

    public String getDataString(){
        return StaticUtilsAdapter.getEventGson().toJson(mData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomEvent that = (CustomEvent) o;

        return mRecordedAt.equals(that.mRecordedAt) && mData.equals(that.mData) && mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mRecordedAt, mData, mId);
    }

    @Override
    public String toString() {
        return "CustomEvent{" +
                "mRecordedAt='" + mRecordedAt + '\'' +
                ", mData='" + mData + '\'' +
                ", mId='" + mId + '\'' +
                '}';
    }

}
