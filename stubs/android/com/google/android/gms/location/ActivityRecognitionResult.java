// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
// The result travels in the broadcast intent as an extra named after this class.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
    private final DetectedActivity mostProbableActivity;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(ActivityRecognitionResult.class.getName());
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(ActivityRecognitionResult.class.getName()) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [" + mostProbableActivity + ", " + time + ", " + elapsedRealtimeMillis + "]";
    }
}
