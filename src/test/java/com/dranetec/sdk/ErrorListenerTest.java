/*
 * Checks that listeners added through TrackingFacade.addListener hear start, stop and error
 * callbacks in order, and that each error is also broadcast. A listener added late still hears an
 * error raised before it was added. After removal, a listener hears nothing more, but the
 * broadcasts continue.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.dranetec.sdk.permissions.PermissionsRequestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What listeners added with TrackingFacade.addListener hear, and the error broadcast.
 */
public class ErrorListenerTest extends HostTestBase {

    @Test
    public void listenersHearStartStopAndErrorsAndTheAppsReceiversGetEveryError() {
        // A receiver for the TRACKING_ERROR action is declared in the package manager. Each error
        // broadcast is later expected to name this component explicitly.
        ComponentName receiver = new ComponentName(app, "com.dranetec.sdk.TrackingErrorReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.dranetec.sdk.TRACKING_ERROR"));

        TrackingFacade.initialize(app, "pk_test", null);
        await("the SDK to be initialized", () -> storage().isSdkInitialized());
        Intent permissionScreen = shadowOf(app).getNextStartedActivity();
        // Both permissions are denied on the permission screen that initialize opened.
        Robolectric.buildActivity(PermissionsRequestActivity.class, permissionScreen).setup().get()
                .onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION},
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        RecordingListener listener = new RecordingListener();
        TrackingFacade.addListener(listener);
        // The listener is added after the denial yet hears error 3 at once.
        assertEquals(Arrays.asList("error 3"), listener.heard);

        grantPermissions();
        // Permissions granted but location switched off: starting is expected to report started,
        // then error 4.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        TrackingFacade.resumeTracking();
        runNextServiceIntent(ACTION_START);
        TrackingFacade.pauseTracking();
        runNextServiceIntent(ACTION_STOP);
        assertEquals(Arrays.asList("error 3", "started", "error 4", "stopped"), listener.heard);

        TrackingFacade.removeListener(listener);
        TrackingFacade.resumeTracking();
        runNextServiceIntent(ACTION_START);
        // After removeListener, the restart's error 4 is not heard, so the count stays at 4.
        assertEquals(4, listener.heard.size());

        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dranetec.sdk.TRACKING_ERROR".equals(intent.getAction())) {
                assertEquals(receiver, intent.getComponent());
                broadcasts.add(intent.getIntExtra("code", -1) + " " + intent.getStringExtra("message"));
            }
        }
        // All three errors are broadcast, including the one raised after the listener was removed.
        assertEquals(Arrays.asList("3 ", "4 ", "4 "), broadcasts);
    }
}
