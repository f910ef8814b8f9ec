/*
 * Persists SDK state in SdkPreferences under fixed string keys: the publishable key, auth token
 * and device id, notification settings, tracking and permission flags, battery flags and
 * timestamps. One process-wide instance is created on the first getInstance call and shared by the
 * core, push handling and receivers. Several timestamps are kept as decimal strings and parsed on
 * read. Battery flags are kept as ints, with -1 meaning unknown. A change of last activity is
 * announced on the default EventBus, and the ready flag lives only in memory.
 */
package com.dranetec.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;
import java.util.UUID;

public class SdkStorage {

    private static final String PUBLISHABLE_KEY = "publishable_key";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String DEVICE_ID = "device_id";
    private static final String KEY_META_DATA = "key_meta_data";
    private static final String KEY_NAME = "key_name";
    private static final String SMALL_ICON_ID = "small_icon_id";
    private static final String LARGE_ICON_ID = "large_icon_id";
    private static final String NOTIFICATION_TITLE = "notification_title";
    private static final String NOTIFICATION_BODY = "notification_body";
    private static final String NOTIFICATION_PENDING_INTENT = "notification_pending_intent";
    private static final String IS_TRACKING_ON = "is_tracking_on";
    private static final String IS_SDK_INITIALIZED = "is_sdk_initialized";
    private static final String IS_LOCATION_ENABLED = "is_location_enabled";
    private static final String LOCATION_PROVIDER_ENABLED = "location_provider_enabled";
    private static final String IS_ACTIVITY_ENABLED = "activity_enabled";
    private static final String IS_OFFLINE = "is_offline";
    private static final String OFFLINE_STARTED = "offline_started";
    private static final String LAST_ACTIVITY = "last_activity";
    private static final String LAST_CHECKED_TIME = "last_checked_time";
    private static final String DEVICE_INFO_VERSION = "device_info_version";
    private static final String LAST_EVENT_SENT_AT = "last_event_sent_at";
    private static final String LAST_SYNC_TIME = "last_sync_time";
    private static final String IS_BATTERY_CHARGING = "is_battery_charging";
    private static final String IS_LOW_BATTERY = "is_low_battery";
    private static final String PUSH_TOKEN = "push_token";

    /**
     * Guards only the first creation in getInstance.
     */
    private static final Object lock = new Object();
    private static SdkStorage instance;

    private final SdkPreferences store;

    private SdkStorage(SdkPreferences store) {
        this.store = store;
    }

    /**
     * Later calls return the first instance and ignore the store passed in.
     */
    public static SdkStorage getInstance(SdkPreferences store) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SdkStorage(store);
                }
            }
        }
        return instance;
    }

    void setPublishableKey(String key) {
        store.putString(PUBLISHABLE_KEY, key);
    }

    public String getPublishableKey() {
        return store.getString(PUBLISHABLE_KEY, null);
    }

    public void setAuthToken(String token) {
        store.putString(AUTH_TOKEN, token);
    }

    public String getAuthToken() {
        return store.getString(AUTH_TOKEN, null);
    }

    public String getDeviceId() {
        return store.getString(DEVICE_ID, null);
    }

    /**
     * An existing id is kept. On API 26 and later the id is a name-based UUID of the Android ID
     * joined with the stored key, so the same device and key always give the same id; earlier
     * versions get a random UUID. Both forms are upper-cased with Locale.ROOT, and an empty key is
     * logged but still used.
     */
    void initDeviceIdIfEmpty(Context context) {
        String deviceId = store.getString(DEVICE_ID, null);
        if (deviceId == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String key = store.getString(PUBLISHABLE_KEY, "");
                if (TextUtils.isEmpty(key)) {
                    Logger.error("InitDeviceIdIfEmpty", "DeviceId is generated with empty PUBLISHABLE_KEY");
                }
                deviceId = UUID.nameUUIDFromBytes((StaticUtilsAdapter.instance.getAndroidId(context) + key).getBytes())
                        .toString().toUpperCase(Locale.ROOT);
            } else {
                deviceId = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
            }
            store.putString(DEVICE_ID, deviceId);
        }
    }

    void setKeyMetaData(String keyMetaData) {
        store.putString(KEY_META_DATA, keyMetaData);
    }

    public String getKeyMetaData() {
        // Defaults to the text "[ ]" when no metadata was stored.
        return store.getString(KEY_META_DATA, "[ ]");
    }

    void setKeyName(String keyName) {
        store.putString(KEY_NAME, keyName);
    }

    public String getKeyName() {
        return store.getString(KEY_NAME, "");
    }

    int getSmallIconId() {
        // -1 is returned when no icon id was stored.
        return store.getInt(SMALL_ICON_ID, -1);
    }

    int getLargeIconId() {
        return store.getInt(LARGE_ICON_ID, -1);
    }

    String getNotificationTitle() {
        return store.getString(NOTIFICATION_TITLE, "");
    }

    String getNotificationBody() {
        return store.getString(NOTIFICATION_BODY, "");
    }

    PendingIntent getNotificationPendingIntent() {
        return store.getParcelable(NOTIFICATION_PENDING_INTENT, PendingIntent.class);
    }

    void setTrackingOn(boolean trackingOn) {
        store.putBoolean(IS_TRACKING_ON, trackingOn);
    }

    public boolean isTrackingOn() {
        return store.getBoolean(IS_TRACKING_ON, false);
    }

    public void setSdkInitialized(boolean isInitialized) {
        store.putBoolean(IS_SDK_INITIALIZED, isInitialized);
    }

    public boolean isSdkInitialized() {
        return store.getBoolean(IS_SDK_INITIALIZED, false);
    }

    public boolean isLocationEnabled() {
        // Defaults to true, so a location flag that was never written counts as enabled.
        return store.getBoolean(IS_LOCATION_ENABLED, true);
    }

    public void setLocationEnabled(boolean isLocationEnabled) {
        store.putBoolean(IS_LOCATION_ENABLED, isLocationEnabled);
    }

    public boolean isLocationProviderEnabled() {
        return store.getBoolean(LOCATION_PROVIDER_ENABLED, true);
    }

    public void setLocationProviderEnabled(boolean locationProviderEnable) {
        store.putBoolean(LOCATION_PROVIDER_ENABLED, locationProviderEnable);
    }

    public boolean isActivityEnabled() {
        return store.getBoolean(IS_ACTIVITY_ENABLED, true);
    }

    public void setActivityEnabled(boolean isActivityEnabled) {
        store.putBoolean(IS_ACTIVITY_ENABLED, isActivityEnabled);
    }

    public boolean isOffline() {
        return store.getBoolean(IS_OFFLINE, false);
    }

    public long getOfflineStarted() {
        // Stored as a string; with nothing stored, Long.MAX_VALUE is turned into text and parsed
        // back, so that value is returned.
        return Long.valueOf(store.getString(OFFLINE_STARTED, Long.valueOf(Long.MAX_VALUE).toString()));
    }

    /**
     * Stores the activity and posts LastActivityChangedEvent only for a non-empty value that
     * differs from the stored one, returning true then. Example: with "walking" stored, passing
     * "walking" returns false and posts nothing.
     */
    public boolean setLastActivity(String activity) {
        if (!TextUtils.isEmpty(activity) && !getLastActivity().equals(activity)) {
            store.putString(LAST_ACTIVITY, activity);
            EventBus.getDefault().post(new LastActivityChangedEvent(this, activity));
            return true;
        }
        return false;
    }

    public String getLastActivity() {
        return store.getString(LAST_ACTIVITY, "");
    }

    public void setLastCheckedTime(long time) {
        store.putString(LAST_CHECKED_TIME, Long.valueOf(time).toString());
    }

    /**
     * -1 when nothing was stored; SdkCore.startService puts this boxed value into the service
     * intent.
     */
    Long getLastCheckedTime() {
        return Long.valueOf(store.getString(LAST_CHECKED_TIME, "-1"));
    }

    public void setDeviceInfoVersion(int version) {
        store.putInt(DEVICE_INFO_VERSION, version);
    }

    public int getDeviceInfoVersion() {
        return store.getInt(DEVICE_INFO_VERSION, 0);
    }

    public void updateLastEventSentAt() {
        // Current wall-clock time in milliseconds, kept as a decimal string.
        store.putString(LAST_EVENT_SENT_AT, Long.valueOf(System.currentTimeMillis()).toString());
    }

    public long getLastEventSentAt() {
        return Long.valueOf(store.getString(LAST_EVENT_SENT_AT, "-1"));
    }

    public void setLastSyncTime(long time) {
        store.putLong(LAST_SYNC_TIME, time);
    }

    public long getLastSyncTime() {
        return store.getLong(LAST_SYNC_TIME, -1L);
    }

    public Boolean isBatteryCharging() {
        return readTriStateFlag(IS_BATTERY_CHARGING);
    }

    public void setBatteryCharging(boolean batteryCharging) {
        putBooleanFlag(IS_BATTERY_CHARGING, batteryCharging);
    }

    public Boolean isLowBattery() {
        return readTriStateFlag(IS_LOW_BATTERY);
    }

    public void setLowBattery(boolean lowBattery) {
        putBooleanFlag(IS_LOW_BATTERY, lowBattery);
    }

    private Boolean readTriStateFlag(String key) {
        // Tri-state read: -1, the value when nothing was written, gives null, 1 gives true and any
        // other stored int gives false.
        int flag = store.getInt(key, -1);
        return flag == -1 ? null : flag == 1;
    }

    private void putBooleanFlag(String key, boolean value) {
        store.putInt(key, value ? 1 : 0);
    }

    /**
     * Held in memory only, so a new process sees true until SdkCore's constructor sets it.
     */
    private volatile boolean ready = true;

    public boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPushToken(String pushToken) {
        store.putString(PUSH_TOKEN, pushToken);
    }

    public String getPushToken() {
        return store.getString(PUSH_TOKEN, null);
    }

    void clearDeviceId() {
        // Writes null under the device id key; SdkCore follows this with initDeviceIdIfEmpty.
        store.putString(DEVICE_ID, null);
    }

    /**
     * Base type for storage events; carries the storage instance that raised the event.
     */
    public static class StorageEvent {
        public final SdkStorage storage;

        private StorageEvent(SdkStorage storage) {
            this.storage = storage;
        }
    }
    
    public static class LastActivityChangedEvent extends StorageEvent {
        public final String activity;

        private LastActivityChangedEvent(SdkStorage storage, String activity) {
            super(storage);
            this.activity = activity;
        }
    }
}
