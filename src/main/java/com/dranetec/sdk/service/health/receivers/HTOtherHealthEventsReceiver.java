/*
 * Forwards every received broadcast, with no action filter, as a sticky IntentEvent. The event
 * holds both the action and the whole Intent, so subscribers get more than the action string.
 */
package com.dranetec.sdk.service.health.receivers;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.events2.IntentEvent;

import org.greenrobot.eventbus.EventBus;

public class HTOtherHealthEventsReceiver extends SdkRestartReceiver {

    private static final String TAG = HTOtherHealthEventsReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        Logger.info(TAG, "Received other L0 health  event : " + action);
        IntentEvent event = new IntentEvent(action, intent);
        // EventBus keeps only the latest sticky event of each class. An earlier IntentEvent is
        // replaced if another broadcast arrives before anyone reads it.
        EventBus.getDefault().postSticky(event);

    }
}
