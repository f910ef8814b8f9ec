/*
 * Restarts the SDK tracking service from a broadcast when the service is not running, tracking is
 * marked on and the SDK is marked initialized. Logs are exported first, then an intent goes out
 * through SdkCore.startService, which still sends nothing if no publishable key is stored.
 */
package com.dranetec.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.health.receivers.BootEventReceiver;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;

/**
 * Passive receiver for recreating com.dranetec.sdk.service.DraneTecSdkService
 */
public class SdkRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "SdkRestartReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        //Check whether the com.dranetec.sdk.service.DraneTecSdkService is running or not
        if (!SdkCore.checkServiceRunning(context)) {
            SdkStorage sdkStorage = SdkStorage.getInstance(new
                    SdkPreferences(context.getApplicationContext()));
            if (!sdkStorage.isTrackingOn() || !sdkStorage.isSdkInitialized()) {
                return;
            }
            Logger.exportLogs(context);
            String action = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART";
            // A BootEventReceiver subclass sends the START action; every other receiver sends
            // RESTART.
            if (this instanceof BootEventReceiver) {
                action = "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START";
            }
            Logger.debug(TAG, "Starting dranetec core sdk service with action " + action);
            SdkCore.startService(context, ServerConfig.getInstance(context), action);
        }
    }

}
