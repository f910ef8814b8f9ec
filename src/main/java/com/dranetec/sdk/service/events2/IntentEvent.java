/*
 * Bus event carrying a type string together with the Android intent behind it.
 */
package com.dranetec.sdk.service.events2;

import android.content.Intent;

public class IntentEvent extends com.dranetec.sdk.service.messages.ServiceEvent {

    public final Intent intent;

    public IntentEvent(String eventType, Intent intent) {
        super(eventType);
        this.intent = intent;
    }
}
