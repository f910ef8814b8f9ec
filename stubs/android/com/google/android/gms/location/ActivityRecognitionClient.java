// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
// Requests and removals succeed at once; results reach the app as broadcasts to its receivers.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {
    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        return new Task<>(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        return new Task<>(null);
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        return new Task<>(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        return new Task<>(null);
    }
}
