/*
 * Typed key-value access over a Tray-backed preference store, with getters that fall back to a
 * caller-given default and one getter that rebuilds objects from stored JSON text.
 */
package com.dranetec.sdk.storage;

import android.content.Context;
import android.os.Parcelable;

import com.dranetec.sdk.utils.StaticUtilsAdapter;

public class SdkPreferences {

    private final SdkPreferencesStore store;

    public SdkPreferences(final Context context) {
        store = new SdkPreferencesStore(context);
    }

    public String getString(final String key, final String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public int getInt(final String key, final int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public long getLong(final String key, final long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        // The default is unboxed, so it must not be null.
        return store.getBoolean(key, defaultValue.booleanValue());
    }

    /**
     * Reads the value as a string and parses it as JSON with the event Gson instance; a missing
     * key hands the empty default to Gson as is.
     */
    public <T extends Parcelable> T getParcelable(final String key, final Class<T> type) {
        final String parcelableString = store.getString(key, "");
        return StaticUtilsAdapter.getEventGson().fromJson(parcelableString, type);
    }

    public void putString(final String key, final String value) {
        store.put(key, value);
    }

    public void putInt(final String key, final int value) {
        store.put(key, value);
    }

    public void putLong(final String key, final long value) {
        store.put(key, value);
    }

    public void putBoolean(final String key, final boolean value) {
        store.put(key, value);
    }
}
