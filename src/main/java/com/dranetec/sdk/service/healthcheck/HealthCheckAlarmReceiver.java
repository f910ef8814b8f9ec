/*
 * Runs when the alarm set by HealthCheckScheduler fires and hands control back to the scheduler
 * through the event bus.
 */
package com.dranetec.sdk.service.healthcheck;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a {@link HealthCheckAlarmEvent} for {@link HealthCheckScheduler} when the health check alarm fires.
 */
public class HealthCheckAlarmReceiver extends SdkRestartReceiver {

    private static final String TAG = HealthCheckAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Logger.debug(TAG, "HealthCheck alarm received");
        // Because the event is sticky, a scheduler that registers after the alarm fired still gets
        // it on registration and sets the next alarm.
        EventBus.getDefault().postSticky(new HealthCheckAlarmEvent());
    }
}
