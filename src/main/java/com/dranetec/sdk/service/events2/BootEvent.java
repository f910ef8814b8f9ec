/*
 * Bus event whose type is a boot or shutdown intent action.
 */
package com.dranetec.sdk.service.events2;

public class BootEvent extends com.dranetec.sdk.service.messages.ServiceEvent {

    public BootEvent(String eventType) {
        super(eventType);
    }
}
