package com.dranetec.sdk.service.transmission;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.Pair;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.initialization.InitializationCallback;
import com.dranetec.sdk.initialization.PipelineStep;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.List;

/**
 * Two-step Pipeline to send L1 events to server
 * Step 1: Bundle l1 events
 * Step 2: Send l1 events to server
 * Next iteration of pipeline can be triggered again (if db has events to send), only when the
 * previous network request has completed
 */
class TransmissionPipeline {

    private final ServerConfig config;
    private final Context context;
    private final SdkDatabaseHelper eventStore;
    private final PipelineStep<Pair<List<Event>, List<Integer>>, List<Integer>> networkStep;
    private final SdkStorage sdkStorage;

    TransmissionPipeline(Context context,
                         ServerConfig config,
                         SdkDatabaseHelper eventStore,
                         AuthenticatedRequestSender requestSender,
                         SdkStorage sdkStorage) {
        this.eventStore = eventStore;
        this.context = context;
        this.config = config;
        this.networkStep = new TransmissionNetworkStep(context, requestSender, config);
        this.sdkStorage = sdkStorage;
    }

    /**
     * Checks connectivity and reads one batch of at most eventBatchSize events. It sends the
     * batch, deletes the acknowledged ids, and runs again while rows remain. No connection or an
     * empty database calls onFailure(null).
     */
    public void run(final InitializationCallback callback) {

        Logger.info("TransmissionPipeline", "executing transmission pipeline");

        if (!StaticUtilsAdapter.instance.isInternetConnected(context)) {
            Logger.warn("TransmissionPipeline", "No internet connection, cancelling events submission");
            callback.onFailure(null);
            return;
        }

        Pair<List<Event>, List<Integer>> input = eventStore.getLastEvents(config.getDeviceConfig().eventBatchSize);

        if(input.first.isEmpty()) {
            Logger.debug("TransmissionPipeline", "No events found in database");
            callback.onFailure(null);
            return;
        }

            // The next batch is read only inside this completion, so at most one request is in
            // flight.
            networkStep.execute(input).continueWith(new Continuation<List<Integer>, Task<?>>() {
                @Override
                public Task<?> then(Task<List<Integer>> task) {
                    if (task.getError() != null) {
                        callback.onFailure(task.getError());
                    } else if(task.getResult() != null) {
                        /*
                         * Go execute the same pipeline again until there are no events left in the db.
                         * When it is done, the final success callback is invoked.
                         * Events are deleted only after the server has acknowledged them.
                         */
                        List<Integer> eventIds = task.getResult();
                        // Deletes only the ids returned for this batch; events stored in the
                        // meantime stay for the next run.
                        eventStore.deleteEvents(eventIds);

                        // Update Last Event time
                        sdkStorage.updateLastEventSentAt();

                        if(eventStore.getTotalCount() > 0) {
                            Logger.info("TransmissionPipeline", "more events in db so starting transmission pipeline again");
                            // Reruns from within the completion, one batch per request, until
                            // getTotalCount reaches 0.
                            run(callback);
                        } else {
                            Logger.info("TransmissionPipeline", "no events in db so stopping transmission pipeline");
                            callback.onSuccess();
                        }
                    } else {
                        // The request failed, and its rows stay for a later run.
                        callback.onFailure(null);
                    }
                    return null;
                }
            });
    }
}
