/*
 * Receives battery broadcasts and keeps only actions that are keys of BatteryEvent.healthHints. It
 * posts each kept action as a non-sticky BatteryEvent on the default EventBus.
 */
package com.dranetec.sdk.service.health.receivers;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.events2.BatteryEvent;

import org.greenrobot.eventbus.EventBus;

public class BatteryEventReceiver extends SdkRestartReceiver {

    private static final String TAG = BatteryEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug(TAG, "Received battery state broadcast " + intent.getAction());
        // The superclass handling runs before the action filter, so it also happens for actions
        // that are ignored.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Only actions found among the healthHints keys get through. Any other action returns
        // after a debug log.
        if (!BatteryEvent.healthHints.keySet().contains(action)) {
            Logger.debug(TAG, "Ignoring action " + action);
            return;
        }
        Logger.info(TAG, "Received L0 Battery event : " + action);
        BatteryEvent event = new BatteryEvent(action);
        // This is a plain post, so only subscribers registered at this moment see it. Nothing is
        // kept for subscribers that register later.
        EventBus.getDefault().post(event);
    }
}
