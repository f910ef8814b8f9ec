/*
 * Runs the public TrackingFacade calls end to end against the HTTPS backend the base class holds.
 * It covers sign-in and registration on initialize, the device id, trip markers and their row
 * cleanup, device-info updates, the five-minute limit on syncing the operator's command, token
 * replacement and the retry limit on refused calls, log export, and how stopTracking lets mock
 * fixes through. The calls finish asynchronously, so tests poll storage, backend records or health
 * events with await, and drain the main looper where callbacks are posted.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import com.dranetec.backend.BackendStandIn;
import com.dranetec.sdk.logging.Logger;

import com.dranetec.sdk.permissions.PermissionsRequestActivity;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public calls that reach the backend, through TrackingFacade as an app calls them.
 */
public class TrackingFacadeTest extends HostTestBase {

    @Test
    public void initializeSignsInRegistersAsksForPermissionsAndStartsTracking() {
        TrackingFacade.initialize(app, "pk_first", null);
        await("the SDK to be initialized", () -> storage().isSdkInitialized());
        String deviceId = storage().getDeviceId();
        assertNotNull(storage().getAuthToken());
        // Exactly one token is issued for the first sign-in.
        assertEquals(1, backend.tokensIssued());
        assertTrue(backend.received(deviceId).has("device_info"));

        // initialize starts the permission screen, and tracking starts only once it is answered.
        Intent permissionScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(), permissionScreen.getComponent().getClassName());
        // Granting before building the screen makes the shadow's permission checks match the
        // results delivered next.
        grantPermissions();
        PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class, permissionScreen).setup().get();
        // Request code 10 and both permissions, as in PermissionsRequestTest. Only a full grant
        // turns tracking on.
        activity.onRequestPermissionsResult(10,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        await("the resumption event", () -> !healthEvents("resumption.started").isEmpty());
        assertTrue(storage().isTrackingOn());
        assertEquals(ACTION_START, nextServiceAction());

        // A different key replaces the device: a new device id and a second token, so tokensIssued
        // goes from 1 to 2.
        TrackingFacade.initialize(app, "pk_second", null);
        String secondDeviceId = storage().getDeviceId();
        assertNotEquals(deviceId, secondDeviceId);
        await("registration under the new key", () -> storage().isSdkInitialized());
        assertTrue(backend.received(secondDeviceId).has("device_info"));
        assertEquals(2, backend.tokensIssued());
    }

    @Test
    public void getDeviceIdIsEmptyBeforeInitializeThenTheRegisteredId() {
        // Before initialize the id is an empty string, not null and not an exception.
        assertEquals("", TrackingFacade.getDeviceId());
        initialize("pk_test");
        String deviceId = TrackingFacade.getDeviceId();
        assertEquals(storage().getDeviceId(), deviceId);
        assertTrue(backend.received(deviceId).has("device_info"));
    }

    @Test(expected = IllegalStateException.class)
    public void addTripMarkerThrowsBeforeInitialize() {
        // Unlike getDeviceId, this call throws IllegalStateException before initialize.
        TrackingFacade.addTripMarker(Collections.<String, Object>singletonMap("trip", "start"));
    }

    @Test
    public void addTripMarkerReachesTheBackendAndItsRowIsDeleted() {
        initialize("pk_test");
        Map<String, Object> marker = new HashMap<>();
        marker.put("trip", "start");
        marker.put("driver", "Ann");
        TrackingFacade.addTripMarker(marker);

        String deviceId = storage().getDeviceId();
        await("the trip marker", () -> backend.received(deviceId).getAsJsonArray("custom_events").size() == 1);
        // The marker's entries arrive as given under the event's "data" object.
        JsonObject data = backend.received(deviceId).getAsJsonArray("custom_events").get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals("start", data.get("trip").getAsString());
        assertEquals("Ann", data.get("driver").getAsString());
        // The stored custom event rows are in the pair's first element. Empty means the sent
        // marker's row was deleted.
        await("the row to be deleted", () -> SdkDatabaseHelper.getInstance(app).getLastCustomEvents(50).first.isEmpty());
    }

    @Test
    public void addMetaDataRegistersAgainOnlyWhenDeviceInfoChanged() {
        initialize("pk_test");
        String deviceId = storage().getDeviceId();
        // The version saved at registration, used to detect the next registration.
        int registeredVersion = storage().getDeviceInfoVersion();
        TrackingFacade.addMetaData("Fleet car 7", Collections.<String, Object>singletonMap("plate", "AB-123"));
        await("the new device info", () -> "Fleet car 7".equals(deviceInfo(deviceId, "name")));
        assertEquals("{\"plate\":\"AB-123\"}", deviceInfo(deviceId, "device-meta"));
        await("the stored device info version", () -> storage().getDeviceInfoVersion() != registeredVersion);

        // The same name and metadata again is no change. The trip marker after it gives a later
        // request to wait on before counting.
        TrackingFacade.addMetaData("Fleet car 7", Collections.<String, Object>singletonMap("plate", "AB-123"));
        TrackingFacade.addTripMarker(Collections.<String, Object>singletonMap("trip", "start"));
        await("the trip marker", () -> backend.received(deviceId).getAsJsonArray("custom_events").size() == 1);
        // Counts every PATCH over the whole test, so a registration for the unchanged repeat would
        // push the count above two.
        assertEquals(2, backend.requests().stream().filter(r -> r.startsWith("PATCH")).count());
    }

    @Test
    public void resumeTrackingAfterAFailedSignInStartsNothing() {
        // With the backend stopped, sign-in during initialize fails.
        backend.stop();
        grantPermissions();
        TrackingFacade.initialize(app, "pk_test", null);
        RecordingListener listener = new RecordingListener();
        TrackingFacade.addListener(listener);
        // The failed sign-in reaches listeners as error 5.
        await("the sign-in to fail", () -> listener.heard.contains("error 5"));

        TrackingFacade.resumeTracking();
        // Delivers listener callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // resumeTracking adds only error 0 after error 5, and sets no tracking flag and starts no
        // service.
        assertEquals(Arrays.asList("error 5", "error 0"), listener.heard);
        assertFalse(storage().isTrackingOn());
        assertNull(nextServiceAction());
    }

    @Test
    public void syncRunsTheOperatorsCommandAtMostOnceInFiveMinutes() {
        initialize("pk_test");
        String deviceId = storage().getDeviceId();
        assertEquals(ACTION_START, nextServiceAction());

        // The backend will answer the next device-settings request with STOP.
        backend.setTracking(deviceId, "STOP");
        TrackingFacade.sync();
        // The second sync falls inside the five-minute window. The single outage event and the
        // request count below show it made no request.
        TrackingFacade.sync();
        await("the pause event", () -> !healthEvents("outage.stopped").isEmpty());
        assertEquals(Collections.singletonList("outage.stopped/push.stop"), healthEvents("outage.stopped"));
        assertFalse(storage().isTrackingOn());
        assertEquals(ACTION_STOP, nextServiceAction());

        backend.setTracking(deviceId, "START");
        // Sets the last sync 5 * 60 * 1000 + 1 = 300001 ms back, just past the window, so this
        // sync runs.
        storage().setLastSyncTime(System.currentTimeMillis() - 5 * 60 * 1000 - 1);
        TrackingFacade.sync();
        await("the resumption event", () -> healthEvents("resumption.started").contains("resumption.started/push.start"));
        assertTrue(storage().isTrackingOn());
        assertEquals(ACTION_START, nextServiceAction());
        // Two device-settings requests in all: one per sync that ran, none from the skipped one.
        assertEquals(2, backend.requests().stream().filter(r -> r.equals("GET /device-settings 200")).count());
    }

    @Test
    public void aTokenTheBackendNoLongerKnowsIsReplacedAndTheCallSentAgain() {
        initialize("pk_test");
        String staleToken = storage().getAuthToken();
        // The stored token is no longer accepted by the backend.
        backend.revokeTokens();

        TrackingFacade.addTripMarker(Collections.<String, Object>singletonMap("trip", "end"));
        String deviceId = storage().getDeviceId();
        await("the trip marker", () -> backend.received(deviceId).getAsJsonArray("custom_events").size() == 1);
        assertNotEquals(staleToken, storage().getAuthToken());
        assertEquals(1, backend.tokensIssued());
        // Before the marker was sent again, a new token was fetched with a successful authenticate
        // request.
        assertTrue(backend.requests().contains("POST /authenticate 200"));
    }

    @Test
    public void aCallTheBackendKeepsRefusingIsSentTwiceThenGivenUp() throws Exception {
        initialize("pk_test");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back below for the base URL.
        HttpsServer refusing = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.setHttpsConfigurator(new HttpsConfigurator(BackendStandIn.sslContext(
                System.getProperty("backend.keystore"), System.getProperty("backend.password"))));
        refusing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path);
            byte[] answer = "{\"access_token\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            // Authentication always succeeds, and every other path gets 401 with the same body.
            exchange.sendResponseHeaders(path.equals("/authenticate") ? 200 : 401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        refusing.start();
        // Points the SDK at this server instead of the base class's backend.
        ServerConfig.getInstance(app).setBaseApiUrl("localhost:" + refusing.getAddress().getPort());

        TrackingFacade.addTripMarker(Collections.<String, Object>singletonMap("trip", "end"));
        // Two custom-events calls: the first refused, then one more after signing in again.
        await("the call sent again", () -> calls.stream().filter(c -> c.startsWith("/custom-events/")).count() == 2);
        // Waits a further second, draining the main looper every 20 ms, so a third attempt would
        // have time to show up.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        refusing.stop(0);
        assertEquals(2, calls.stream().filter(c -> c.startsWith("/custom-events/")).count());
        // One sign-in only: after the second refusal the call is dropped rather than retried
        // again.
        assertEquals(1, calls.stream().filter(c -> c.equals("/authenticate")).count());
    }

    @Test
    public void exportedLogsGetTheLinesLoggedFromThenOnWhileLoggingIsOn() throws Exception {
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "application_logs.txt");
        // Removes a file left by an earlier run, so the checks see only this run's lines.
        log.delete();
        Logger.info("test", "before the export");
        // Lines logged before the export do not appear in the file, as the checks below show.
        Logger.exportLogs(app);
        Logger.disabled = true;
        Logger.info("test", "while logging is off");
        // Re-enables logging after the disabled flag was set. The line logged while disabled is
        // missing from the file.
        TrackingFacade.enableDebugLogging();
        Logger.info("test", "after enabling debug logging");

        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Lines are written as level letter, slash, tag, colon and message.
        assertTrue(lines.contains("I/test: after enabling debug logging"));
        assertFalse(lines.contains("before the export"));
        assertFalse(lines.contains("while logging is off"));
    }

    @Test
    public void stopTrackingLetsFixesFromAMockProviderThrough() {
        startTrackingService();
        // After stopTracking a mock fix is accepted and flagged, where LocationTrackingTest shows
        // it dropped while tracking normally.
        TrackingFacade.stopTracking();
        simulateMockFix();
    }

    @Test
    public void stopTrackingBeforeTheSdkExistsStartsItNotReady() {
        // stopTracking is called before any service exists. The tracking service started
        // afterwards still lets the mock fix through.
        TrackingFacade.stopTracking();
        startTrackingService();
        simulateMockFix();
    }

    /**
     * Shared by both stopTracking tests: the mock fix must come through as an event whose
     * is_from_mock_provider is true.
     */
    private void simulateMockFix() {
        Location mock = fix(37.77, -122.42, 0);
        mock.setMock(true);
        simulate(mock);
        await("the mock fix", () -> eventData("location").size() == 1);
        assertTrue(eventData("location").get(0).get("is_from_mock_provider").getAsBoolean());
    }

    private String deviceInfo(String deviceId, String name) {
        JsonObject received = backend.received(deviceId);
        // Returns null while the backend has no device_info yet, so the await using it keeps
        // polling.
        return received.has("device_info") ? received.getAsJsonObject("device_info").get(name).getAsString() : null;
    }
}
