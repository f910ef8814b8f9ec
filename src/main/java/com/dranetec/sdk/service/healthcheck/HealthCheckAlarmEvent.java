/*
 * Marker event named HEALTHCHECK_ON_ALARM that carries no data of its own.
 */
package com.dranetec.sdk.service.healthcheck;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class HealthCheckAlarmEvent extends ServiceEvent {

    public HealthCheckAlarmEvent() {
        super("HEALTHCHECK_ON_ALARM");
    }
}
