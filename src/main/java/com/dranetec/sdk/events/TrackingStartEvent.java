/*
 * Defines a payload-free ServiceEvent whose only content is the name "TrackingStartEvent".
 */
package com.dranetec.sdk.events;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class TrackingStartEvent extends ServiceEvent {
    public TrackingStartEvent() {
        super("TrackingStartEvent");
    }
}
