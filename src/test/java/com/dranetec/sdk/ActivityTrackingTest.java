package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver;
import com.dranetec.sdk.service.activity.TransitionBroadcastReceiver;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity results, as Play services broadcasts them to the SDK's receivers.
 */
public class ActivityTrackingTest extends HostTestBase {

    @Test
    public void aTransitionBecomesAnActivityEventWithStepsAndMovesLocationToItsMode() {
        // The step counter is registered with the sensor manager before the service starts, and
        // the readings below are sent to its listeners.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(stepCounter);
        startTrackingService();
        simulate(fix(51.5, -0.12, 0));
        // The two readings are cumulative totals, so the walk event below is expected to report
        // their difference: 1012 - 1000 = 12 steps.
        countSteps(stepCounter, 1000);
        countSteps(stepCounter, 1012);

        broadcastTransition(DetectedActivity.WALKING);
        await("the activity event", () -> eventData("activity").size() == 1);
        JsonObject walk = eventData("activity").get(0);
        assertEquals("walk", walk.get("value").getAsString());
        assertEquals(12, walk.getAsJsonObject("pedometer").get("number_of_steps").getAsInt());
        assertEquals("walk", storage().getLastActivity());
        // Moving the clock on 50 seconds gives the location service time to renew its GPS request.
        // The walk mode is expected to request a 20,000 ms interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(20_000, requestedIntervalMillis());

        // A second WALKING transition follows the first one. Only one more event, the drive, is
        // expected, so a repeated activity adds nothing.
        broadcastTransition(DetectedActivity.WALKING);
        broadcastTransition(DetectedActivity.IN_VEHICLE);
        await("the drive event", () -> eventData("activity").size() == 2);
        assertEquals("drive", eventData("activity").get(1).get("value").getAsString());
        // Only the walk event carries a pedometer block. The drive event has none.
        assertTrue(eventData("activity").get(1).get("pedometer") == null);
    }

    @Test
    public void aRecognitionBelowConfidence70IsIgnoredAndOneAboveIsTimedWhenRecognized() throws Exception {
        startTrackingService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // Confidence 69 gives no event and 70 gives exactly one, so the threshold includes 70.
        broadcastRecognition(DetectedActivity.RUNNING, 69);
        broadcastRecognition(DetectedActivity.RUNNING, 70);
        await("the run event", () -> eventData("activity").size() == 1);
        // eventData returns only each event's data, so the raw events are scanned here, keeping
        // the last activity event, to reach its top-level recorded_at.
        JsonObject run = null;
        for (JsonElement event : events()) {
            if (event.getAsJsonObject().get("type").getAsString().equals("activity")) {
                run = event.getAsJsonObject();
            }
        }
        assertEquals("run", run.getAsJsonObject("data").get("value").getAsString());
        // recorded_at is an ISO-8601 UTC time with milliseconds. It must be within a minute of the
        // wall clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long recordedAt = format.parse(run.get("recorded_at").getAsString()).getTime();
        assertEquals(System.currentTimeMillis(), recordedAt, 60_000);
    }

    private void countSteps(Sensor stepCounter, float steps) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{steps}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Wraps a single ENTER transition in an ActivityTransitionResult under the extra key that Play
     * services uses, its class name. Idling afterwards lets the receiver run on the main looper
     * before the caller checks anything.
     */
    private void broadcastTransition(int activityType) {
        ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(
                activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())));
        app.sendBroadcast(new Intent(app, TransitionBroadcastReceiver.class).putExtra(ActivityTransitionResult.class.getName(), result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The recognition carries the wall-clock time and the elapsed time of now. Idling afterwards
     * runs the receiver.
     */
    private void broadcastRecognition(int activityType, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(activityType, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        app.sendBroadcast(new Intent(app, ActivityRecognitionBroadcastReceiver.class).putExtra(ActivityRecognitionResult.class.getName(), result));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
