// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {
    final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }
}
