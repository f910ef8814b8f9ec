/*
 * A foreground service driven by intent actions. onCreate shows the foreground notification.
 * onStartCommand handles stop, start and GPS-enabled events, notification updates and the config
 * extra, then builds one ServiceManager per running period, guarded by isRunning. The stop action
 * posts TrackingStopEvent, pauses the manager, stops the service and clears the flag. Notification
 * fields persist across intents, so each update overrides only the extras it supplies.
 */
package com.dranetec.sdk.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranetec.sdk.events.TrackingStartEvent;
import com.dranetec.sdk.events.TrackingStopEvent;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.service.healthcheck.ServiceRestartedEvent;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.NotificationHelper;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * Core service of the SDK which handles all functional services like {@link LocationService},
 * {@link ActivityService} and {@link HealthServiceImpl}. This is responsible for starting and
 * stopping these services.
 */
public class DraneTecSDKService extends Service {

    private static final String TAG = "DraneTecSDKService";
    /**
     * Set true only after startServices returns and cleared by stopTracking, so a repeated start
     * does not build a second ServiceManager.
     */
    private boolean isRunning = false;

    /**
     * Kept across start commands and replaced only when an intent carries the config extra.
     */
    private ServerConfig config;
    private ServiceManager serviceManager;

    /**
     * -1 marks an icon that was never supplied; it is passed unchanged to NotificationHelper.
     */
    private int smallIconId = -1;
    private int largeIconId = -1;

    private String notificationTitle = null;
    private String notificationBody = null;
    private PendingIntent notificationIntent = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();

        // No intent has arrived yet, so the notification uses the initial -1 icons and null text
        // and intent.
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand");

        // If the intent is null, there is no reason to proceed.
        if (intent == null) {
            Logger.warn(TAG, "Received null intent, service doesn't started");
            // Nothing is started, but the redelivery return code is still used.
            return START_REDELIVER_INTENT;
        }

        String serviceAction = intent.getAction();
        // Stop is handled first and returns, so a stop intent never reaches the start logic below.
        if ("com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP".equals(serviceAction)) {
            EventBus.getDefault().post(new TrackingStopEvent());
            stopTracking();
            return START_REDELIVER_INTENT;
        }
        Logger.debug(TAG, "Received intent with action " + serviceAction);

        // Only START and GPS_ENABLED post TrackingStartEvent; RESTART and UPDATE_NOTIFICATION do
        // not.
        if ("com.dranetec.sdk.service.DraneTecSdkService.ACTION_START".equals(serviceAction) ||
                "com.dranetec.sdk.service.DraneTecSdkService.ACTION_GPS_ENABLED".equals(serviceAction)) {
            EventBus.getDefault().post(new TrackingStartEvent());
        }

        // UPDATE_NOTIFICATION changes only the notification, and on a running service it stops at
        // the isRunning check.
        if ("com.dranetec.sdk.service.DraneTecSdkService.ACTION_START".equals(serviceAction) ||
                "com.dranetec.sdk.service.DraneTecSdkService.ACTION_UPDATE_NOTIFICATION".equals(serviceAction) ||
                "com.dranetec.sdk.service.DraneTecSdkService.ACTION_GPS_ENABLED".equals(serviceAction)) {
            updateNotification(intent);
        }

        // Without the extra, config keeps its previous value, which is null until some intent
        // carries it. A null extra falls back to ServerConfig.getInstance.
        if (intent.hasExtra("com.dranetec.config")) {
            config = (ServerConfig)intent.getSerializableExtra("com.dranetec.config");
            if (config == null) {
                config = ServerConfig.getInstance(getApplicationContext());
            }
        }

        Logger.debug(TAG, "HTConfig :" + StaticUtilsAdapter.getEventGson().toJson(config));
        // On a running service a new config is stored but not applied, since the existing
        // ServiceManager was built with the old one.
        if (isRunning) {
            Logger.debug(TAG, "Services already running");
            return START_REDELIVER_INTENT;
        }

        // A fresh manager per running period; its constructor creates the tracking services and
        // registers it on the EventBus.
        serviceManager = new ServiceManager(getApplicationContext(), config);
        try {
            // startServices throws IllegalStateException when the SDK is not initialized, and the
            // service then stops itself.
            serviceManager.startServices();
        } catch (IllegalStateException exception) {
            stopSelf();
            return START_REDELIVER_INTENT;
        }

        // Also set when tracking is off and startServices started nothing, because that case only
        // logs.
        isRunning = true;

        // The restart event is posted only after services started; last_active is -1 when the
        // extra is missing.
        if ("com.dranetec.sdk.service.DraneTecSdkService.ACTION_RESTART".equals(serviceAction)) {
            EventBus.getDefault()
                    .post(new ServiceRestartedEvent(intent.getLongExtra("last_active", -1)));
        }

        // START_REDELIVER_INTENT is used to send the intent to the service again
        // when the service is killed
        return START_REDELIVER_INTENT;
    }

    private void showForegroundNotification() {
        // Instant apps skip startForeground entirely.
        if (com.google.android.gms.common.wrappers.InstantApps.isInstantApp(getApplicationContext())) {
            return;
        }
        try {
            // Id 101010 is shared with updateNotification, so later updates replace this
            // notification.
            startForeground(101010,
                    NotificationHelper.buildNotification(getApplicationContext(),
                            smallIconId,
                            largeIconId,
                            notificationTitle,
                            notificationBody,
                            notificationIntent)
            );
        } catch (Exception e) {
            // A failure is only logged and the service keeps running without foreground status.
            Logger.error(TAG, "Exception occurred while startForeground: " + e);
        }
    }

    /**
     * Each extra overwrites its field only when present. Example: an intent with only
     * notification_title keeps the earlier icons, body and intent.
     */
    private void updateNotification(Intent intent) {
        if (intent.hasExtra("small_icon_id")) {
            smallIconId = intent.getIntExtra("small_icon_id", -1);
        }
        if (intent.hasExtra("large_icon_id")) {
            largeIconId = intent.getIntExtra("large_icon_id", -1);
        }
        if (intent.hasExtra("notification_title")) {
            notificationTitle = intent.getStringExtra("notification_title");
        }
        if (intent.hasExtra("notification_body")) {
            notificationBody = intent.getStringExtra("notification_body");
        }
        if (intent.hasExtra("notification_pending_intent")) {
            notificationIntent = intent.getParcelableExtra("notification_pending_intent");
        }

        // Reposted under id 101010 so it replaces the foreground notification instead of adding a
        // second one.
        NotificationHelper.showNotification(getApplicationContext(),
                smallIconId,
                largeIconId,
                notificationTitle,
                notificationBody,
                101010,
                notificationIntent);
    }

    private void stopTracking() {
        Logger.debug(TAG, "onTrackingPaused");
        // serviceManager is null when a stop arrives before any successful start.
        if (this.serviceManager != null) {
            this.serviceManager.onTrackingPaused();
        }
        stopSelf();
        // Cleared after stopSelf so a later start builds a new ServiceManager.
        isRunning = false;
    }

}
