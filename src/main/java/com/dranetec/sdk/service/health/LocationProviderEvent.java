package com.dranetec.sdk.service.health;

import com.dranetec.sdk.service.messages.ServiceEvent;

/**
 * Bus event that prompts a recheck of the location provider state; its handler ignores the type.
 */
public class LocationProviderEvent extends ServiceEvent {
    public LocationProviderEvent(String eventType) {
        super(eventType);
    }
}
