/*
 * Drives PermissionsRequestStep twice against PermissionsRequestActivity, answering the system
 * dialog by hand. The step starts the screen. The screen asks for fine location and activity
 * recognition with request code 10, and the step's Bolts task ends with the answer. A partial
 * denial faults the task and posts a TrackingErrorEvent with code 3, which this class collects
 * through its own subscriber. A full grant completes the task with true and posts no error.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.permissions.PermissionsRequestActivity;
import com.dranetec.sdk.permissions.PermissionsRequestStep;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bolts.Task;

/**
 * The permission step and the screen it starts, answered as the user would.
 */
public class PermissionsRequestTest extends HostTestBase {
    /**
     * The order matters: assertArrayEquals compares by position, and the results array handed to
     * the screen pairs with these names by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
    private final List<Integer> errorCodes = new ArrayList<>();

    @Subscribe
    public void onError(TrackingErrorEvent event) {
        errorCodes.add(event.error.code);
    }

    @Test
    public void theScreenAsksWithCode10AndTheStepSucceedsOnlyWhenBothAreGranted() {
        // Registering lets EventBus call onError. Without it errorCodes stays empty and the code 3
        // check fails.
        EventBus.getDefault().register(this);
        PermissionsRequestStep step = new PermissionsRequestStep(app);

        // execute only starts the screen. The returned task stays pending until answer delivers
        // the result.
        Task<Boolean> denied = step.execute(null);
        // Location granted but activity recognition denied: one denial is enough to fail the step
        // and finish the screen.
        PermissionsRequestActivity screen = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertTrue(screen.isFinishing());
        assertTrue(denied.isFaulted());
        // The failure surfaces as TrackingException.UnexpectedStateException, not just any error.
        assertEquals(TrackingException.UnexpectedStateException.class, denied.getError().getClass());
        assertEquals(Collections.singletonList(3), errorCodes);

        Task<Boolean> granted = step.execute(null);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, granted.getResult());
        // The list still holds only the earlier 3, so a full grant posts no error.
        assertEquals(Collections.singletonList(3), errorCodes);
    }

    private PermissionsRequestActivity answer(int location, int activity) {
        // The step started the screen from the application context, so the intent comes from
        // Robolectric's record of started activities.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs the screen's create, start and resume, during which it makes the permission
        // request read next.
        PermissionsRequestActivity screen = Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Calls the result callback directly, as the system would after the dialog.
        screen.onRequestPermissionsResult(10, PERMISSIONS, new int[]{location, activity});
        return screen;
    }
}
