/*
 * Step count and its time delta, attached to activity events and serialized as number_of_steps and
 * time_delta.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

public class StepsData {
    @SerializedName("number_of_steps")
    public final int numberOfSteps;

    public StepsData(int steps, long timeDelta) {
        this.numberOfSteps = steps;
        this.timeDelta = timeDelta;
    }

    @SerializedName("time_delta")
    public final long timeDelta;

}
