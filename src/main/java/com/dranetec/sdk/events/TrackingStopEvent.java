/*
 * Defines a payload-free ServiceEvent whose only content is the name "TrackingStopEvent".
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class TrackingStopEvent extends ServiceEvent {
    public TrackingStopEvent() {
        super("TrackingStopEvent");
    }
}
