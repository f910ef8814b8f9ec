/*
 * Unpacks the activity-transition broadcast that ActivityService registers and posts each
 * contained transition event separately on the EventBus as an ActivityTransitionMessage.
 */
package com.dranetec.sdk.service.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.dranetec.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class TransitionBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = TransitionBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose(logTag, "Received activity transition intent");
        // Intents without a transition result, or whose extracted result is null, are dropped
        // after the receipt log line.
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result == null) {
                return;
            }
            // One broadcast can carry several transitions; each is posted in list order, so
            // ActivityService handles them one at a time.
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                Logger.info(logTag, "Processing L0 activity transition event " + event.toString());
                EventBus.getDefault().post(new ActivityTransitionMessage(event));
            }
        }
    }
}
