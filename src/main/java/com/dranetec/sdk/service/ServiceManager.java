/*
 * Built once per running period of DraneTecSDKService. The constructor creates the storage,
 * health-check scheduler, request sender, transmission manager and one shared event pipeline. It
 * makes one tracking service per factory id, then registers on the EventBus. startServices
 * requires an initialized SDK and tracking turned on. Pausing stops everything and unregisters; an
 * access denial only stops the services and the health check.
 */
package com.dranetec.sdk.service;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AccessDeniedEvent;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.service.events.EventPipeline;
import com.dranetec.sdk.service.healthcheck.HealthCheckScheduler;
import com.dranetec.sdk.service.transmission.TransmissionManager;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Owns the tracking services, the health-check scheduler and the transmission manager for one
 * running period of DraneTecSDKService.
 */
public class ServiceManager {

    private final HealthCheckScheduler healthCheck;
    private final SdkStorage sdkStorage;
    private final TransmissionManager transmissionManager;
    private static final String TAG = "ServiceManager";

    /**
     * A HashMap, so start and stop follow hash order, not the order of SERVICE_NAMES.
     */
    private final Map<String, TrackingService> services = new HashMap<>();

    ServiceManager(Context context, ServerConfig config) {
        this.sdkStorage = SdkStorage.getInstance(new SdkPreferences(context));
        healthCheck = new HealthCheckScheduler(context, config);

        AuthenticatedRequestSender requestSender = new AuthenticatedRequestSender(context, sdkStorage, config);
        SdkDatabaseHelper db = SdkDatabaseHelper.getInstance(context);
        // Built here but only unregistered in this class, on the pause path.
        transmissionManager = new TransmissionManager(context, config, db, requestSender, sdkStorage);

        // One pipeline instance is passed to every service created below.
        EventPipeline pipeline = new EventPipeline(db, StaticUtilsAdapter.instance, sdkStorage);
        ServiceFactory serviceFactory = new ServiceFactory();
        for (String id : ServiceFactory.SERVICE_NAMES) {
            TrackingService service = serviceFactory.createService(id, context, config, sdkStorage, pipeline);
            // Every id in SERVICE_NAMES has a factory case, so no entry is null and start and stop
            // can call it directly.
            services.put(id, service);
        }

        // Registered last, so access-denied events arrive only once all services exist.
        EventBus.getDefault().register(this);
    }

    void startServices() {
        Logger.info(TAG, "Starting SDK services");
        // The SDK must be initialized before anything runs. The exception lets
        // DraneTecSDKService stop itself.
        if (!this.sdkStorage.isSdkInitialized()) {
            Logger.error(TAG, "Cannot start services: SDK in not initialized.");
            throw new IllegalStateException("SDK is not initialized");
        }
        // With tracking off nothing starts and no exception is thrown, so the caller still treats
        // the services as running.
        if (this.sdkStorage.isTrackingOn()) {
            for (Map.Entry<String, TrackingService> entry : services.entrySet()) {
                entry.getValue().start();
            }
            // The health check starts after every service has started.
            healthCheck.start();
        } else {
            Logger.error(TAG, "Cannot start services: tracking isn't enabled.");
        }
    }

    /**
     * Services stop before the health check, mirroring startServices.
     */
    private void stopAllServices() {
        for (Map.Entry<String, TrackingService> entry : services.entrySet()) {
            entry.getValue().stop();
        }
        healthCheck.stop();
    }

    void onTrackingPaused() {
        Logger.debug(TAG, "onTrackingPaused. Stopping services");
        // Stops services and the health check before unregistering.
        stopAllServices();
        // Only the pause path unregisters the transmission manager and this manager. An access
        // denial stops services but leaves them registered.
        transmissionManager.unregister();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void handleAccessDeniedEvent(AccessDeniedEvent event) {
        Logger.debug(TAG, "Received accessDenied events. Stopping services");
        stopAllServices();
        healthCheck.stop();
    }
}
