/*
 * Holds one detected movement activity, as one of the WALK, RUN, DRIVE, CYCLE or STOP strings,
 * together with its StepsData, as the payload of an Event.
 */
package com.dranetec.sdk.models;

import java.util.Objects;

public class ActivityData implements EventData {

    public final static String WALK = "walk";
    public final static String RUN = "run";
    public final static String DRIVE = "drive";
    public final static String CYCLE = "cycle";
    public final static String STOP = "stop";

    public final String value;

    public final StepsData pedometer;

    public ActivityData(String value, StepsData pedometer) {
        this.value = value;
        this.pedometer = pedometer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityData that = (ActivityData) o;

        // Only value decides equality, so two activities of the same kind with different pedometer
        // data are equal, and hashCode matches this.
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
