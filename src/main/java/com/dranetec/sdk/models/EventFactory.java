/*
 * Builds Event objects from Android location fixes, activity-transition events,
 * activity-recognition results and health values. Each event gets a random UUID and a formatted
 * recordedAt string, both from StaticUtilsAdapter.instance. Location and activity events carry
 * elapsed-realtime timestamps, which getEventWithData turns into wall-clock times. Health events
 * use either the current time or a given epoch time. The confidence threshold, set through a
 * chainable setter, filters only the recognition-result path.
 */
package com.dranetec.sdk.models;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventFactory {

    /**
     * The same factor divides nanoseconds into milliseconds in getEventWithData and multiplies
     * milliseconds into nanoseconds for recognition results.
     */
    private final static int NANOS_TO_MILLIS = 1000000;
    private final static int TRACKED_ACTIVITIES_NUMBER = 7;
    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, String> ACTIVITY_MAPPING = new HashMap<>(TRACKED_ACTIVITIES_NUMBER);

    static {
        ACTIVITY_MAPPING.put(DetectedActivity.WALKING, "walk");
        ACTIVITY_MAPPING.put(DetectedActivity.STILL, "stop");
        ACTIVITY_MAPPING.put(DetectedActivity.RUNNING, "run");
        ACTIVITY_MAPPING.put(DetectedActivity.ON_FOOT, "walk");
        ACTIVITY_MAPPING.put(DetectedActivity.ON_BICYCLE, "cycle");
        ACTIVITY_MAPPING.put(DetectedActivity.IN_VEHICLE, "drive");
    }

    /**
     * At the default of 0, no result with a non-negative confidence is dropped.
     */
    private int mConfidenceThreshold = 0;

    public EventFactory setConfidenceThreshold(int confidenceThreshold) {
        mConfidenceThreshold = confidenceThreshold;
        return this;
    }

    /**
     * Zero speed or bearing becomes null inside LocationData, and zero altitude leaves only two
     * coordinates in GeoJSONLocation.
     */
    public Event getLocationEventFromLocation(Location location, Boolean isFromMockProvider) {
        return getEventWithData(new LocationData(location.getSpeed(), location.getBearing(),
                        location.getAccuracy(), isFromMockProvider,
                        new GeoJSONLocation(location.getLongitude(),
                                location.getLatitude(), location.getAltitude())),
                location.getElapsedRealtimeNanos(), "location");
    }

    /**
     * Transition events are not checked against the confidence threshold. Callers must handle a
     * null return for unmapped activity types.
     */
    public Event getActivityEvent(ActivityTransitionEvent activity, StepsData stepsData) {
        String eventActivity = ACTIVITY_MAPPING.get(activity.getActivityType());
        if (eventActivity == null) {
            return null;
        }

        return getEventWithData(new ActivityData(eventActivity, stepsData),
                activity.getElapsedRealTimeNanos(), "activity"
        );
    }

    /**
     * Only the most probable activity is used. With a threshold of 70, a confidence of 65 returns
     * null even when the type is mapped.
     */
    public Event getActivityEvent(ActivityRecognitionResult activity, StepsData stepsData) {
        DetectedActivity mostProbableActivity = activity.getMostProbableActivity();
        if (ACTIVITY_MAPPING.get(mostProbableActivity.getType()) == null || mostProbableActivity.getConfidence() < mConfidenceThreshold) {
            return null;
        }
        String eventActivity = ACTIVITY_MAPPING.get(mostProbableActivity.getType());
        if (eventActivity == null) {
            return null;
        }

        // Milliseconds times 1,000,000 gives nanoseconds, which is the unit getEventWithData
        // expects.
        return getEventWithData(new ActivityData(eventActivity, stepsData),
                activity.getElapsedRealtimeMillis() * NANOS_TO_MILLIS, "activity"
        );
    }

    public Event getHealthEvent(String value, String hint) {
        return getHealthEventForTime(value, hint, StaticUtilsAdapter.instance.getCurrentTimestamp());
    }

    private Event getHealthEventForTime(String value, String hint, String timeInFormat) {
        String id = StaticUtilsAdapter.instance.randomUuid().toString();
        return new Event(id, timeInFormat, "health", new HealthData(value, hint));
    }

    /**
     * The time is epoch milliseconds, as taken by the Date constructor.
     */
    public Event getHealthEventForTime(String value, String hint, long time) {
        Date parsedTime = new Date(time);
        String formattedTime = StaticUtilsAdapter.instance.formatDate(parsedTime);
        return this.getHealthEventForTime(value, hint, formattedTime);
    }

    private Event getEventWithData(EventData data, long nanoTime, String type) {
        String eventId = StaticUtilsAdapter.instance.randomUuid().toString();

        // diff is the event's age in milliseconds on the elapsed-realtime clock, and subtracting
        // it from the wall clock back-dates the event. For example, now 10,000,000,000 ns and
        // event 7,000,000,000 ns give diff 3000, so recordedAt is three seconds before
        // currentTimeMillis.
        long diff = (SystemClock.elapsedRealtimeNanos() - nanoTime) / NANOS_TO_MILLIS;
        Date utcDate = new Date(System.currentTimeMillis() - diff);
        String recordedAt = StaticUtilsAdapter.instance.formatDate(utcDate);

        return new Event(eventId, recordedAt, type, data);
    }
}
