/*
 * Defines the fixed location-request profiles that LocationService switches between, and maps an
 * activity string to one of them. Each profile holds a priority, a minimum displacement in meters,
 * an interval, an update cap and an expiry. A value of -1 means no cap or no expiry.
 * LocationService sets START and CRITICAL itself; fromActivity never returns either.
 */
package com.dranetec.sdk.service.location;

import com.google.android.gms.location.LocationRequest;
import com.dranetec.sdk.logging.Logger;

import java.util.concurrent.TimeUnit;

final class TrackingMode {
    private static final String logTag = "TrackingMode";

    public static final TrackingMode DEFAULT = new TrackingMode();

    /**
     * One high-accuracy fix at zero interval and displacement, with no expiry.
     */
    public static final TrackingMode START = new TrackingMode("START", LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 0, 1, -1);

    /**
     * Up to five fixes at zero interval, expiring after 50,000 ms; LocationService reuses both
     * numbers for batching and its retry delay.
     */
    public static final TrackingMode CRITICAL = new TrackingMode("CRITICAL", LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 0, 5,
            TimeUnit.SECONDS.toMillis(50));

    /**
     * The activity profiles differ only in displacement and interval, e.g. walk uses 10 m and
     * 20,000 ms, so its fastest interval becomes 10,000 ms.
     */
    public static final TrackingMode ACTIVITY_STOP = new TrackingMode("ACTIVITY_STOP", 0, TimeUnit.MINUTES.toMillis(10));

    public static final TrackingMode ACTIVITY_WALK = new TrackingMode("ACTIVITY_WALK", 10, TimeUnit.SECONDS.toMillis(20));

    public static final TrackingMode ACTIVITY_RUN = new TrackingMode("ACTIVITY_RUN", 20, TimeUnit.SECONDS.toMillis(20));

    public static final TrackingMode ACTIVITY_CYCLE = new TrackingMode("ACTIVITY_CYCLE", 20, TimeUnit.SECONDS.toMillis(10));

    public static final TrackingMode ACTIVITY_DRIVE = new TrackingMode("ACTIVITY_DRIVE", 40, TimeUnit.SECONDS.toMillis(10));
    public static TrackingMode fromActivity(String activityType) {
        Logger.debug(logTag, "Applying settings for activity " + activityType);

        // Matching is exact and case-sensitive; any unlisted string gets DEFAULT, high accuracy
        // every 10 minutes with no cap or expiry.
        switch (activityType) {
            case "walk":
                return  ACTIVITY_WALK;

            case "cycle":
                return ACTIVITY_CYCLE;

            case "run":
                return  ACTIVITY_RUN;

            case "drive":
                return  ACTIVITY_DRIVE;

            case "stop":
                return ACTIVITY_STOP;

            default:
                Logger.warn(logTag, "Cannot adjust value for activity type " + activityType);
                // This will reset back to the original intervals
                return DEFAULT;
        }

    }

    public final String name;
    public final int priority;
    public final int smallestDisplacement;
    public final long expirationMillis;
    public final long intervalMillis;
    public final int maxUpdates;

    public TrackingMode() {
        this("DEFAULT", LocationRequest.PRIORITY_HIGH_ACCURACY, 0, TimeUnit.MINUTES.toMillis(10), -1, -1);
    }

    private TrackingMode(String name, int smallestDisplacement, long intervalMillis) {
        this(name, LocationRequest.PRIORITY_HIGH_ACCURACY, smallestDisplacement, intervalMillis, -1, -1);
    }

    private TrackingMode(String name, int priority, int smallestDisplacement, long intervalMillis, int maxUpdates,
                         long expirationMillis) {
        this.name = name;
        this.priority = priority;
        this.smallestDisplacement = smallestDisplacement;
        this.intervalMillis = intervalMillis;
        this.maxUpdates = maxUpdates;
        this.expirationMillis = expirationMillis;
    }

}
