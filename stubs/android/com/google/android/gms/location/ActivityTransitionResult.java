// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
// The result travels in the broadcast intent as an extra named after this class.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public class ActivityTransitionResult implements Serializable {
    private final List<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = transitionEvents;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(ActivityTransitionResult.class.getName());
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(ActivityTransitionResult.class.getName()) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }
}
