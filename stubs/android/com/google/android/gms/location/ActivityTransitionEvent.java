// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {
    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent [" + activityType + ", " + transitionType + ", " + elapsedRealTimeNanos + "]";
    }
}
