/*
 * Wraps one ActivityTransitionEvent for the EventBus so ActivityService.onActivityTransitionResult
 * receives it, tagged "activity".
 */
package com.dranetec.sdk.service.activity;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.dranetec.sdk.service.messages.ServiceEvent;

class ActivityTransitionMessage extends ServiceEvent {
    final ActivityTransitionEvent transitionEvent;

    ActivityTransitionMessage(ActivityTransitionEvent event) {
        super("activity");
        transitionEvent = event;
    }
}
