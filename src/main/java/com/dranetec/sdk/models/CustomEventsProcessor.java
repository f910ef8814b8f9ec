package com.dranetec.sdk.models;

import a.h;
import a.j;
import a.k;

import android.content.Context;
import android.util.Pair;

import com.b.a.p;
import com.b.a.u;
import com.google.gson.o;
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

/**
 * Stores custom events in the database and sends them to the server in batches of at most 50.
 */
public class CustomEventsProcessor {
    private final static String TAG = CustomEventsProcessor.class.getSimpleName();
    /**
     * Each pass reads one batch. For example, 120 stored events need three calls to sendEvent
     * before all have been read.
     */
    private static final int CUSTOM_EVENTS_BATCH_SIZE = 50;

    private final Context mContext;
    private final ServerConfig mConfig;
    private final SdkStorage coreSDKState;
    private final AuthenticatedRequestSender mNetworkManager;


    public CustomEventsProcessor(Context context, AuthenticatedRequestSender networkManager, ServerConfig config) {
        mContext = context;
        mConfig = config;
        mNetworkManager = networkManager;
        coreSDKState = SdkStorage.getInstance(new SdkPreferences(mContext));

        // send events already stored in the database
        sendEvent(null);
    }

    public void createEvent(Map<String, Object> map) {
        sendEvent(new CustomEvent(map));
    }

    /**
     * Writes the event, if there is one, before reading, so it goes out in the same batch as
     * events stored earlier.
     */
    void sendEvent(final CustomEvent event) {
        Logger.debug(TAG, "sending custom event " + event);

        writeEventToDatabase(event)
                .d(new h<CustomEvent, j<Pair<List<CustomEvent>, List<Integer>>>>() {
                    @Override
                    public j<Pair<List<CustomEvent>, List<Integer>>> then(j<CustomEvent> task) {
                        return getFromDatabase();
                    }
                })
                .d(new h<Pair<List<CustomEvent>, List<Integer>>, j<List<Integer>>>() {
                    @Override
                    public j<List<Integer>> then(j<Pair<List<CustomEvent>, List<Integer>>> task) {
                        return sendEventsToBackend(task.f());
                    }
                })
                .d(new h<List<Integer>, j<Void>>() {
                    @Override
                    public j<Void> then(j<List<Integer>> task) {
                        Logger.debug(TAG, "networking step succeeded. removing events from database");
                        return removeSubmittedEventsFromStorage(task.f());
                    }
                }).a(new h<Void, Void>() {
            @Override
            public Void then(j<Void> task) {
                if (task.g() != null) {
                    Exception exception = task.g();
                    // ConcurrentModificationException serves only as the "nothing stored" marker
                    // from getFromDatabase. Throwing it anywhere else in the chain would log a
                    // real failure as "No custom events found".
                    if (exception instanceof u || exception instanceof ConcurrentModificationException) {
                        if (exception instanceof u) {
                            Logger.warn(TAG, "Custom event submission failed with error " + task.g().getLocalizedMessage());
                        } else {
                            Logger.debug(TAG, "No custom events found for submission");
                        }
                    } else {
                        // Any other failure, including an error response or events that cannot be
                        // serialized, is logged as an error.
                        Logger.error(TAG, "Cannot create custom event " + event);
                    }
                }
                return null;
            }
        });
    }

    private j<CustomEvent> writeEventToDatabase(CustomEvent event) {
        // a null event only triggers sending of the events already stored in the database
        if (event == null) {
            return j.a((CustomEvent) null);
        } else {
            SdkDatabaseHelper.getInstance(mContext).addCustomEvent(event);
            return j.a(event);
        }
    }

    private j<Pair<List<CustomEvent>, List<Integer>>> getFromDatabase() {
        Pair<List<CustomEvent>, List<Integer>> events = SdkDatabaseHelper.getInstance(mContext).getLastCustomEvents(CUSTOM_EVENTS_BATCH_SIZE);
        // A missing or empty result becomes a failed task carrying the empty-database marker.
        if (events == null || events.first.isEmpty()) {
            return j.a(new ConcurrentModificationException("event isn't found in database"));
        } else {
            return j.a(events);
        }
    }

    private j<List<Integer>> sendEventsToBackend(final Pair<List<CustomEvent>, List<Integer>> events) {
        ApiRequest request;
        // Completed from the network callbacks, so the returned task finishes only when the server
        // answers.
        final k<List<Integer>> submission = new k<>();
        // the request is null when the events can't be serialized
        request = ApiRequest.createCustomEventsRequest(TAG,
                mConfig.getDeviceConfig().getEndpoint(),
                coreSDKState.getDeviceId(),
                events.first,
                new p.b_2<o>() {
                    @Override
                    public void onResponse(o response) {
                        Logger.debug(TAG, "onResponse");
                        // Success yields the storage ids of exactly this batch. Events added while
                        // the request was in flight are therefore not removed.
                        submission.b(events.second);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        Logger.debug(TAG, "One time event (command) submission failed with code " + (error.a != null ? error.a.a : "null"));
                        // Every error response fails the task with a plain Exception. The status
                        // code is only logged.
                        submission.b(new Exception("submission failed"));
                    }
                });

        if (request == null) {
            return j.a(new IllegalArgumentException("Cannot serialize events"));
        }

        mNetworkManager.sendAuthenticatedRequest(request);
        Logger.debug(TAG, "Scheduled transmission for custom events " + events.first.toString());

        return submission.a();
    }

    private j<Void> removeSubmittedEventsFromStorage(List<Integer> storageIds) {
        Logger.debug(TAG, "Removing custom events from db for ids " + storageIds);
        // Deletes by storage id, not by event id.
        SdkDatabaseHelper.getInstance(mContext).deleteCustomEvents(storageIds);
        return j.a((Void) null);
    }
}
