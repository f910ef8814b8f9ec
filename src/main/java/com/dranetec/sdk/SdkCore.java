/*
 * Holds the SDK's process-wide core, a lazily created singleton that owns the application context,
 * the persisted SdkStorage state and the network helpers built from a ServerConfig. Creation
 * stores or replaces the publishable key and makes sure a device id exists. It then builds the
 * request sender, the one-time notification producer and the custom event processor. Tracking is
 * switched by sending START or STOP intents to DraneTecSDKService through startService, after
 * checking whether that service already runs and whether storage marks location as enabled. Static
 * variants of these steps serve callers without a core instance, such as push commands and
 * receivers; they build their own helpers from the shared SdkStorage singleton.
 */
package com.dranetec.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.initialization.DeviceRegistrationStep;
import com.dranetec.sdk.initialization.DeviceStateSyncStep;
import com.dranetec.sdk.initialization.InitializationPipeline;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.CustomEventsProcessor;
import com.dranetec.sdk.models.EventFactory;
import com.dranetec.sdk.models.OneTimeNotificationsProducer;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.permissions.PermissionState;
import com.dranetec.sdk.permissions.PermissionsRequestStep;
import com.dranetec.sdk.service.DraneTecSDKService;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class providing interface for SDK api
 */
public class SdkCore {

    private static final String TAG = "SdkCore";

    /**
     * Written once under the class lock in getOrCreate; volatile so other threads see the fully
     * constructed core. The core keeps the application context when one is available.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SdkCore instance;

    /**
     * Passes no context or key, so it never creates the core; it returns null until getOrCreate
     * has succeeded once.
     */
    static SdkCore getInstance() {
        return getOrCreate(null, null);
    }

    /**
     * Copied into SdkStorage's ready flag when the core is constructed; changing it afterwards
     * does not touch an existing core's storage flag.
     */
    static boolean enabled = true;

    /**
     * Double-checked creation: the core is built only when none exists, the context is non-null
     * and the key is non-empty. Otherwise the current instance, possibly null, is returned. Once a
     * core exists, later calls ignore their arguments, so a different key does not reach
     * setPublishableKey through here.
     */
    public static SdkCore getOrCreate(Context context, String publishableKey) {
        if (instance == null && context != null && !TextUtils.isEmpty(publishableKey)) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore(context, publishableKey);
                }
            }
        }
        return instance;
    }

    final ErrorDispatcher errorDispatcher;
    public final SdkStorage preferences;
    private final Context appContext;
    private ServerConfig serverConfig;
    private CustomEventsProcessor customEvents;
    private OneTimeNotificationsProducer oneTimeNotifications;
    private AuthenticatedRequestSender requestSender;


    private SdkCore(Context context, String publishableKey) {
        Logger.info(TAG, "initializing core sdk provider");
        // Prefers the application context so the long-lived singleton does not hold a
        // shorter-lived context; falls back to the given one when that is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        errorDispatcher = new ErrorDispatcher(appContext);
        preferences = SdkStorage.getInstance(new SdkPreferences(appContext));
        preferences.setReady(enabled);
        // The key must be stored before initServices, which builds the network helpers only when a
        // stored key is present.
        setPublishableKey(publishableKey);
        initServices(ServerConfig.getInstance(appContext));
    }

     SdkCore setPublishableKey(String publishableKey) {
        // Normalized first so quote marks around the key do not count as a change: "'abc'" and
        // "abc" both compare as abc.
        String formattedKey = extractPublishableKey(publishableKey);
        String storedPublishableKey = preferences.getPublishableKey();
        if (storedPublishableKey == null) {
            preferences.setPublishableKey(formattedKey);
        } else if (!storedPublishableKey.equals(formattedKey)) {
            // publishable key changed, SDK needs to be reinitialized
            preferences.setSdkInitialized(false);
            preferences.setAuthToken(null);
            preferences.setPublishableKey(formattedKey);
            preferences.clearDeviceId();
            preferences.setDeviceInfoVersion(0);
        }
        // Runs after the key is written because on API 26 and later the device id is derived from
        // the stored key. After a key change, the id cleared above is generated again here from
        // the new key.
        preferences.initDeviceIdIfEmpty(appContext);
        return this;
    }

    SdkCore initServices(ServerConfig config) {
        // Without a stored key the helper fields keep their earlier values, which are null on a
        // fresh core.
        if (preferences.getPublishableKey() != null) {
            this.serverConfig = config;
            this.requestSender = new AuthenticatedRequestSender(appContext, preferences, config);
            this.oneTimeNotifications = new OneTimeNotificationsProducer(new EventFactory(), appContext, requestSender, config);
            this.customEvents = new CustomEventsProcessor(appContext, requestSender, config);
        }
        return this;
    }

    boolean isServiceRunning() {
        return checkServiceRunning(appContext);
    }

    /**
     * Scans the system's running services for DraneTecSDKService whose package matches this app's
     * package name, ignoring case; entries without a component are skipped. Returns false when the
     * ActivityManager or its list is unavailable, so the boxed result is never null.
     */
    static Boolean checkServiceRunning(Context context) {
        ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (manager != null && manager.getRunningServices(Integer.MAX_VALUE) != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service == null || service.service == null) {
                    continue;
                }
                if (DraneTecSDKService.class.getName().equals(service.service.getClassName()) && (packageName != null && packageName.equalsIgnoreCase(service.service.getPackageName()))) {
                    return true;
                }
            }
        }

        return false;
    }

    InitializationPipeline createInitPipeline(boolean startTracking) {
        Logger.info(TAG, "starting initialization pipeline");
        return new InitializationPipeline(appContext, requestSender, serverConfig, this.preferences, startTracking);
    }

    void startTracking() {
        Logger.debug(TAG, "startTrackingService");
        startTrackingIfPermitted();
    }

    void stopTracking() {
        // The paused event is sent and the flag cleared only if tracking was marked on, so a
        // repeated stop sends no second event.
        if (preferences.isTrackingOn()) {
            oneTimeNotifications.sendTrackingPausedEvent(null);
            preferences.setTrackingOn(false);
        }
        if (isServiceRunning()) {
            // Sending poison pill message to stop service
            Logger.debug(TAG, "Sending poison pill message");
            // The stop goes out as an intent with the STOP action through startService. That call
            // first re-reads the stored key and sends nothing if it is empty.
            startService(appContext, serverConfig, "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP");
        } else {
            Logger.warn(TAG, "Tracking was already paused");
        }
    }

    void onTrackingResumed() {
        Logger.debug(TAG, "onTrackingResumed");

        if (!preferences.isSdkInitialized()) {
            Logger.error(TAG, "SDK was not initialized. Tracking isn't starting");
            // Posted sticky so a subscriber that registers later still receives the error.
            EventBus.getDefault().postSticky(
                    new TrackingErrorEvent(
                            new ErrorDetails()
                    )
            );
            return;
        }
        PermissionsRequestStep permissionsRequestStep = new PermissionsRequestStep(appContext);
        // The permission step runs through bolts, and the continuation runs once it finishes. Only
        // a successful step leads on to startTrackingIfPermitted; a faulted step is only logged.
        permissionsRequestStep.execute(null)
                .continueWith(new bolts.Continuation<Boolean, Void>() {
                    @Override
                    public Void then(bolts.Task<Boolean> task) {
                        if (task.isFaulted()) {
                            Logger.debug(TAG, "Permission step failed");
                            Exception exception = task.getError();
                            if (exception instanceof TrackingException) {
                                Logger.warn(TAG, exception.getClass().getSimpleName() + " exception on Permission step");
                            } else {
                                Logger.warn(TAG, "Unknown exception on Location step");
                            }
                        } else {
                            Logger.debug(TAG, "Location permission step success");
                            startTrackingIfPermitted();
                        }
                        return null;
                    }
                });

    }

    private void startTrackingIfPermitted() {
        // When the service already runs, nothing is restarted or re-flagged and only the error
        // dispatcher is told initialization is done.
        if (!isServiceRunning()) {
            // Runs before the stored location flag is read below, and sends a permission event
            // when PermissionState reports a change.
            checkLocationPermission(preferences, oneTimeNotifications, appContext);
            if (preferences.isLocationEnabled()) {
                Logger.debug(TAG, "Location permission present, starting SDK service");
                // The tracking flag is set and the resumed event sent before the service start is
                // requested.
                preferences.setTrackingOn(true);
                oneTimeNotifications.sendTrackingResumedEvent(null);
                startSdkForegroundService();
                errorDispatcher.notifyInitialized();
            } else {
                Logger.debug(TAG, "Not starting service due to missing permissions");
                // Error code 4 is used when the app holds location permission but storage marks
                // location disabled, and 3 when the permission itself is missing.
                int errorCode;
                if (StaticUtilsAdapter.instance.hasLocationPermission(appContext)) {
                    errorCode = 4;
                } else {
                    errorCode = 3;
                }
                EventBus.getDefault()
                        .postSticky(new TrackingErrorEvent(
                                new ErrorDetails(errorCode)
                        ));
            }
        } else {
            Logger.debug(TAG, "Tracking state doesn't changed");
            errorDispatcher.notifyInitialized();
        }
    }

    /**
     * Does nothing when no publishable key is stored. Otherwise it makes sure a core exists with
     * helpers for this config. It then sends an intent carrying the config, the stored
     * notification title, body, icons and pending intent, and the last checked time.
     */
    static void startService(Context context, ServerConfig config, String action) {
        SdkStorage sdkStorage = SdkStorage.getInstance(new SdkPreferences(context));
        String publishableKey = sdkStorage.getPublishableKey();
        if (TextUtils.isEmpty(publishableKey)) {
            return;
        }
        SdkCore.getOrCreate(context, publishableKey)
                .initServices(config); // Initializing services if started from receiver, e.g. boot receiver
        Logger.info(TAG, "starting dranetec service");
        Intent serviceIntent = new Intent(context, DraneTecSDKService.class);
        serviceIntent.putExtra("com.dranetec.config", config);
        serviceIntent.putExtra("notification_title", sdkStorage.getNotificationTitle());
        serviceIntent.putExtra("notification_body", sdkStorage.getNotificationBody());
        serviceIntent.putExtra("large_icon_id", sdkStorage.getLargeIconId());
        serviceIntent.putExtra("small_icon_id", sdkStorage.getSmallIconId());
        serviceIntent.putExtra("notification_pending_intent", sdkStorage.getNotificationPendingIntent());
        serviceIntent.putExtra("last_active", sdkStorage.getLastCheckedTime());

        serviceIntent.setAction(action);

        // From API 26 a foreground service start is used, except in instant apps, which take the
        // plain startService path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !(com.google.android.gms.common.wrappers.InstantApps.isInstantApp(context))) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * The permission event is sent only when the state changed; syncPermissions runs afterwards in
     * either case.
     */
    static void checkLocationPermission(SdkStorage sdkStorage, OneTimeNotificationsProducer eventsProducer, Context context) {
        PermissionState permissionState = new PermissionState(sdkStorage, context);
        if (permissionState.hasChanged()) {
            eventsProducer.sendLocationPermissionEvent(permissionState.getChangeReason(), permissionState.getEventName());
        }
        permissionState.syncPermissions();
    }

    private void startSdkForegroundService() {
        Logger.debug(TAG, "startSDKForegroundService");
        startService(appContext, serverConfig, "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START");
    }

    /**
     * Strips an optional single-quote, double-quote, single-quote sequence at each end and keeps
     * the middle only if it holds no quote characters. Examples: "\"abc\"" gives abc; "a'b" fails
     * to match and gives ""; "" also gives "" because the group needs at least one character.
     */
    static String extractPublishableKey(String publishableKey) {
        Matcher matcher = Pattern.compile("^'?\"?'?([^'\"]+)'?\"?'?$")
                .matcher(publishableKey);
        if (matcher.matches()) {
            publishableKey = matcher.group(1);
        } else {
            publishableKey = "";
        }
        return publishableKey;
    }

    void runResumePipeline() {
        // Device state sync runs only once the SDK is marked initialized; otherwise the call does
        // nothing.
        if (preferences.isSdkInitialized()) {
            new DeviceStateSyncStep(appContext, requestSender, preferences, serverConfig)
                    .execute(null);
        }
    }

    void createEvent(Map<String, Object> data) {
        // Throws rather than queueing, so callers must wait until initialization has completed.
        if (!preferences.isSdkInitialized()) {
            throw new IllegalStateException("SDK wasn't initialized");
        }
        customEvents.createEvent(data);
    }

    void setKeyAndMetadata(String name, String metaData) {
        // Both values are stored before the registration step runs, and that step is given the
        // same storage.
        preferences.setKeyMetaData(metaData);
        preferences.setKeyName(name);
        new DeviceRegistrationStep(appContext, requestSender, preferences, serverConfig)
                .execute(null);
    }

    /**
     * Only clears SdkStorage's in-memory ready flag; no tracking flag or service is touched here.
     */
    void disable() {
        preferences.setReady(false);
    }

    /**
     * The token is always stored. Device registration starts only when a publishable key exists,
     * using helpers built here rather than the core instance.
     */
    static void setPushToken(Context context, String token) {
        Log.d(TAG, "setPushToken: setting new token");
        SdkStorage sdkStorage = SdkStorage.getInstance(new SdkPreferences(context));
        sdkStorage.setPushToken(token);

        if (!TextUtils.isEmpty(sdkStorage.getPublishableKey())) {
            ServerConfig serverConfig = ServerConfig.getInstance(context);
            AuthenticatedRequestSender requestSender = new AuthenticatedRequestSender(context, sdkStorage, serverConfig);

            DeviceRegistrationStep deviceRegistrationStep = new DeviceRegistrationStep(context, requestSender, sdkStorage, serverConfig);
            deviceRegistrationStep.execute(null);

        }
    }

    /**
     * Works without an SdkCore instance, so it builds its own request sender and event producer.
     * The resumed event is tagged "push.start", and the START intent is sent even when the service
     * already runs.
     */
    static void startTrackingFromRemoteCommand(Context context, SdkStorage sdkStorage) {
        if (!sdkStorage.isSdkInitialized()) {
            Log.w(TAG, "startTrackingFromRemoteCommand: SDK wasn't initialized");
            return;
        }

        if (!sdkStorage.isTrackingOn()) {
            sdkStorage.setTrackingOn(true);
        }

        ServerConfig serverConfig = ServerConfig.getInstance(context);

        OneTimeNotificationsProducer eventsProducer = new OneTimeNotificationsProducer(new EventFactory(), context, new AuthenticatedRequestSender(context, sdkStorage, serverConfig), serverConfig);
        checkLocationPermission(sdkStorage, eventsProducer, context);
        eventsProducer.sendTrackingResumedEvent("push.start");
        startService(context, serverConfig, "com.dranetec.sdk.service.DraneTecSdkService.ACTION_START");
    }

    /**
     * Mirrors the start command: it clears the tracking flag, checks permissions, sends a paused
     * event tagged "push.stop" and sends the STOP intent. Unlike stopTracking, it does not check
     * whether the service runs before sending STOP.
     */
    static void stopTrackingFromRemoteCommand(Context context, SdkStorage sdkStorage) {
        if (!sdkStorage.isSdkInitialized()) {
            Log.w(TAG, "stopTrackingFromRemoteCommand: SDK wasn't initialized");
            return;
        }

        if (sdkStorage.isTrackingOn()) {
            sdkStorage.setTrackingOn(false);
        }

        ServerConfig serverConfig = ServerConfig.getInstance(context);

        OneTimeNotificationsProducer eventsProducer = new OneTimeNotificationsProducer(new EventFactory(), context,
                new AuthenticatedRequestSender(context, sdkStorage, serverConfig),
                serverConfig);
        checkLocationPermission(sdkStorage, eventsProducer, context);
        eventsProducer.sendTrackingPausedEvent("push.stop");

        startService(context, serverConfig, "com.dranetec.sdk.service.DraneTecSdkService.ACTION_STOP");
    }
}
