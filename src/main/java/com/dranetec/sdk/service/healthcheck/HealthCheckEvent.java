/*
 * Base event with a null name. Its protected constructor means only subclasses or classes in this
 * package create it.
 */
package com.dranetec.sdk.service.healthcheck;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class HealthCheckEvent extends ServiceEvent {

    protected HealthCheckEvent() {
        super(null);
    }
}
