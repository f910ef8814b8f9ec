/*
 * Registers four receivers at runtime on one Context, each with its own IntentFilter. They cover
 * shutdown, power and battery-level changes, replacement of this app's package, and location
 * provider changes. The fields hold the exact instances between the two calls, so
 * unregisterReceivers can hand the same objects back to the Context. registerReceivers has to run
 * first for unregistering to remove anything.
 */
package com.dranetec.sdk.service.health.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.dranetec.sdk.SdkRestartReceiver;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.Arrays;
import java.util.List;

public class HealthReceiverRegistrar {

    private static final String TAG = "HealthReceiverRegistrar";

    /**
     * Receivers must be unregistered on the same Context they were registered on, so this one
     * field serves both methods.
     */
    private final Context context;

    /**
     * This field and the three below stay null until registerReceivers runs.
     */
    private BootEventReceiver bootReceiver;

    private BatteryEventReceiver batteryReceiver;

    private HTOtherHealthEventsReceiver otherHealthReceiver;

    private LocationProviderStateBroadcastReceiver locationReceiver;

    public HealthReceiverRegistrar(Context context) {
        this.context = context;
    }

    public void registerReceivers() {
        Logger.info(TAG, "Registering dynamic receivers");

        StaticUtilsAdapter utils = StaticUtilsAdapter.instance;

        // BOOT_EVENT_RECEIVER
        bootReceiver = new BootEventReceiver();
        // BootEventReceiver listens only for ACTION_SHUTDOWN here, so the BootEvent it posts
        // carries the shutdown action.
        IntentFilter bootEventFilter = utils.createIntentFilter(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(bootReceiver, bootEventFilter);

        // BATTERY_EVENT_RECEIVER
        batteryReceiver = new BatteryEventReceiver();
        // One receiver covers four actions. BatteryEventReceiver still checks each action again
        // against healthHints before posting.
        IntentFilter batteryEventFilter = utils.createIntentFilter(Intent.ACTION_POWER_CONNECTED);
        batteryEventFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryEventFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryEventFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(batteryReceiver, batteryEventFilter);

        // BROADCAST_OTHER_RECEIVER
        otherHealthReceiver = new HTOtherHealthEventsReceiver();
        // This action fires when an update of this app's own package has been installed.
        IntentFilter otherHealthFilter = utils.createIntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED);
        context.registerReceiver(otherHealthReceiver, otherHealthFilter);

        // LOCATION_PROVIDER_STATE_CHANGE_RECEIVER
        locationReceiver = new LocationProviderStateBroadcastReceiver();
        // LocationProviderStateBroadcastReceiver ignores any action other than this one.
        IntentFilter locationProviderFilter = utils.createIntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(locationReceiver, locationProviderFilter);
    }

    public void unregisterReceivers() {
        Logger.info(TAG, "Unregistering dynamic receivers");
        // The fields are read as they are at call time, so before registerReceivers every entry
        // here is null.
        List<SdkRestartReceiver> receivers = Arrays.asList(bootReceiver, batteryReceiver, otherHealthReceiver, locationReceiver);
        for (BroadcastReceiver receiver : receivers) {
            try {
                // Android throws IllegalArgumentException for a receiver it does not hold, such as
                // one already unregistered. The exception is caught per receiver, so the rest of
                // the list is still tried.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                //Not registered
                Logger.warn(TAG, "Cannot unregister receiver " + (receiver != null ? receiver.getClass().getSimpleName() : "null"));
            }
        }
    }
}
