/*
 * Compares the location and activity-recognition permission flags saved in SdkStorage with the
 * live permissions read once in the constructor. A change counts only when the combined "both
 * granted" state flips, so a switch in one permission while the other stays denied is not
 * reported. The fields are final snapshots, so syncPermissions writes storage without altering
 * what hasChanged, getChangeReason or getEventName return on the same instance.
 */
package com.dranetec.sdk.permissions;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

public class PermissionState {
    private final boolean savedLocationGranted;
    private final boolean savedActivityGranted;

    public final boolean locationGranted;
    private final boolean activityGranted;
    private final SdkStorage sdkStorage;

    public PermissionState(SdkStorage sdkStorage, Context context) {
        this.sdkStorage = sdkStorage;
        this.savedLocationGranted = sdkStorage.isLocationEnabled();
        this.savedActivityGranted = sdkStorage.isActivityEnabled();
        this.locationGranted = StaticUtilsAdapter.instance.hasLocationPermission(context);
        this.activityGranted = StaticUtilsAdapter.instance.hasActivityRecognitionPermission(context);
    }

    public boolean hasChanged() {
        // Same as isAllGranted() != wasAllGranted(): true only when the combined state flipped
        // between the saved and live snapshots.
        return (isAllGranted() && !wasAllGranted()) || (!isAllGranted() && wasAllGranted());
    }

    public String getChangeReason() {
        if (isAllGranted() && !wasAllGranted()) {
            return "resumption.granted";
        } else if (!isAllGranted() && wasAllGranted()) {
            return "outage.denied";
        }
        // Empty string when the combined state did not flip, matching hasChanged() being false.
        return "";
    }

    /**
     * Does not check hasChanged, so it returns a name even when nothing changed. Example: saved
     * location true and activity false, live both true, gives "activity.permission_granted".
     */
    public String getEventName() {
        if (isAllGranted()) {
            if (!this.savedLocationGranted) {
                return "location.permission_granted";
            } else {
                return "activity.permission_granted";
            }
        } else {
            // With both missing, location is reported first.
            if (!this.locationGranted) {
                return "location.permission_denied";
            } else {
                return "activity.permission_denied";
            }
        }
    }

    public void syncPermissions() {
        // Each flag is written only when it differs, so unchanged values cause no storage write.
        if (this.savedLocationGranted != this.locationGranted) {
            this.sdkStorage.setLocationEnabled(this.locationGranted);
        }
        if (this.savedActivityGranted != this.activityGranted) {
            this.sdkStorage.setActivityEnabled(this.activityGranted);
        }
    }

    private boolean isAllGranted() {
        return this.locationGranted && this.activityGranted;
    }

    private boolean wasAllGranted() {
        return this.savedLocationGranted && this.savedActivityGranted;
    }
}
