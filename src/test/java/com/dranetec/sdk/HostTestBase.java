package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dranetec.backend.BackendStandIn;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.DraneTecSDKService;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The host's part under Robolectric: the SDK's process-wide singletons start anew for each test,
 * HTTP goes through OkHttp's URL handler as on
 * Android, the SDK talks to the backend stand-in on a free port, and the main looper is idled
 * while a test waits for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    static final String ACTION_START = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START";
    static final String ACTION_STOP = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP";
    static final String ACTION_RESTART = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART";
    static final String ACTION_UPDATE_NOTIFICATION = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION";
    private static boolean urlHandlerInstalled;

    protected Application app;
    protected BackendStandIn backend;
    private ServiceController<DraneTecSDKService> serviceController;
    private int startId;

    @Before
    public void startHost() throws Exception {
        resetSdk();
        if (!urlHandlerInstalled) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            urlHandlerInstalled = true;
        }
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn(BackendStandIn.sslContext(System.getProperty("backend.keystore"),
                System.getProperty("backend.password")), 0);
        ServerConfig.getInstance(app).setBaseApiUrl("localhost:" + backend.getPort());
    }

    /**
     * Robolectric keeps static state between tests: the SDK's process-wide singletons start anew.
     */
    static void resetSdk() throws Exception {
        setStatic(SdkCore.class, "instance", null);
        SdkCore.enabled = true;
        setStatic(SdkStorage.class, "instance", null);
        setStatic(ServerConfig.class, "instance", null);
        setStatic(ServerConfig.class, "prefs", null);
        setStatic(SdkDatabaseHelper.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(Class.forName("com.dranetec.sdk.logging.LogWriter"), "logFile", null);
        Logger.disabled = false;
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Idles the main looper, where Volley delivers answers, until the condition holds.
     */
    void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + "; the backend answered " + backend.requests());
    }

    SdkStorage storage() {
        return SdkStorage.getInstance(new SdkPreferences(app));
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * Initializes with the permissions granted, and waits until tracking has started.
     */
    void initialize(String publishableKey) {
        grantPermissions();
        TrackingFacade.initialize(app, publishableKey, null);
        await("tracking to start", () -> storage().isTrackingOn() && !healthEvents("resumption.started").isEmpty());
    }

    /**
     * The health events with that value that the backend received for this device, as
     * "value/hint" strings.
     */
    List<String> healthEvents(String value) {
        List<String> found = new ArrayList<>();
        String deviceId = storage().getDeviceId();
        if (deviceId == null) {
            return found;
        }
        for (JsonElement event : backend.received(deviceId).getAsJsonArray("events")) {
            if (event.getAsJsonObject().get("type").getAsString().equals("health")) {
                JsonElement data = event.getAsJsonObject().get("data");
                String eventValue = data.getAsJsonObject().get("value").getAsString();
                JsonElement hint = data.getAsJsonObject().get("hint");
                if (eventValue.equals(value)) {
                    found.add(eventValue + "/" + (hint == null ? null : hint.getAsString()));
                }
            }
        }
        return found;
    }

    JsonArray events() {
        return backend.received(storage().getDeviceId()).getAsJsonArray("events");
    }

    /**
     * The action of the next service intent the SDK started, or null.
     */
    String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    /**
     * Runs the next service intent that the SDK started through Robolectric's service controller,
     * as Android would, and lists the service as running while it has not stopped itself.
     */
    DraneTecSDKService runNextServiceIntent(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        if (serviceController == null) {
            serviceController = Robolectric.buildService(DraneTecSDKService.class, intent).create();
        }
        DraneTecSDKService service = serviceController.withIntent(intent).startCommand(0, ++startId).get();
        boolean running = !shadowOf(service).isStoppedBySelf();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DraneTecSDKService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
        if (!running) {
            serviceController.destroy();
            serviceController = null;
        }
        return service;
    }

    /**
     * Initializes with the permissions granted and runs the ACTION_START intent that follows.
     */
    DraneTecSDKService startTrackingService() {
        initialize("pk_test");
        return runNextServiceIntent(ACTION_START);
    }

    /**
     * A broadcast that Android sends.
     */
    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS fix taken now.
     */
    private static int fixes;

    static Location fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Robolectric's clock stands still while a test runs: each fix is a millisecond newer.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 1_000_000L * ++fixes);
        return location;
    }

    /**
     * The fix arrives from Android's LocationManager, which the Play services stand-in hands on.
     */
    void simulate(Location fix) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The interval of the GPS request that the location service made last.
     */
    long requestedIntervalMillis() {
        List<android.location.LocationRequest> requests =
                shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    /**
     * The data of the events of that type that the backend received for this device.
     */
    List<JsonObject> eventData(String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement event : events()) {
            if (event.getAsJsonObject().get("type").getAsString().equals(type)) {
                found.add(event.getAsJsonObject().getAsJsonObject("data"));
            }
        }
        return found;
    }

    /**
     * A listener that records what it hears: "started", "stopped", "error 4".
     */
    static class RecordingListener implements ErrorDispatcher.TrackingListener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onStarted() {
            heard.add("started");
        }

        @Override
        public void onError2(ErrorDetails error) {
            heard.add("error " + error.code);
        }

        @Override
        public void onStopped() {
            heard.add("stopped");
        }
    }
}
