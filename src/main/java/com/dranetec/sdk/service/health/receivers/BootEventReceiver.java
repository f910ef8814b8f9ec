/*
 * Turns every broadcast it receives into a BootEvent that carries the intent action. After the
 * superclass handling, it posts that event as sticky on the default EventBus.
 */
package com.dranetec.sdk.service.health.receivers;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.events2.BootEvent;

import org.greenrobot.eventbus.EventBus;

public class BootEventReceiver extends SdkRestartReceiver {

    private static final String TAG = BootEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        Logger.info(TAG, "Received L0 Boot event : " + action);
        BootEvent event = new BootEvent(action);
        // Because the event is sticky, a subscriber that registers later still receives the most
        // recent BootEvent.
        EventBus.getDefault().postSticky(event);
    }
}
