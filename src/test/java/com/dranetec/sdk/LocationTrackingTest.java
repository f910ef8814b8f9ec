/*
 * Checks the path a GPS fix takes. The fix is simulated on Robolectric's location manager, becomes
 * a "location" event, reaches the backend, and its database row is deleted once sent. The tests
 * pin down several behaviours: how sending is batched after the first fix, how fixes from a mock
 * provider are dropped one by one, that a start refused while location is off can be repeated, and
 * that both a forced update and switching location off send the fixes still held. Each test starts
 * tracking through the shared base class and polls with await, because sending happens off the
 * test thread.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dranetec.sdk.models.ForceLocationUpdateEvent;
import com.dranetec.sdk.service.events.EventPipeline;
import com.dranetec.sdk.service.location.LocationService;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.dranetec.sdk.utils.StaticUtilsAdapter;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

/**
 * GPS fixes through the location service to the backend.
 */
public class LocationTrackingTest extends HostTestBase {

    @Test
    public void aFixBecomesAGeoJsonLocationEventThatReachesTheBackend() {
        startTrackingService();
        simulate(fix(52.52, 13.405, 34.5));

        await("the location event", () -> eventData("location").size() == 1);
        JsonObject data = eventData("location").get(0);
        // GeoJSON puts longitude before latitude, so fix(52.52, 13.405, 34.5) becomes
        // [13.405,52.52,34.5], with the altitude third.
        assertEquals("{\"type\":\"Point\",\"coordinates\":[13.405,52.52,34.5]}", data.get("location").toString());
        assertEquals(5.0, data.get("location_accuracy").getAsDouble(), 0);
        // The row count drops to zero only after delivery, which shows the stored row is removed
        // once the backend has it rather than when it is written.
        await("the row to be deleted", () -> SdkDatabaseHelper.getInstance(app).getTotalCount() == 0);
    }

    @Test
    public void afterTheFirstFixCriticalSendsFixesInFivesOrAfterFiftySeconds() {
        startTrackingService();
        simulate(fix(52.0, 13.0, 0));
        await("the first fix and its row deleted", () -> eventData("location").size() == 1
                && SdkDatabaseHelper.getInstance(app).getTotalCount() == 0);
        // With altitude 0 the coordinates hold only two numbers, [13.0,52.0], so a zero altitude
        // is left out.
        assertEquals("[13.0,52.0]", eventData("location").get(0).getAsJsonObject("location").get("coordinates").toString());

        // Four more fixes, at 52.001 to 52.004, follow the first. The assertion after the loop
        // shows they are not in the database yet, so they wait in memory for the batch to fill.
        for (int i = 1; i <= 4; i++) {
            simulate(fix(52.0 + i / 1000.0, 13.0, 0));
        }
        assertEquals(0, SdkDatabaseHelper.getInstance(app).getTotalCount());
        simulate(fix(52.005, 13.0, 0));
        // The fifth pending fix completes the batch: 1 first fix plus 5 batched makes 6 events.
        await("a batch of five", () -> eventData("location").size() == 6);
        // The interval requested from the location manager is 600000 ms here. Compare 10000 ms
        // once the last activity is "drive".
        assertEquals(600_000, requestedIntervalMillis());

        await("the batch's rows to be deleted", () -> SdkDatabaseHelper.getInstance(app).getTotalCount() == 0);
        storage().setLastActivity("drive");
        simulate(fix(52.006, 13.0, 0));
        simulate(fix(52.007, 13.0, 0));
        assertEquals(0, SdkDatabaseHelper.getInstance(app).getTotalCount());
        // idleFor advances the main looper's clock by fifty seconds and runs whatever falls due,
        // without a real wait. Here that sends the two fixes short of a full batch: 6 + 2 = 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        await("the partial batch", () -> eventData("location").size() == 8);
        assertEquals(10_000, requestedIntervalMillis());
    }

    @Test
    public void aFixFromAMockProviderIsDropped() {
        startTrackingService();
        Location mock = fix(48.0, 2.0, 0);
        // setMock flags the Location as coming from a mock provider, which the service checks for.
        mock.setMock(true);
        simulate(mock);
        simulate(fix(48.85, 2.35, 0));
        await("the real fix", () -> eventData("location").size() == 1);
        // The only event holds the second fix, so the mock fix was skipped, not merely delayed.
        assertEquals("[2.35,48.85]", eventData("location").get(0).getAsJsonObject("location").get("coordinates").toString());
    }

    @Test
    public void aFixFromAMockProviderInABatchDropsOnlyItself() {
        startTrackingService();
        Location mock = fix(48.0, 2.0, 0);
        mock.setMock(true);
        // Both locations arrive in one callback. Only the mock one may be dropped, so filtering
        // must work per location and not per delivery.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(LocationManager.GPS_PROVIDER,
                mock, fix(48.85, 2.35, 0));
        // Runs the location callback that the shadow posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        await("the real fix", () -> eventData("location").size() == 1);
        assertEquals("[2.35,48.85]", eventData("location").get(0).getAsJsonObject("location").get("coordinates").toString());
    }

    @Test
    public void aStartWhileLocationIsOffCanBeTriedAgain() {
        // Permissions are granted, so the disabled location setting is the only reason start can
        // fail.
        grantPermissions();
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(false);
        // LocationService is built directly so that start can be called twice on the same
        // instance.
        LocationService service = new LocationService(app, ServerConfig.getInstance(app),
                new EventPipeline(SdkDatabaseHelper.getInstance(app), StaticUtilsAdapter.instance, storage()), storage());
        service.start();
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        locationManager.setLocationEnabled(true);
        // The second start on the same instance registers a GPS request, so the refused first
        // start left nothing that blocks a retry.
        service.start();
        assertFalse(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void forceLocationUpdateSendsTheLastKnownFixAtOnce() {
        startTrackingService();
        simulate(fix(40.0, -3.0, 0));
        simulate(fix(40.001, -3.0, 0));
        await("the first fix", () -> eventData("location").size() == 1);

        // Posting on the default EventBus reaches the service's subscriber. The event sent carries
        // 40.001, the newest fix, which was still pending.
        EventBus.getDefault().post(new ForceLocationUpdateEvent());
        await("the last known fix", () -> eventData("location").size() == 2);
        assertEquals("[-3.0,40.001]", eventData("location").get(1).getAsJsonObject("location").get("coordinates").toString());
    }

    @Test
    public void turningLocationOffSendsTheFixesStillPending() {
        startTrackingService();
        simulate(fix(35.0, 139.0, 0));
        simulate(fix(35.001, 139.0, 0));
        simulate(fix(35.002, 139.0, 0));
        await("the first fix", () -> eventData("location").size() == 1);

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Disabling location on the shadow alone notifies nobody. The providers-changed broadcast
        // tells the service's receiver, and idle delivers it.
        app.sendBroadcast(new android.content.Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        await("the pending fixes", () -> eventData("location").size() == 3);
        List<JsonObject> fixes = eventData("location");
        // The last event is the newest pending fix, 35.002, after 35.001 in second place.
        assertEquals("[139.0,35.002]", fixes.get(2).getAsJsonObject("location").get("coordinates").toString());
    }
}
