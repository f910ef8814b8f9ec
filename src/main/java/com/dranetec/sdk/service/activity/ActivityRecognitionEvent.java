/*
 * Carries one ActivityRecognitionResult over the EventBus to ActivityService, tagged with the
 * event type "activity".
 */
package com.dranetec.sdk.service.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.dranetec.sdk.service.messages.ServiceEvent;

class ActivityRecognitionEvent extends ServiceEvent {
    final ActivityRecognitionResult result;
    ActivityRecognitionEvent(ActivityRecognitionResult result) {
        super("activity");
        this.result = result;
    }
}
