package com.dranetec.sdk.service.messages;

public class ServiceEvent {
    /**
     * An arbitrary string to identify this type of event
     */
    public final String eventType;

    /**
     * @param eventType An arbitrary string that can identify this type of broadcast.
     */
    protected ServiceEvent(String eventType) {
        this.eventType = eventType;
    }
}
