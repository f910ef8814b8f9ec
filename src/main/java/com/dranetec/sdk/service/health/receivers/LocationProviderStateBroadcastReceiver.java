/*
 * On a location provider change, checks whether location is enabled and posts a non-sticky
 * LocationProviderEvent naming the new state. When location is off while tracking is on and the
 * SDK is initialized, it also posts a sticky TrackingErrorEvent. Being sticky, that error still
 * reaches subscribers that register later.
 */
package com.dranetec.sdk.service.health.receivers;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.health.LocationProviderEvent;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

public class LocationProviderStateBroadcastReceiver extends SdkRestartReceiver {

    private static final String TAG = "LocationProviderStateBR";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions are dropped, but only after the superclass handling has already run.
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }

        // Storage is only read below, for the tracking and initialization flags.
        SdkStorage sdkStorage = SdkStorage.getInstance(new SdkPreferences(context.getApplicationContext()));

        // Post L1 event after on location provider state change
        boolean locationProviderEnabled = StaticUtilsAdapter.instance.isLocationProviderEnabled(context);
        LocationProviderEvent l1Event;
        if (locationProviderEnabled) {
            Logger.debug(TAG, "Generating location_provider.granted event");
            l1Event = new LocationProviderEvent("LOCATION_PRODIVER_ENABLED");
        } else {
            Logger.debug(TAG, "Generating location_provider.denied event");
            l1Event = new LocationProviderEvent("LOCATION_PROVIDER_DISABLED");
        }
        EventBus.getDefault().post(l1Event);
        // All three conditions must hold. For example, location off, tracking on and the SDK
        // initialized posts the error. With tracking off, only the provider event goes out.
        if (!locationProviderEnabled && sdkStorage.isTrackingOn() && sdkStorage.isSdkInitialized()) {
            EventBus.getDefault().postSticky(new TrackingErrorEvent(new ErrorDetails(4)));
        }
    }
}
