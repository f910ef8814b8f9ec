package com.dranetec.sdk.models;

import com.dranetec.sdk.service.messages.ServiceEvent;

/**
 * Event to initiate forceful location update attempt
 */
public class ForceLocationUpdateEvent extends ServiceEvent {
    /**
     * The name passed to ServiceEvent matches this class name.
     */
    public ForceLocationUpdateEvent() {
        super("ForceLocationUpdateEvent");
    }
}
