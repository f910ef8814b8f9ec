/*
 * Defines the ServiceEvent named "ACCESS_DENIED", constructible only inside this package.
 */
package com.dranetec.sdk.network;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class AccessDeniedEvent extends ServiceEvent {

    AccessDeniedEvent() {
        super("ACCESS_DENIED");
    }
}
