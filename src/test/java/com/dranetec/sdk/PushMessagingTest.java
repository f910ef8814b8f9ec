/*
 * Calls DraneTecMessagingService's token and message handlers directly, as Firebase would. A new
 * token is saved in storage and sent to the backend inside device_info, and a null token leaves
 * the saved one alone. Maps carrying a "dranetec" key are claimed (true), others are not. A
 * claimed START or STOP arriving as a RemoteMessage while tracking runs starts the matching
 * service action, changes the requested GPS interval and tracking flag, and sends a health event
 * naming the push as cause.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;

/**
 * The push service's calls, as Firebase makes them.
 */
public class PushMessagingTest extends HostTestBase {

    @Test
    public void aNewTokenIsStoredAndRegisteredAndANullTokenChangesNothing() {
        // Initializing first gives the token a registered device to be sent under.
        initialize("pk_test");
        String deviceId = storage().getDeviceId();
        DraneTecMessagingService messaging = Robolectric.buildService(DraneTecMessagingService.class).create().get();

        messaging.onNewToken("push-token-1");
        assertEquals("push-token-1", storage().getPushToken());
        // Waits until the device_info sent to the backend has gained the push_token key.
        await("the registration with the token", () -> backend.received(deviceId).getAsJsonObject("device_info").has("push_token"));
        assertEquals("push-token-1", backend.received(deviceId).getAsJsonObject("device_info").get("push_token").getAsString());

        // A null token is ignored: the saved one stays.
        messaging.onNewToken(null);
        assertEquals("push-token-1", storage().getPushToken());
    }

    @Test
    public void trackingCommandsStartAndStopTrackingAndOtherMessagesRunNothing() {
        DraneTecMessagingService messaging = Robolectric.buildService(DraneTecMessagingService.class).create().get();
        // The map has the "dranetec" key, so it is claimed. No service starts here, though, with
        // tracking not yet started.
        assertTrue(messaging.onMessageReceived(Collections.singletonMap("dranetec", "{\"tracking\":\"START\"}")));
        assertNull(shadowOf(app).getNextStartedService());

        startTrackingService();
        simulate(fix(45.0, 7.0, 0));
        // One fix and fifty looper seconds settle the interval at 600000 ms, the baseline the
        // START command changes to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(600_000, requestedIntervalMillis());
        // Without the "dranetec" key the message is not the SDK's and returns false.
        assertFalse(messaging.onMessageReceived(Collections.singletonMap("title", "Hello")));
        // Malformed JSON under the key is still claimed, but starts nothing.
        assertTrue(messaging.onMessageReceived(Collections.singletonMap("dranetec", "{tracking:")));
        assertNull(shadowOf(app).getNextStartedService());

        messaging.onMessageReceived(message("{\"tracking\":\"START\"}"));
        assertEquals(ACTION_START, nextServiceAction());
        assertEquals(0, requestedIntervalMillis());
        // The resumption health event records "push.start" as its cause.
        await("the resumption event", () -> healthEvents("resumption.started").contains("resumption.started/push.start"));

        messaging.onMessageReceived(message("{\"tracking\":\"STOP\"}"));
        assertEquals(ACTION_STOP, nextServiceAction());
        assertFalse(storage().isTrackingOn());
        await("the pause event", () -> healthEvents("outage.stopped").contains("outage.stopped/push.stop"));
    }

    /**
     * Wraps the command in a Bundle under "dranetec", the same key the map messages use.
     */
    private static RemoteMessage message(String command) {
        Bundle data = new Bundle();
        data.putString("dranetec", command);
        return new RemoteMessage(data);
    }
}
