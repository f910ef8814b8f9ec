/*
 * Carries the outcome of a permission request as a ServiceEvent named
 * "PermissionRequestFinishedEvent", with separate foreground and background flags. Instances come
 * only from the Builder, whose build() adjusts the background flag by platform level.
 */
package com.dranetec.sdk.events;

import android.os.Build;

import com.dranetec.sdk.service.messages.ServiceEvent;

public class PermissionRequestFinishedEvent extends ServiceEvent {
    public final boolean foregroundGranted;
    public final boolean backgroundGranted;

    private PermissionRequestFinishedEvent(boolean foregroundGranted, boolean backgroundGranted) {
        super("PermissionRequestFinishedEvent");
        this.foregroundGranted = foregroundGranted;
        this.backgroundGranted = backgroundGranted;
    }

    public static class Builder {
        /**
         * Both flags default to false when their setter is never called.
         */
        boolean foregroundGranted;
        boolean backgroundGranted;

        public Builder setForegroundGranted(final boolean permission) {
            foregroundGranted = permission;
            return this;
        }

        public Builder setBackgroundGranted(final boolean permission) {
            backgroundGranted = permission;
            return this;
        }

        public PermissionRequestFinishedEvent build() {
            // Below API level 29 (Q) the background flag is always reported as true, whatever
            // setBackgroundGranted received; from 29 up both flags pass through unchanged.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return new PermissionRequestFinishedEvent(foregroundGranted, true);
            } else {
                return new PermissionRequestFinishedEvent(foregroundGranted, backgroundGranted);
            }
        }
    }
}
