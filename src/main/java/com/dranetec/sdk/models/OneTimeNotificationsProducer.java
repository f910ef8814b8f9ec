/*
 * Reports tracking pause and resume and permission changes to the backend as health events. Each
 * send stores the new event in the SQLite helper, then reads back the latest batch of stored
 * events with their row ids. It posts that batch through the authenticated request sender and
 * deletes those rows after a successful response. The steps are chained as Bolts tasks. The
 * database steps run synchronously and are wrapped in completed tasks, and only the network step
 * completes later, through Volley callbacks. sdkStorage supplies the device id put into each
 * request.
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

import java.util.List;

/**
 * Helper class for producing and sending one-time commands to backend
 */
public class OneTimeNotificationsProducer {

    private static final String TAG = "OneTimeNotificationsProducer";
    private final ServerConfig mConfig;
    private final EventFactory mEventFactory;
    private final Context mContext;
    private final AuthenticatedRequestSender mRequestSender;
    private final SdkStorage sdkStorage;

    public OneTimeNotificationsProducer(EventFactory eventFactory, Context context,
                                        AuthenticatedRequestSender requestSender,
                                        ServerConfig config) {
        mEventFactory = eventFactory;
        mContext = context;
        mConfig = config;
        mRequestSender = requestSender;
        this.sdkStorage = SdkStorage.getInstance(new SdkPreferences(mContext));
    }

    public void sendTrackingPausedEvent(String hint) {
        Event event = mEventFactory.getHealthEvent(
                HealthData.TRACKING_PAUSED, hint);
        sendEvent(event);
    }

    public void sendTrackingResumedEvent(String hint) {
        Event event = mEventFactory.getHealthEvent(
                HealthData.TRACKING_RESUMED, hint);
        sendEvent(event);
    }

    /**
     * outageEvent becomes the health value as given, so callers pass one of the HealthData
     * permission constants.
     */
    public void sendLocationPermissionEvent(String outageEvent, String hint) {
        Logger.debug(TAG, "Received L0 permission event with value " + outageEvent + ", with hint " + hint);
        Event event = mEventFactory.getHealthEvent(outageEvent, hint);
        sendEvent(event);
    }

    /* L1 EVENT */

    private void sendEvent(final Event event) {
        // The new event is written first, and the request batch is then read back from the
        // database. So the request carries whatever getLastEvents returns, up to eventBatchSize,
        // and not only this event.
        writeEventToDatabase(event)
                .continueWithTask(new Continuation<Event, Task<Pair<List<Event>, List<Integer>>>>() {
            @Override
            public Task<Pair<List<Event>, List<Integer>>> then(Task<Event> task) {
                return getFromDatabase(task.getResult());
            }
        }).continueWithTask(new Continuation<Pair<List<Event>, List<Integer>>, Task<List<Integer>>>() {
            @Override
            public Task<List<Integer>> then(Task<Pair<List<Event>, List<Integer>>> task) {
                return sendEventsToBackend(task.getResult());
            }
        }).onSuccessTask(new Continuation<List<Integer>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<List<Integer>> task) {
                return removeSubmittedEventsFromStorage(task.getResult());
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // continueWith runs whether or not the chain failed. A failure is only logged, and
                // nothing is retried here.
                if (task.getError() != null) {
                    Logger.warn(TAG, event.type + "submission failed with error " + task.getError().getLocalizedMessage());
                }
                return null;
            }
        });
    }

    /**
     * The insert runs on the calling thread, before sendEvent returns.
     */
    private Task<Event> writeEventToDatabase(Event event) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        dbHelper.addEvent(event);

        return Task.forResult(event);
    }

    private Task<Pair<List<Event>, List<Integer>>> getFromDatabase(Event event) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        // The pair's first list holds the events to send, and its second list holds the database
        // ids used later for deletion. The batch size comes from the device config.
        Pair<List<Event>, List<Integer>> pair = dbHelper.getLastEvents(mConfig.getDeviceConfig().eventBatchSize);
        return Task.forResult(pair);
    }

    private Task<List<Integer>> sendEventsToBackend(final Pair<List<Event>, List<Integer>> events) {
        // The completion source turns Volley's callbacks into a Task. It resolves with the batch's
        // ids on success and with a generic exception on any error response.
        final TaskCompletionSource<List<Integer>> submission = new TaskCompletionSource<>();
        ApiRequest request = ApiRequest.createEventsRequest(TAG, mConfig.getDeviceConfig().eventsUrl, sdkStorage.getDeviceId(), events.first,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        submission.setResult(events.second);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error.networkResponse may be null, and then the log shows "null".
                        Logger.debug(TAG, "One time event (command) submission failed with code " +
                                (error.networkResponse != null ? error.networkResponse.statusCode : "null"));
                        // The status code is only logged, and the exception raised carries no
                        // detail about it.
                        submission.setError(new Exception("submission failed"));
                    }
                });
        if (request != null) {
            mRequestSender.sendAuthenticatedRequest(request);
            Logger.debug(TAG, "Scheduled transmission for L1 event " + events.first.toString());
        } else {
            // A null request means nothing is sent, and the chain fails at once, so no events are
            // deleted.
            return Task.forError(new IllegalArgumentException("Cannot serialize events"));
        }
        return submission.getTask();
    }

    private Task<Void> removeSubmittedEventsFromStorage(List<Integer> ids) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        dbHelper.deleteEvents(ids);
        // Finishes at once with a null result, since the delete call is synchronous.
        return Task.forResult(null);
    }
}
