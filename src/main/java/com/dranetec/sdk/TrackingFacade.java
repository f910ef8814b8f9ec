/*
 * Static entry points of the SDK. initialize configures ServerConfig, builds an SdkCore and runs
 * its init pipeline; the other methods forward to the SdkCore singleton after checking that it
 * exists. When there is no instance, the methods behave differently: addTripMarker and addMetaData
 * throw IllegalStateException, most others log and return a default, and stopTracking sets the
 * static SdkCore.enabled flag instead. Initialization results reach a TrackingCallback through
 * CallbackAdapter, which also serves as an ErrorDispatcher listener.
 */
package com.dranetec.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.initialization.InitializationCallback;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.Map;

/**
 * Tracking implementation.
 */
public class TrackingFacade {
    private static final String logTag = "TrackingFacade";
    /**
     * Options of the latest initialize call, overwritten on each call and readable from anywhere
     * in the package.
     */
    static SdkOptions currentConfig;

    public static void initialize(Context context, String publishableKey, final SdkOptions options) {
        // A null options argument falls back to SdkOptions.DEFAULT, so the option reads below need
        // no null checks.
        SdkOptions initializationConfig = options == null ? SdkOptions.DEFAULT : options;
        // The public entry takes no caller callback, so initialization results go to a callback
        // that does nothing.
        CallbackAdapter callback = new CallbackAdapter(createNoOpCallback());
        startInitialization(context, publishableKey, initializationConfig, callback);
    }

    @Deprecated
    private static void startInitialization(Context context, String publishableKey, final SdkOptions options, final CallbackAdapter callback) {
        Logger.exportLogs(context);

        Logger.debug(logTag, "initializing with pk " + publishableKey + " with tracking and permissions flags " + (options.enableLocation  ? "true, " : "false, ") + (options.enableActivity ? "true" : "false"));

        // Set before the pipeline starts, so currentConfig holds these options even if
        // initialization later fails.
        currentConfig = options;

        ServerConfig serverConfig = ServerConfig.getInstance(context);
        // TextUtils.isEmpty also covers null. An empty or null baseUrl keeps the stored or
        // resource default host. A non-empty one is persisted and rebuilds every endpoint URL.
        if (!TextUtils.isEmpty(options.baseUrl)) {
            serverConfig.setBaseApiUrl(options.baseUrl);
        }

        // enableActivity shapes the pipeline as it is created, while enableLocation is acted on
        // only after the pipeline reports success.
        SdkCore.getOrCreate(context, publishableKey)
               .setPublishableKey(publishableKey)
               .initServices(serverConfig)
               .createInitPipeline(options.enableActivity)
               .start(new InitializationCallback() {
                   @Override
                   public void onSuccess() {
                       Logger.debug(logTag, "onSuccess");
                       // Tracking starts only on success and only when location was enabled; the
                       // callback hears of success either way.
                       if (options.enableLocation){
                           SdkCore.getInstance().startTracking();
                       }
                       callback.notifySuccess();
                   }

                   @Override
                   public void onFailure(Exception e) {
                       // A TrackingException from the pipeline is passed through unchanged. Any
                       // other exception becomes a plain TrackingException with code 0, and the
                       // original is only logged.
                       if (e instanceof TrackingException) {
                           Logger.error(logTag, "Initialization failed with error " + e.getClass().getSimpleName());
                           callback.notifyFailure((TrackingException) e);
                       }
                       else {
                           Logger.error(logTag, "Got unexpected error in initialization pipeline " + e.getMessage());
                           callback.notifyFailure(new TrackingException());
                       }
                   }
               });
    }

    public static void addTripMarker(Map<String, Object> metadata) {
        Logger.info(logTag, "tripMarker with data " + metadata);
        if (SdkCore.getInstance() == null) {
            throw new IllegalStateException("SDK was not initialized, call DraneTec.initialize");
        }

        // The map is passed on as given; addMetaData, by contrast, serializes its map to JSON
        // before handing it over.
        SdkCore.getInstance().createEvent(metadata);
    }

    public static void resumeTracking() {
        Logger.debug(logTag, "resume tracking called");
        if (SdkCore.getInstance() != null) {
            // Resuming calls onTrackingResumed, not the startTracking used after initialization.
            SdkCore.getInstance().onTrackingResumed();
        }
        else {
            Logger.error(logTag, "Cannot start tracking. SDK was not initialized, call DraneTec.initialize first");
        }
    }

    public static void pauseTracking() {
        Logger.debug(logTag, "pause tracking called");
        if (SdkCore.getInstance() != null) {
            // Pausing calls the core's stopTracking. The static stopTracking below instead calls
            // disable.
            SdkCore.getInstance().stopTracking();
        }
        else {
            Logger.error(logTag, "SDK was not initialized, call DraneTec.initialize first");
        }
    }

    public static boolean isTracking() {
        Logger.info(logTag, "isTracking called");
        if (SdkCore.getInstance() != null) {
            // Reports whether the core's service is running; with no core it logs and returns
            // false.
            return SdkCore.getInstance().isServiceRunning();
        }
        else {
            Logger.error(logTag, "SDK was not initialized, call DraneTec.initialize first");
        }
        return false;
    }

    public static void sync() {
        Logger.info(logTag, "sync called");
        if (SdkCore.getInstance() != null) {
            SdkCore.getInstance().runResumePipeline();
        }
        else {
            Logger.error(logTag, "SDK was not initialized, call DraneTec.initialize first");
        }
    }

    public static void addListener(ErrorDispatcher.TrackingListener trackingListener) {
        if (SdkCore.getInstance() == null) {
            Logger.error(logTag, "SDK was not initialized, call DraneTec.initialize first");
            return;
        }
        // Before initialize, a listener is dropped with only a log line and must be added again
        // once SdkCore exists. Once added, it receives any errors held since the last start.
        SdkCore.getInstance().errorDispatcher.addListener(trackingListener);
    }

    public static void removeListener(ErrorDispatcher.TrackingListener trackingListener) {
        if (SdkCore.getInstance() == null) {
            Logger.error(logTag, "SDK was not initialized, call DraneTec.initialize first");
            return;
        }
        SdkCore.getInstance().errorDispatcher.removeListener(trackingListener);
    }

    public static String getDeviceId() {
        Logger.debug(logTag, "get device id called");
        if (SdkCore.getInstance() != null) {
            // With no core, the result is an empty string and the miss is logged at debug level
            // only.
            return SdkCore.getInstance().preferences.getDeviceId();
        }
        else {
            Logger.debug(logTag, "SDK was not initialized, call DraneTec.initialize first");
            return "";
        }
    }

    public static void addMetaData(String key, Map<String, Object> metadata) {
        Logger.info(logTag, "addMetaData called");
        if (SdkCore.getInstance() == null) {
            throw new IllegalStateException("SDK was not initialized, call DraneTec.initialize first");
        }

        // Serialized with the SDK's event Gson before being stored under key; a null map becomes
        // the JSON text null.
        String sMetadata = StaticUtilsAdapter.getEventGson().toJson(metadata);
        SdkCore.getInstance().setKeyAndMetadata(key, sMetadata);
    }

    public static void enableDebugLogging() {
        Logger.info(logTag, "enableDebugLogging called");
        // Clears the static Logger.disabled flag; nothing in this class sets it back.
        Logger.disabled = false;
    }

    private static TrackingCallback createNoOpCallback() {
        return new TrackingCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(TrackingException error) {

            }
        };
    }

    public static void stopTracking() {
        if (SdkCore.getInstance() != null) {
            // With a core, that core is disabled. Without one, the static flag is cleared, so the
            // setting is kept even before initialize runs.
            SdkCore.getInstance().disable();
        }
        else {
            SdkCore.enabled = false;
        }
    }

    /**
     * Adapts listener events to a TrackingCallback. Each notify call first calls the delegate,
     * then removes this adapter from the error dispatcher, so a later event no longer reaches it.
     */
    static class CallbackAdapter implements ErrorDispatcher.TrackingListener {
        final TrackingCallback delegate;

        CallbackAdapter(TrackingCallback delegate) {
            this.delegate = delegate;
        }

        public void notifySuccess() {
            delegate.onSuccess();
            // Unregistering needs the core's dispatcher. With no core, the delegate is still
            // called and nothing is removed.
            if (SdkCore.getInstance() == null) {
                return;
            }

            SdkCore.getInstance().errorDispatcher.removeListener(this);
        }

        public void notifyFailure(TrackingException error) {
            delegate.onFailure(error);
            if (SdkCore.getInstance() == null) {
                return;
            }

            SdkCore.getInstance().errorDispatcher.removeListener(this);
        }

        /**
         * Start and stop events leave the delegate untouched; only success and error paths
         * complete it.
         */
        @Override
        public void onStarted() {
        }

        @Override
        public void onError2(ErrorDetails error) {
            // Maps dispatcher codes back to exception types. For example, code 2 becomes
            // LocationDisabledException, and an unlisted code such as 0 becomes a base
            // TrackingException.
            if (error.code == 2) {
                notifyFailure(new TrackingException.LocationDisabledException());
            }
            else if (error.code == 1) {
                notifyFailure(new TrackingException.PermissionException());
            }
            else if (error.code == 3) {
                notifyFailure(new TrackingException.UnexpectedStateException());
            }
            else {
                notifyFailure(new TrackingException());
            }
        }

        @Override
        public void onStopped() {
        }
    }
}
