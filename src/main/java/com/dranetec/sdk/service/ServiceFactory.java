/*
 * Maps the fixed service ids to concrete TrackingService instances that share one context, config,
 * storage and event pipeline. ServiceManager iterates SERVICE_NAMES and calls createService once
 * per id.
 */
package com.dranetec.sdk.service;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.service.activity.ActivityService;
import com.dranetec.sdk.service.events.EventPipeline;
import com.dranetec.sdk.service.health.HealthServiceImpl;
import com.dranetec.sdk.service.location.LocationService;
import com.dranetec.sdk.settings.ServerConfig;

import java.util.Arrays;
import java.util.List;

class ServiceFactory {

    /**
     * Fixed-size list. Each id must match a switch case, or createService returns null for it.
     */
    static final List<String> SERVICE_NAMES = Arrays.asList(
            "HEALTH_SERVICE",
            "ACTIVITY_SERVICE",
            "LOCATION_SERVICE"
    );

    TrackingService createService(String id, Context context, ServerConfig config, SdkStorage sdkStorage,
                           EventPipeline pipeline) {
        // A switch on a null String throws NullPointerException.
        switch (id) {
            case "HEALTH_SERVICE":
                return new HealthServiceImpl(context, config, pipeline, sdkStorage);
            case "LOCATION_SERVICE":
                return new LocationService(context, config, pipeline, sdkStorage);
            case "ACTIVITY_SERVICE":
                return new ActivityService(context, config, pipeline, sdkStorage);
            default:
                return null;
        }
    }
}
