/*
 * A pipeline step that resolves to true at once when the needed permissions are already held.
 * Otherwise it launches PermissionsRequestActivity and returns a pending task. The EventBus
 * subscriber completes that task when the activity posts its result. The step registers itself in
 * the constructor, and execute and the subscriber share pendingResult.
 */
package com.dranetec.sdk.permissions;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.TrackingException;
import com.dranetec.sdk.events.PermissionRequestFinishedEvent;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.initialization.PipelineStep;
import com.dranetec.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PermissionsRequestStep implements PipelineStep<Void, Boolean> {

    private final Context context;
    /**
     * Set only when the dialog is launched; the subscriber completes it.
     */
    private TaskCompletionSource<Boolean> pendingResult;

    public PermissionsRequestStep(Context applicationContext) {
        this.context = applicationContext;
        // Registered at construction so the result event posted by the separate activity reaches
        // this step.
        EventBus.getDefault().register(this);
    }

    @Override
    public Task<Boolean> execute(Void input) {
        Logger.info("PermissionsRequestStep", "executing permission request step");
        // Below M there are no runtime permission prompts; permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Task.forResult(true);
        }
        // From M to P only location is needed. If it is missing, control falls through to the
        // dialog launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
                return Task.forResult(true);
        }
        // On Q and later both permissions are required to skip the dialog.
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)) {
            return Task.forResult(true);
        }
        pendingResult = new TaskCompletionSource<>();
        Logger.debug("PermissionsRequestStep", "Show permission request dialog");
        Intent intent = new Intent(context, PermissionsRequestActivity.class);
        // NEW_TASK is required because the activity is started from an application context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return pendingResult.getTask();
    }

    /**
     * Callers reach this only on M or later, where checkSelfPermission exists.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Subscribe
    public void onRequestPermissionsResult(PermissionRequestFinishedEvent event) {
        Logger.info("PermissionsRequestStep", "executed permission request step :"
                + " Location permission " + (event.foregroundGranted ? "granted" : "denied") +
                ", Activity permission " + (event.backgroundGranted ? "granted." : "denied."));

        // Both flags must be true. Otherwise the task fails with UnexpectedStateException and a
        // TrackingErrorEvent with ErrorDetails(3) is posted.
        if (event.foregroundGranted && event.backgroundGranted) {
            // trySetResult and trySetError return false instead of throwing if the task was
            // already completed.
            pendingResult.trySetResult(true);
        } else {
            pendingResult.trySetError(new TrackingException.UnexpectedStateException());
            EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(3)));
        }
    }
}
