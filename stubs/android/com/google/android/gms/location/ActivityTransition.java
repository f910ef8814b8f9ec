// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    final int activityType;
    final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public static class Builder {
        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
