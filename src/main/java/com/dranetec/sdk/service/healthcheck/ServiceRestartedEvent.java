/*
 * Event named SERVICE_RESTARTED carrying a timestamp supplied by the caller; the caller also
 * decides its unit.
 */
package com.dranetec.sdk.service.healthcheck;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class ServiceRestartedEvent extends ServiceEvent {

    public final long timestamp;

    public ServiceRestartedEvent(long timestamp) {
        super("SERVICE_RESTARTED");
        this.timestamp = timestamp;
    }
}
