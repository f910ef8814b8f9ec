/*
 * Carries a battery-related bus event whose type is an Android intent action. Its static table
 * maps the four power and battery-level actions to health hint strings.
 */
package com.dranetec.sdk.service.events2;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BatteryEvent extends com.dranetec.sdk.service.messages.ServiceEvent {

    /**
     * HealthServiceImpl picks hints from this table; an action without an entry gives null.
     */
    public static final Map<String, String> healthHints = new HashMap<>();
    static {
        healthHints.put(Intent.ACTION_POWER_CONNECTED, "battery.charging");
        healthHints.put(Intent.ACTION_POWER_DISCONNECTED, "battery.discharging");
        healthHints.put(Intent.ACTION_BATTERY_LOW, "battery.low");
        healthHints.put(Intent.ACTION_BATTERY_OKAY, "battery.back_to_normal");
    }

    public BatteryEvent(String eventType) {
        super(eventType);
    }
}
