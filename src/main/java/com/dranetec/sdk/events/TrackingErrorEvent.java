/*
 * Wraps an ErrorDetails value in a ServiceEvent named "TrackingErrorEvent", keeping it in the
 * public error field.
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.service.messages.ServiceEvent;

public class TrackingErrorEvent extends ServiceEvent {
    public final ErrorDetails error;

    public TrackingErrorEvent(ErrorDetails errorDetails) {
        super("TrackingErrorEvent");
        this.error = errorDetails;
    }
}
