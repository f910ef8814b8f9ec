package com.dranetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dranetec.sdk.TrackingFacade;
import com.dranetec.sdk.settings.ServerConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * A host app that uses the SDK against the backend stand-in (see the README), under Robolectric.
 * The backend is named by -Dexample.backend=host:port, localhost:8443 by default.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    private final String backend = System.getProperty("example.backend", "localhost:8443");

    @Test
    public void run() throws Exception {
        // The host's part: Android's HTTP stack (which accepts PATCH), and the SDK pointed at the
        // backend. The user grants the permissions that the permission screen asks for.
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        Application app = RuntimeEnvironment.getApplication();
        ServerConfig.getInstance(app).setBaseApiUrl(backend);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);

        TrackingFacade.initialize(app, "pk_example", null);
        String deviceId = TrackingFacade.getDeviceId();
        awaitReceived(deviceId, received -> received.has("device_info") && received.getAsJsonArray("events").size() > 0);

        TrackingFacade.addTripMarker(Collections.<String, Object>singletonMap("trip", "start"));
        TrackingFacade.addMetaData("Example device", Collections.<String, Object>singletonMap("fleet", "north"));
        JsonObject received = awaitReceived(deviceId, r -> r.getAsJsonArray("custom_events").size() > 0
                && "Example device".equals(r.getAsJsonObject("device_info").get("name").getAsString()));

        System.out.println("device id: " + deviceId);
        System.out.println("the backend received: " + new GsonBuilder().setPrettyPrinting().create().toJson(received));
    }

    /**
     * Idles the main looper, where the SDK's answers arrive, until what the backend received for
     * the device passes the check.
     */
    private JsonObject awaitReceived(String deviceId, Predicate<JsonObject> check) throws Exception {
        for (int tries = 0; tries < 300; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream in = new URL("https://" + backend + "/received/" + deviceId).openStream()) {
                JsonObject received = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (check.test(received)) {
                    return received;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the backend did not receive it in time");
    }
}
