/*
 * On creation this activity requests fine location, adding activity recognition on Android 10 (Q)
 * and later. It then turns the system result into a PermissionRequestFinishedEvent posted on the
 * default EventBus and finishes. The location result sets the foreground flag and the activity
 * result sets the background flag. PermissionsRequestStep subscribes to that event to finish its
 * pending task.
 */
package com.dranetec.sdk.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dranetec.sdk.events.PermissionRequestFinishedEvent;
import com.dranetec.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class PermissionsRequestActivity extends Activity {

    public static final String TAG = "PermissionsRequestActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions;
        // ACTIVITY_RECOGNITION became a runtime permission in API 29 (Q), so only location is
        // requested below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.debug(TAG, "requesting Location data access permission");
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            Logger.debug(TAG, "requesting Location and Activity data access permission");
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACTIVITY_RECOGNITION
            };
        }
        // Request code 10 must match the check in onRequestPermissionsResult, or the result is
        // ignored and the activity never finishes.
        requestPermissions(permissions, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            // A flag is set only for a permission present in the result, so on pre-Q devices the
            // background flag keeps the builder's default.
            PermissionRequestFinishedEvent.Builder event = new PermissionRequestFinishedEvent.Builder();
            // If the system cancels the request the arrays can be empty, and the event is posted
            // with no flag set.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger.debug(TAG, "Location permission was granted");
                        event.setForegroundGranted(true);
                    } else {
                        Logger.debug(TAG, "Location permission was denied");
                        event.setForegroundGranted(false);
                    }
                } else if (permission.equals(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger.debug(TAG, "Activity permission was granted");
                        event.setBackgroundGranted(true);
                    } else {
                        Logger.debug(TAG, "Activity permission was denied");
                        event.setBackgroundGranted(false);
                    }
                }
            }
            EventBus.getDefault().post(event.build());
            // Finishing after the post removes the activity once the result has been handed to the
            // bus.
            finish();
        }
        // Called for every request code, including 10 after finish().
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
