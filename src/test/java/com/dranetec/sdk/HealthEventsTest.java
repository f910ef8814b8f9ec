package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;

/**
 * The broadcasts that Android sends, and the health-check alarm, as health events.
 */
public class HealthEventsTest extends HostTestBase {

    @Test
    public void powerAndBatteryBroadcastsGiveStatusUpdatesWithTheirHints() {
        startTrackingService();
        // At start the plug state is reported as discharging.
        await("the plug state at start", () -> healthEvents("status.update").contains("status.update/battery.discharging"));

        broadcast(Intent.ACTION_POWER_CONNECTED);
        await("charging", () -> healthEvents("status.update").size() == 2);
        // The sticky BATTERY_CHANGED intent marks the battery as low. The update after unplugging
        // is then expected to report battery.low rather than discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_BATTERY_LOW, true));
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        await("the level after unplugging", () -> healthEvents("status.update").size() == 3);
        // BATTERY_OKAY maps to the hint battery.back_to_normal, and BATTERY_LOW maps to
        // battery.low again.
        broadcast(Intent.ACTION_BATTERY_OKAY);
        await("battery okay", () -> healthEvents("status.update").size() == 4);
        broadcast(Intent.ACTION_BATTERY_LOW);
        await("battery low", () -> healthEvents("status.update").size() == 5);
        assertEquals(Arrays.asList("status.update/battery.discharging", "status.update/battery.charging",
                "status.update/battery.low", "status.update/battery.back_to_normal", "status.update/battery.low"),
                healthEvents("status.update"));
    }

    @Test
    public void shutdownBootPackageUpdateAndLocaleChangeAreReported() {
        startTrackingService();
        broadcast(Intent.ACTION_SHUTDOWN);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        // Shutdown is expected as outage.software/os.shutdown and boot as
        // resumption.software/os.booted. The package update and the locale change arrive as status
        // updates.
        await("the four events", () -> healthEvents("outage.software").size() == 1 && healthEvents("resumption.software").size() == 1
                && healthEvents("status.update").containsAll(Arrays.asList("status.update/application.updated", "status.update/locale.changed")));
        assertEquals(Collections.singletonList("outage.software/os.shutdown"), healthEvents("outage.software"));
        assertEquals(Collections.singletonList("resumption.software/os.booted"), healthEvents("resumption.software"));
    }

    @Test
    public void locationTurnedOffIsAnOutageAndAnErrorAndTurnedOnAResumptionOnce() {
        startTrackingService();
        RecordingListener listener = new RecordingListener();
        TrackingFacade.addListener(listener);
        setLocationEnabled(false);
        await("the outage", () -> !healthEvents("outage.denied").isEmpty());
        assertEquals(Collections.singletonList("outage.denied/location.disabled"), healthEvents("outage.denied"));
        // Turning location off both sends an outage event and reports error 4 to listeners.
        assertEquals(Collections.singletonList("error 4"), listener.heard);

        setLocationEnabled(true);
        // Location is switched on twice, yet only one resumption is expected. The charging event
        // is awaited too, so the count is checked after the later broadcast has been handled.
        setLocationEnabled(true);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        await("the resumption and the charging event", () -> !healthEvents("resumption.granted").isEmpty()
                && healthEvents("status.update").contains("status.update/battery.charging"));
        assertEquals(Collections.singletonList("resumption.granted/location.enabled"), healthEvents("resumption.granted"));
    }

    @Test
    public void theHealthCheckAlarmReschedulesReportsPermissionChangesAndAsksForAFreshFix() throws Exception {
        startTrackingService();
        simulate(fix(59.33, 18.06, 0));
        await("the fix", () -> eventData("location").size() == 1);
        // The last event is dated an hour back and activity recognition is denied before the alarm
        // fires.
        new SdkPreferences(app).putString("last_event_sent_at", String.valueOf(System.currentTimeMillis() - 3_600_000));
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        // The alarm's PendingIntent is sent directly, and idling runs what it starts.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm is expected to be rescheduled once, about 180,000 ms after the firing, with a
        // 5 s tolerance.
        assertEquals(180_000, alarms.getNextScheduledAlarm().triggerAtTime - now, 5_000);
        // The firing is expected to report the denied activity permission and to produce a second
        // location event.
        await("the permission event and the fresh fix", () -> !healthEvents("outage.denied").isEmpty() && eventData("location").size() == 2);
        assertEquals(Collections.singletonList("outage.denied/activity.permission_denied"), healthEvents("outage.denied"));
    }

    @Test
    public void withTrackingOffTheBroadcastsAndTheAlarmSendNothing() throws Exception {
        startTrackingService();
        // Waiting until the database is empty means the start's events have gone out, so any row
        // counted later comes from the steps below.
        await("the start's events to go out", () -> SdkDatabaseHelper.getInstance(app).getTotalCount() == 0);
        storage().setTrackingOn(false);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        broadcast(Intent.ACTION_SHUTDOWN);
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With tracking off, the three broadcasts and the alarm leave no event in the database.
        assertEquals(0, SdkDatabaseHelper.getInstance(app).getTotalCount());
    }


    /**
     * Location switched in the settings: Android then broadcasts that the providers changed.
     */
    private void setLocationEnabled(boolean enabled) {
        // The providers-changed broadcast is sent after the switch, so the SDK sees the new state
        // when it handles it.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(enabled);
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
    }
}
