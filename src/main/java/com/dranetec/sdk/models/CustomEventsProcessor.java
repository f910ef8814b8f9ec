/*
 * Submits custom events to the backend through a store-and-forward pipeline. Each new event is
 * first written to the SDK database, then up to 50 stored events are read back and sent in one
 * authenticated request. They are deleted by their storage ids only after the server responds. The
 * steps are chained Bolts tasks, so a failure at any step skips the remaining steps and reaches
 * the final logging continuation. Events left in the database, whether from failed sends or beyond
 * one batch, are retried on the next run, including the flush done by the constructor.
 */
package com.dranetec.sdk.models;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.ApiRequest;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;
import com.dranetec.sdk.storage.database.SdkDatabaseHelper;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public class CustomEventsProcessor {
    private final static String TAG = CustomEventsProcessor.class.getSimpleName();
    /**
     * Maximum number of stored events read and sent per pipeline run; extra events wait for later
     * runs.
     */
    private static final int CUSTOM_EVENTS_BATCH_SIZE = 50;

    private final Context mContext;
    private final ServerConfig mConfig;
    private final SdkStorage sdkStorage;
    private final AuthenticatedRequestSender mRequestSender;


    public CustomEventsProcessor(Context context, AuthenticatedRequestSender requestSender, ServerConfig config) {
        mContext = context;
        mConfig = config;
        mRequestSender = requestSender;
        sdkStorage = SdkStorage.getInstance(new SdkPreferences(mContext));

        // send events already stored in the database
        sendEvent(null);
    }

    /**
     * Wraps the map in a new CustomEvent with a fresh id and timestamp and runs the whole pipeline
     * for it.
     */
    public void createEvent(Map<String, Object> map) {
        sendEvent(new CustomEvent(map));
    }

    void sendEvent(final CustomEvent event) {
        Logger.debug(TAG, "sending custom event " + event);

        writeEventToDatabase(event)
                .onSuccessTask(new Continuation<CustomEvent, Task<Pair<List<CustomEvent>, List<Integer>>>>() {
                    @Override
                    public Task<Pair<List<CustomEvent>, List<Integer>>> then(Task<CustomEvent> task) {
                        return getFromDatabase();
                    }
                })
                .onSuccessTask(new Continuation<Pair<List<CustomEvent>, List<Integer>>, Task<List<Integer>>>() {
                    @Override
                    public Task<List<Integer>> then(Task<Pair<List<CustomEvent>, List<Integer>>> task) {
                        // The pair holds the events to send (first) and their matching database
                        // row ids (second).
                        return sendEventsToBackend(task.getResult());
                    }
                })
                .onSuccessTask(new Continuation<List<Integer>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Integer>> task) {
                        Logger.debug(TAG, "networking step succeeded. removing events from database");
                        return removeSubmittedEventsFromStorage(task.getResult());
                    }
                }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // Only errors are handled here; the three branches separate network errors, an
                // empty database and every other failure.
                if (task.getError() != null) {
                    Exception exception = task.getError();
                    if (exception instanceof VolleyError || exception instanceof ConcurrentModificationException) {
                        if (exception instanceof VolleyError) {
                            Logger.warn(TAG, "Custom event submission failed with error " + task.getError().getLocalizedMessage());
                        } else {
                            Logger.debug(TAG, "No custom events found for submission");
                        }
                    } else {
                        Logger.error(TAG, "Cannot create custom event " + event);
                    }
                }
                return null;
            }
        });
    }

    private Task<CustomEvent> writeEventToDatabase(CustomEvent event) {
        // a null event only triggers sending of the events already stored in the database
        if (event == null) {
            return Task.forResult(null);
        } else {
            SdkDatabaseHelper.getInstance(mContext).addCustomEvent(event);
            return Task.forResult(event);
        }
    }

    private Task<Pair<List<CustomEvent>, List<Integer>>> getFromDatabase() {
        Pair<List<CustomEvent>, List<Integer>> events = SdkDatabaseHelper.getInstance(mContext).getLastCustomEvents(CUSTOM_EVENTS_BATCH_SIZE);
        if (events == null || events.first.isEmpty()) {
            // An empty or missing batch is reported as a ConcurrentModificationException, so the
            // final continuation can log it as nothing to send rather than as a failure.
            return Task.forError(new ConcurrentModificationException("event isn't found in database"));
        } else {
            return Task.forResult(events);
        }
    }

    private Task<List<Integer>> sendEventsToBackend(final Pair<List<CustomEvent>, List<Integer>> events) {
        ApiRequest request;
        final TaskCompletionSource<List<Integer>> submission = new TaskCompletionSource<>();
        // the request is null when the events can't be serialized
        request = ApiRequest.createCustomEventsRequest(TAG,
                mConfig.getDeviceConfig().getCustomEventsUrl(),
                sdkStorage.getDeviceId(),
                events.first,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        Logger.debug(TAG, "onResponse");
                        // Completing with the storage ids lets the next step delete exactly the
                        // rows that were sent, not any added in the meantime.
                        submission.setResult(events.second);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug(TAG, "One time event (command) submission failed with code " + (error.networkResponse != null ? error.networkResponse.statusCode : "null"));
                        // Failing the task stops the chain before deletion, so the batch stays in
                        // the database for the next run.
                        submission.setError(new Exception("submission failed"));
                    }
                });

        if (request == null) {
            return Task.forError(new IllegalArgumentException("Cannot serialize events"));
        }

        mRequestSender.sendAuthenticatedRequest(request);
        Logger.debug(TAG, "Scheduled transmission for custom events " + events.first.toString());

        // The returned task completes later, when one of the listeners above fires.
        return submission.getTask();
    }

    /**
     * Runs only after a successful submission and returns an already completed task once it has
     * asked the database helper to delete the rows.
     */
    private Task<Void> removeSubmittedEventsFromStorage(List<Integer> storageIds) {
        Logger.debug(TAG, "Removing custom events from db for ids " + storageIds);
        SdkDatabaseHelper.getInstance(mContext).deleteCustomEvents(storageIds);
        return Task.forResult(null);
    }
}
