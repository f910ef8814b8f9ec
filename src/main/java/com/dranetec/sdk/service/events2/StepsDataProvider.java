/*
 * Listens to the hardware step counter and reports the steps taken since a baseline. The
 * constructor registers the listener only when both the sensor manager and a step-counter sensor
 * exist. onSensorChanged keeps the latest cumulative count and its timestamp. getStepsData returns
 * the difference from the baseline along with an age, and resetBaseline moves the baseline to the
 * latest count so the next report starts from zero. unregister stops the sensor updates.
 */
package com.dranetec.sdk.service.events2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.StepsData;

public class StepsDataProvider implements SensorEventListener {

    private final SensorManager sensorManager;

    private Sensor stepSensor;
    private int stepCount;
    private long stepsRecordedAt;
    private int baselineSteps;

    public StepsDataProvider(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger.warn("StepsDataProvider", "Can't obtain sensor manager service");
            return;
        }

        // Without a step counter, stepSensor stays null and every getStepsData call returns null.
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        if (stepSensor == null) {
            // Sensor is unavailable, return null in getStepsData
            return;
        }

        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregister() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            if (event.values == null) {
                Logger.warn("StepsDataProvider", "event without values received");
                return;
            }
            // Step counter readings are cumulative floats; rounding turns the first value into the
            // total count.
            stepCount = Math.round(event.values[0]);
            stepsRecordedAt = event.timestamp;
            // The first nonzero reading becomes the baseline, so the first report counts only the
            // steps after it.
            if (baselineSteps == 0) {
                baselineSteps = stepCount;
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public StepsData getStepsData(long eventRecordedAt) {
        if (stepSensor == null) {
            return null;
        }
        // An unchanged count returns null rather than a zero increment.
        if (stepCount == baselineSteps) {
            Logger.debug("StepsDataProvider", "Steps data haven't changed");
            return null;
        }
        Logger.debug("StepsDataProvider", "Returning pedometer increment " + (stepCount - baselineSteps) + " for eventRecordedAt: " + eventRecordedAt + " for mStepsRecordedAt " + stepsRecordedAt);
        // Example: a count of 1250 over a baseline of 1200 reports 50. SensorEvent timestamps are
        // in nanoseconds, and dividing the difference by 1,000,000 gives milliseconds.
        long age = (eventRecordedAt - stepsRecordedAt) / 1000000L;
        return new StepsData((stepCount - baselineSteps), age);
    }

    public void resetBaseline() {
        baselineSteps = stepCount;
    }
}
