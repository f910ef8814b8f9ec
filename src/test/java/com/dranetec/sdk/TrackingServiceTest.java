/*
 * Runs DraneTecSDKService on the intents the SDK sends it (start, restart, stop and notification
 * update) and checks what each leaves behind: the foreground notification, listener calls, the
 * battery receiver, the GPS request, an EventBus subscriber for activity transitions, the
 * scheduled alarm, and the health events sent for outages and resumptions. Pausing must undo what
 * starting set up, and resuming must set it up again.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;

import com.dranetec.sdk.service.DraneTecSDKService;
import com.dranetec.sdk.service.health.receivers.BatteryEventReceiver;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * DraneTecSDKService as the SDK's own intents start it.
 */
public class TrackingServiceTest extends HostTestBase {

    @Test
    public void startShowsTheNotificationTellsListenersAndStartsTheServicesAndTheAlarm() throws Exception {
        initialize("pk_test");
        RecordingListener listener = new RecordingListener();
        TrackingFacade.addListener(listener);
        // Taken before the start, so the alarm delay below is measured from it.
        long now = System.currentTimeMillis();
        DraneTecSDKService service = runNextServiceIntent(ACTION_START);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DraneTec is tracking your location", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Collections.singletonList("started"), listener.heard);
        // Starting registers a BatteryEventReceiver with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof BatteryEventReceiver));
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The activity transition message class is looked up by name, and a subscriber for it must
        // be registered on the default EventBus.
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(Class.forName("com.dranetec.sdk.service.activity.ActivityTransitionMessage")));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The first alarm falls about 180000 ms (three minutes) after start. The 5000 ms tolerance
        // covers the time the test itself takes.
        assertEquals(180_000, alarm.triggerAtTime - now, 5_000);
    }

    @Test
    public void theServiceStopsItselfWhenTheSdkIsNotInitialized() {
        // The key is stored, but initialize never ran, so the SDK is not initialized.
        storage().setPublishableKey("pk_test");
        SdkCore.startService(app, ServerConfig.getInstance(app), ACTION_START);
        DraneTecSDKService service = runNextServiceIntent(ACTION_START);
        // The service stops itself rather than tracking, and isTracking stays false.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TrackingFacade.isTracking());
    }

    @Test
    public void restartReportsTheOutageAtLastActiveAndTheResumptionNow() {
        initialize("pk_test");
        assertEquals(ACTION_START, nextServiceAction());
        long lastActive = System.currentTimeMillis() - 3_600_000;
        // Sets the last checked time an hour back, to 3600000 ms before now, as the last moment
        // tracking was active.
        storage().setLastCheckedTime(lastActive);
        SdkCore.startService(app, ServerConfig.getInstance(app), ACTION_RESTART);
        runNextServiceIntent(ACTION_RESTART);

        await("the outage event", () -> !healthEvents("outage.software").isEmpty());
        // The resumption event carries no cause, shown as "null".
        assertEquals(Collections.singletonList("resumption.software/null"), healthEvents("resumption.software"));
        for (JsonElement event : events()) {
            if (event.getAsJsonObject().getAsJsonObject("data").get("value").getAsString().equals("outage.software")) {
                // The outage is dated at the last checked time, formatted as the SDK formats
                // dates, not at the moment of restart.
                assertEquals(StaticUtilsAdapter.instance.formatDate(new Date(lastActive)), event.getAsJsonObject().get("recorded_at").getAsString());
            }
        }
    }

    @Test
    public void updateNotificationShowsTheTitleAndBodyOfItsExtras() {
        startTrackingService();
        app.startService(new Intent(app, DraneTecSDKService.class).setAction(ACTION_UPDATE_NOTIFICATION)
                .putExtra("notification_title", "Delivery run").putExtra("notification_body", "12 stops left"));
        runNextServiceIntent(ACTION_UPDATE_NOTIFICATION);

        // Reads the notification the manager holds under this id, which the update replaced.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101010);
        assertEquals("Delivery run", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12 stops left", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseStopsTheServicesAndResumeStartsThemAgain() {
        startTrackingService();
        RecordingListener listener = new RecordingListener();
        TrackingFacade.addListener(listener);
        assertTrue(TrackingFacade.isTracking());

        TrackingFacade.pauseTracking();
        // pauseTracking sends ACTION_STOP, and the service stops itself.
        DraneTecSDKService service = runNextServiceIntent(ACTION_STOP);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TrackingFacade.isTracking());
        assertEquals(Collections.singletonList("stopped"), listener.heard);
        // Pausing removes the GPS request and leaves no alarm scheduled.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        await("the pause event", () -> !healthEvents("outage.stopped").isEmpty());

        TrackingFacade.resumeTracking();
        runNextServiceIntent(ACTION_START);
        assertTrue(TrackingFacade.isTracking());
        assertEquals(Arrays.asList("stopped", "started"), listener.heard);
        // The second resumption event: the first came from startTrackingService.
        await("the second resumption event", () -> healthEvents("resumption.started").size() == 2);
    }
}
