/*
 * Bus notification, tagged "EVENTS_AVAILABLE", that EventPipeline posts after writing events.
 */
package com.dranetec.sdk.service.events;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class EventsAvailableEvent extends ServiceEvent {

    EventsAvailableEvent() {
        super("EVENTS_AVAILABLE");
    }
}
