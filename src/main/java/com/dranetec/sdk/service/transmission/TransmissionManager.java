package com.dranetec.sdk.service.transmission;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.initialization.InitializationCallback;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.service.events.EventsAvailableEvent;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the upload pipeline each time an EventsAvailableEvent is posted on the default EventBus.
 */
public class TransmissionManager {

    private final TransmissionPipeline pipeline;
    /**
     * Set while a run is under way, until its callback.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    public TransmissionManager(
            Context context,
            ServerConfig config,
            SdkDatabaseHelper eventStore,
            AuthenticatedRequestSender requestSender,
            SdkStorage sdkStorage) {
            
        pipeline = new TransmissionPipeline(
                context, config, eventStore, requestSender, sdkStorage);

        // From here on this instance receives bus events; unregister() must be called to detach
        // it.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEventsAvailableMessage(EventsAvailableEvent eventsAvailableEvent) {
        // One trigger sends batches repeatedly, because the pipeline reruns itself until the
        // database is empty. A trigger during a run is left to that run, so no row is sent twice.
        if (running.compareAndSet(false, true)) {
            dispatchEvents();
        }
    }

    /**
     * Trigger to execute transmission pipeline
     * Pipeline steps:
     * -> Bundle l1 events
     * -> Send network request to server
     * -> On success clear events from db
     */
    private void dispatchEvents() {
        pipeline.run(new InitializationCallback() {
            @Override
            public void onSuccess() {
                Logger.debug("Dispatch", "Posted event successfully");
                running.set(false);

            }

            /**
             * Pipeline is stopped when there are no l1 events to send
             * It also stops executing when there is some network failure or request serialization failure.
             * Pipeline will be resumed on addition of new events which triggers the pipeline.
             */
            @Override
            public void onFailure(Exception exception) {
                // exception is null when there is no connection, there are no events to send or
                // the request failed.
                Logger.debug("Dispatch", "Post events failed with error " + (exception!=null ? exception.toString() : "null"));
                running.set(false);
            }
        });
    }

    /**
     * Unregisters this listener from EventBus
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }
}
