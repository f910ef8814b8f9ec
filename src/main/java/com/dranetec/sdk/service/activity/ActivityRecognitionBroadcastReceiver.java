/*
 * Receives the recognition broadcast that ActivityService requests through its PendingIntent,
 * extracts the ActivityRecognitionResult and republishes it on the default EventBus as an
 * ActivityRecognitionEvent, where subscribers handle it instead of the receiver.
 */
package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.dranetec.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class ActivityRecognitionBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = ActivityRecognitionBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(logTag, "Received recognized activity event");
        // Intents failing hasResult are logged with their data string and dropped; nothing is
        // posted.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Logger.warn(logTag, "Received broadcast without recognized activity. Intent is " + intent.getDataString());
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        Logger.info(logTag, "Received L0 Activity Recognition result " + result.toString());
        // Only a subscriber registered at posting time gets it; ActivityService is registered
        // between its start() and stop().
        EventBus.getDefault().post(new ActivityRecognitionEvent(result));
    }
}
