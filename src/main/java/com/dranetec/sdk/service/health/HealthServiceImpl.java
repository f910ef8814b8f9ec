/*
 * Turns bus events about boot, battery, location provider, permissions, intents, health-check
 * alarms and service restarts into health events, and enqueues them on the event pipeline. start
 * creates the event factory, subscribes to the default EventBus, registers the broadcast receivers
 * and reports the current location and battery state; stop undoes the subscription and the
 * receivers. Last known charging, low-battery and location-provider states live in SdkStorage. The
 * location and startup battery reports compare against them and are sent only on change. Handlers
 * need start to have run first, because eventFactory is created there.
 */
package com.dranetec.sdk.service.health;

import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.models.ForceLocationUpdateEvent;
import com.dranetec.sdk.models.HealthData;
import com.dranetec.sdk.permissions.PermissionState;
import com.dranetec.sdk.service.TrackingService;
import com.dranetec.sdk.service.events.EventPipeline;
import com.dranetec.sdk.service.events2.BatteryEvent;
import com.dranetec.sdk.service.events2.BootEvent;
import com.dranetec.sdk.service.events2.IntentEvent;
import com.dranetec.sdk.service.health.receivers.HealthReceiverRegistrar;
import com.dranetec.sdk.service.healthcheck.HealthCheckAlarmEvent;
import com.dranetec.sdk.service.healthcheck.ServiceRestartedEvent;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HealthServiceImpl implements TrackingService {

    private final Context context;
    private final SdkStorage sdkStorage;
    private EventFactory eventFactory;
    private final EventPipeline eventQueue;
    /**
     * Guards start against a second run; stop clears it.
     */
    private boolean started;
    private final HealthReceiverRegistrar receiverRegistrar;
    /**
     * The minimum gap since the last sent event before a health check forces a location update.
     */
    private final long healthCheckIntervalMs;

    public HealthServiceImpl(Context appContext, ServerConfig serverConfig,
                             EventPipeline eventQueue, SdkStorage sdkStorage) {
        this.context = appContext;
        this.sdkStorage = sdkStorage;
        this.eventQueue = eventQueue;
        this.started = false;
        this.receiverRegistrar = new HealthReceiverRegistrar(context);
        this.healthCheckIntervalMs = serverConfig.getRefreshIntervalMillis();
    }

    @Override
    public void start() {
        // A repeated start returns here, so the receivers and the bus subscription are not
        // registered twice.
        if(started) {
            return;
        }

        Logger.info("HealthServiceImpl", "started health service");

        eventFactory = new EventFactory();

        EventBus.getDefault().register(this);
        receiverRegistrar.registerReceivers();
        started = true;

        sdkStorage.setLastCheckedTime(StaticUtilsAdapter.instance.currentTimeMillis());

        // Report the current location provider state
        onLocationSettingsChangedEvent(null);

        // The startup battery report compares against the stored state, so only changed values are
        // sent.
        reportBatteryStatus();
    }

    @Override
    public void stop() {
        Logger.info("HealthServiceImpl", "stopping health service");

        started = false;
        EventBus.getDefault().unregister(this);
        receiverRegistrar.unregisterReceivers();
    }

    /**
     * Sticky, so a boot event posted before registration is still delivered once start subscribes.
     */
    @Subscribe(sticky = true)
    public void onBootEvent(BootEvent event) {
        Logger.debug("HealthServiceImpl", "Received bootEvent event in health service : " + event.eventType);

        // With tracking off, this returns before the sticky event is removed, so the event stays
        // stored.
        if(!sdkStorage.isTrackingOn()) {
            return;
        }

        Event ev = null;
        // Any other type leaves ev null, and nothing is enqueued.
        switch (event.eventType) {
            case Intent.ACTION_BOOT_COMPLETED:
                ev = eventFactory.getHealthEvent("resumption.software",
                        "os.booted");
                break;
            case Intent.ACTION_SHUTDOWN:
                ev = eventFactory.getHealthEvent("outage.software",
                        "os.shutdown");
                break;
        }

        if (ev != null) {
            eventQueue.enqueue(Collections.singletonList(ev));
        }

        // Removing the sticky event stops it from being delivered again on a later registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void onBatteryEvent(BatteryEvent event) {
        String msg = event.eventType;

        Logger.debug("HealthServiceImpl", "Received battery event in health service : " + msg);

        if(!sdkStorage.isTrackingOn()) {
            return;
        }

        // The default hint for the action; the power-disconnected case below may replace it.
        String health = BatteryEvent.healthHints.get(event.eventType);

        // Plug changes also refresh the low-battery flag from the current level state, where 1
        // means low.
        if (msg.equals(Intent.ACTION_POWER_CONNECTED) || msg.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            sdkStorage
                    .setBatteryCharging(msg.equals(Intent.ACTION_POWER_CONNECTED));
            boolean lowBattery = 1 == StaticUtilsAdapter.instance
                    .getBatteryLevelState(context);
            sdkStorage.setLowBattery(lowBattery);
            // Example: unplugging while the level state is 1 stores low battery as true, so the
            // hint becomes battery.low rather than battery.discharging.
            if (msg.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                health = BatteryEvent.healthHints.get(sdkStorage.isLowBattery() ?
                        Intent.ACTION_BATTERY_LOW : Intent.ACTION_BATTERY_OKAY);
            }
        } else if (msg.equals(Intent.ACTION_BATTERY_LOW)
                || msg.equals(Intent.ACTION_BATTERY_OKAY)) {
            // The low and okay actions only update the low-battery flag; their hint comes straight
            // from the table.
            sdkStorage
                    .setLowBattery(msg.equals(Intent.ACTION_BATTERY_LOW));
        }

        // A status update is enqueued for every battery event received while tracking is on.
        Event ev = eventFactory.getHealthEvent("status.update", health);
        eventQueue.enqueue(Collections.singletonList(ev));
    }

    @Subscribe(sticky = true)
    public void onHealthCheckEvent(HealthCheckAlarmEvent event) {
        Logger.debug("HealthServiceImpl", "Received health check event in health service");

        if(!sdkStorage.isTrackingOn()) {
            return;
        }

        // Permissions are checked before the sticky alarm is removed and before the gap check.
        checkPermissions();

        // Updates last checked timestamp to current time
        sdkStorage.setLastCheckedTime(StaticUtilsAdapter.instance.currentTimeMillis());
        EventBus.getDefault().removeStickyEvent(event);

        long lastEventTimestamp = sdkStorage.getLastEventSentAt();
        Logger.debug("HealthServiceImpl", "Got lastEventTimestamp as " + lastEventTimestamp + ", and current is " + StaticUtilsAdapter.instance.currentTimeMillis());
        // A stored value of -1 skips the forced-update check entirely.
        if(lastEventTimestamp!= -1) {
            // Example: with a 60000 ms interval, a last send at 1000 and now at 70000, the gap of
            // 69000 exceeds the interval, so a ForceLocationUpdateEvent is posted unless storage
            // reports offline.
            if ((StaticUtilsAdapter.instance.currentTimeMillis() - lastEventTimestamp) > healthCheckIntervalMs && !sdkStorage.isOffline()) {
                Logger.debug("HealthServiceImpl", "Repeating last location update");
                EventBus.getDefault().post(new ForceLocationUpdateEvent());
            }
        }
    }

    /**
     * Check permissions after health check to catch changes in permissions
     * and report them
     */
    private void checkPermissions() {
        PermissionState permissionState = new PermissionState(sdkStorage, context);

        // A reported change becomes one health event built from the state's change reason and
        // event name.
        if(permissionState.hasChanged()) {
            Logger.debug("HealthServiceImpl", "Recognized L0 permission change event");
            eventQueue.enqueue(Collections.singletonList(
                    eventFactory.getHealthEvent(permissionState.getChangeReason(), permissionState.getEventName())));
        }
        // After syncing, hasChanged is read again, and a provider event is posted only if it still
        // reports a change.
        permissionState.syncPermissions();
        if (permissionState.hasChanged()) {
            // This class subscribes to this event, so posting it runs
            // onLocationSettingsChangedEvent, which compares the live provider state with the
            // stored one.
            EventBus.getDefault().post(
                    new LocationProviderEvent(permissionState.locationGranted ? "LOCATION_PRODIVER_ENABLED" : "LOCATION_PROVIDER_DISABLED"));
        }
    }

    @Subscribe(sticky = true)
    public void onOtherHealthChangeEvent(IntentEvent event) {
        Logger.debug("HealthServiceImpl", "Received other health change event in health service :" +
                event.eventType);

        if(!sdkStorage.isTrackingOn()) {
            return;
        }

        // Only actions with an entry in HealthData.HINT_FOR_ACTIONS produce an event; others are
        // dropped but still removed as sticky.
        String healthHint = HealthData.HINT_FOR_ACTIONS.get(event.eventType);

        if (healthHint != null) {
            final Event healthEvent = eventFactory.getHealthEvent("status.update", healthHint);
            eventQueue.enqueue(Collections.singletonList(healthEvent));
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Not sticky, and start calls it directly with null; the event argument is never read.
     */
    @Subscribe
    public void onLocationSettingsChangedEvent(LocationProviderEvent event) {

        Logger.debug("HealthServiceImpl", "Received Location settings change event in health service");

        // Only a mismatch between the live and stored provider state produces an event; equal
        // states enqueue nothing.
        boolean currentProviderState = StaticUtilsAdapter.instance.isLocationProviderEnabled(context);
        boolean stickyLocationProviderState = sdkStorage.isLocationProviderEnabled();
        Event ev = null;
        // Example: stored true and live false gives an outage.denied event and stores false.
        if (!currentProviderState && stickyLocationProviderState) {
            Logger.debug("HealthServiceImpl", "Received L0 location provider disabled event");
            ev = eventFactory.getHealthEvent("outage.denied", "location.disabled");
            sdkStorage.setLocationProviderEnabled(false);
        } else if (currentProviderState && !stickyLocationProviderState) {
            Logger.debug("HealthServiceImpl", "Received L0 location provider enabled event");
            ev = eventFactory.getHealthEvent("resumption.granted", "location.enabled");
            sdkStorage.setLocationProviderEnabled(true);
        }

        if (ev != null) {
            eventQueue.enqueue(Collections.singletonList(ev));
        }
    }

    /**
     * Reports a software resumption now and a software outage
     * at the last alive timestamp of the restarted service.
     *
     * @param event: ServiceRestartedEvent
     */
    @Subscribe
    public void onServiceRestarted(ServiceRestartedEvent event) {
        Logger.debug("HealthServiceImpl", "received L0 service restarted event for last alive " + event.timestamp);

        // This handler does no tracking check, and both events go to the queue together in one
        // list.
        Event serviceStarted = eventFactory.getHealthEvent("resumption.software", null);
        Event serviceStopped = eventFactory.getHealthEventForTime("outage.software", null, event.timestamp);
        eventQueue.enqueue(Arrays.asList(serviceStarted, serviceStopped));
    }

    private void reportBatteryStatus() {
        // Holds at most the charging event and the level event.
        List<Event> events = new ArrayList<>(3);

        final int batteryPlugState = StaticUtilsAdapter.instance
                .getBatteryPluggedState(context);
        // A plug state of 0 skips the charging report; 1 counts as charging and any other value as
        // discharging.
        if (batteryPlugState != 0) {
            boolean isCharging = (1 == batteryPlugState);
            // A null stored value means no state is recorded yet, so the first report is always
            // sent.
            if (sdkStorage.isBatteryCharging() == null
                    || sdkStorage.isBatteryCharging() != isCharging) {
                String chargingHint = isCharging ? "battery.charging"
                        : "battery.discharging";
                events.add(eventFactory.getHealthEvent("status.update", chargingHint));
                sdkStorage.setBatteryCharging(isCharging);
            }
        }

        final int batteryLevelState = StaticUtilsAdapter.instance
                .getBatteryLevelState(context);
        // A level state of 0 skips the report; 1 means low and any other value back to normal.
        if (batteryLevelState != 0) {
            boolean lowBattery = (1 == batteryLevelState);
            if (sdkStorage.isLowBattery() == null
                    || lowBattery != sdkStorage.isLowBattery()) {
                String levelHint = lowBattery ? "battery.low"
                        : "battery.back_to_normal";
                events.add(eventFactory.getHealthEvent("status.update", levelHint));
                sdkStorage.setLowBattery(lowBattery);
            }
        }

        // The list is enqueued even when neither state changed and it is empty.
        eventQueue.enqueue(events);
    }
}
