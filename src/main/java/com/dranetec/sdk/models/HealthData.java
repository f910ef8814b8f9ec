/*
 * Payload of "health" events: a value string, drawn from the constants here, and a free-form hint.
 * HINT_FOR_ACTIONS gives hint strings for two Android broadcast actions. Equality and hashing use
 * both fields and are null-safe.
 */
package com.dranetec.sdk.models;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HealthData implements EventData {
    /**
     * These two are package-private and are used by OneTimeNotificationsProducer for its pause and
     * resume events.
     */
    static final String TRACKING_PAUSED = "outage.stopped";
    static final String TRACKING_RESUMED = "resumption.started";
    public static final String LOCATION_ENABLED = "location.enabled";
    public static final String LOCATION_DISABLED = "location.disabled";


    public static final String LOCATION_PERMISSION_GRANTED = "location.permission_granted";
    public static final String LOCATION_PERMISSION_DENIED = "location.permission_denied";
    public static final String ACTIVITY_PERMISSION_GRANTED = "activity.permission_granted";
    public static final String ACTIVITY_PERMISSION_DENIED = "activity.permission_denied";

    public static final String BATTERY_LOW = "battery.low";
    public static final String BATTERY_BACK_TO_NORMAL = "battery.back_to_normal";
    public static final String BATTERY_CHARGING = "battery.charging";
    public static final String BATTERY_DISCHARGING = "battery.discharging";

    public static final String OUTAGE_DENIED = "outage.denied";
    public static final String RESUMPTION_GRANTED = "resumption.granted";

    public static final String SOFTWARE_FAILURE = "outage.software";
    public static final String SOFTWARE_RESOLUTION = "resumption.software";

    public static final String STATUS_UPDATE = "status.update";
    /**
     * Takes two arguments for String.format. For example, "gps" and "high" give
     * "sensor.name='gps', sensor.accuracy.high".
     */
    public static final String SENSOR_STATUS_CHANGE_HINT_TEMPLATE = "sensor.name='%s', sensor.accuracy.%s";

    /**
     * The map is public and mutable. A lookup of any action other than the two below returns null.
     */
    public static final Map<String, String> HINT_FOR_ACTIONS = new HashMap<>(4);

    static {
        HINT_FOR_ACTIONS.put(Intent.ACTION_MY_PACKAGE_REPLACED, "application.updated");
        HINT_FOR_ACTIONS.put(Intent.ACTION_LOCALE_CHANGED, "locale.changed");
    }

    public HealthData(String value, String hint) {
        this.value = value;
        this.hint = hint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass, rather than using instanceof, keeps an instance of a subclass from
        // ever equaling a HealthData.
        if (o == null || getClass() != o.getClass()) return false;
        HealthData that = (HealthData) o;
        return Objects.equals(value, that.value) && Objects.equals(hint, that.hint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, hint);
    }

    public final String value;

    public final String hint;

    @Override
    public String toString() {
        return "HealthData{" + "value='" + this.value + '\'' + ", hint='" + this.hint + '\'' + '}';
    }
}
