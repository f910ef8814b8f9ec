package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dranetec.backend.BackendStandIn;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.service.events2.BatteryEvent;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/**
 * Stored events going out to the backend from the running service.
 */
public class TransmissionTest extends HostTestBase {

    @Test
    public void storedEventsGoOutInBatchesAndStayUntilTheBackendTakesThem() throws Exception {
        startTrackingService();
        SdkDatabaseHelper db = SdkDatabaseHelper.getInstance(app);
        // Waiting for an empty table means the counts below hold only the test's own events.
        await("the start's events to go out", () -> db.getTotalCount() == 0);
        for (int i = 0; i < 97; i++) {
            db.addEvent(new EventFactory().getHealthEvent("status.update", "stored " + i));
        }

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int requests = backend.requests().size();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        // The 97 stored events plus one for the broadcast: with no active network nothing is
        // posted, so all 98 stay.
        assertEquals(98, db.getTotalCount());
        assertEquals(requests, backend.requests().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        int port = backend.getPort();
        backend.stop();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        long until = System.currentTimeMillis() + 2000;
        // The main looper is idled for two seconds so that the failed send finishes. That leaves
        // 98 plus the disconnect's event, 99, with none removed.
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(99, db.getTotalCount());

        backend = new BackendStandIn(BackendStandIn.sslContext(System.getProperty("backend.keystore"),
                System.getProperty("backend.password")), port);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        await("every stored event", () -> events().size() == 100 && db.getTotalCount() == 0);
        assertEquals(2, backend.requests().stream().filter(r -> r.equals("POST /events 200")).count());
    }

    @Test
    public void eventsStoredWhileABatchIsOnItsWayWaitForItsAnswer() throws Exception {
        startTrackingService();
        SdkDatabaseHelper db = SdkDatabaseHelper.getInstance(app);
        await("the start's events to go out", () -> db.getTotalCount() == 0);
        long posts = eventPosts();

        EventBus.getDefault().post(new BatteryEvent(Intent.ACTION_POWER_CONNECTED));
        EventBus.getDefault().post(new BatteryEvent(Intent.ACTION_POWER_DISCONNECTED));
        // The answer arrives on the main looper, which stands still meanwhile.
        long until = System.currentTimeMillis() + 10000;
        // Polls without idling the main looper, so the first post's answer stays unhandled.
        while (eventPosts() == posts && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // Gives a second post time to appear, which would fail the next check.
        Thread.sleep(500);
        assertEquals(posts + 1, eventPosts());
        await("the second event in a batch of its own", () -> db.getTotalCount() == 0 && eventPosts() == posts + 2);
    }

    private long eventPosts() {
        // Only accepted event posts count; refused or failed ones are left out.
        return backend.requests().stream().filter(r -> r.equals("POST /events 200")).count();
    }
}
