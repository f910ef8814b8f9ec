package com.dranetec.sdk.models;

import a.h;
import a.j;
import a.k;

import android.content.Context;
import android.util.Pair;

import com.b.a.p;
import com.b.a.u;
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
    private final AuthenticatedRequestSender mNetworkManager;
    private final SdkStorage coreSDKState;

    public OneTimeNotificationsProducer(EventFactory eventFactory, Context context,
                                        AuthenticatedRequestSender networkManager,
                                        ServerConfig config) {
        mEventFactory = eventFactory;
        mContext = context;
        mConfig = config;
        mNetworkManager = networkManager;
        // The device id sent with every events request is read from this storage.
        this.coreSDKState = SdkStorage.getInstance(new SdkPreferences(mContext));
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
     * outageEvent is used unchanged as the health value.
     */
    public void sendLocationPermissionEvent(String outageEvent, String hint) {
        Logger.debug(TAG, "Received L0 permission event with value " + outageEvent + ", with hint " + hint);
        Event event = mEventFactory.getHealthEvent(outageEvent, hint);
        sendEvent(event);
    }

    /* L1 EVENT */

    private void sendEvent(final Event event1) {
        // The new event is written first, and the request batch is then read back from the
        // database. So the request carries whatever getLastEvents returns, up to eventBatchSize,
        // and not only event1.
        writeEventToDatabase(event1)
                .b(new h<Event, j<Pair<List<Event>, List<Integer>>>>() {
            @Override
            public j<Pair<List<Event>, List<Integer>>> then(j<Event> task) {
                return getFromDatabase(task.f());
            }
        }).b(new h<Pair<List<Event>, List<Integer>>, j<List<Integer>>>() {
            @Override
            public j<List<Integer>> then(j<Pair<List<Event>, List<Integer>>> task) {
                return sendEventsToBackend(task.f());
            }
        }).d(new h<List<Integer>, j<Void>>() {
            @Override
            public j<Void> then(j<List<Integer>> task) {
                return removeSubmittedEventsFromStorage(task.f());
            }
        }).a(new h<Void, Void>() {
            @Override
            public Void then(j<Void> task) {
                // Only logs here. The warning names the event type.
                if (task.g() != null) {
                    Logger.warn(TAG, event1.type + "submission failed with error " + task.g().getLocalizedMessage());
                }
                return null;
            }
        });
    }

    private j<Event> writeEventToDatabase(Event event) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        dbHelper.addEvent(event);

        return j.a(event);
    }

    private j<Pair<List<Event>, List<Integer>>> getFromDatabase(Event event) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        // The batch size comes from the device config at call time, so a config change affects the
        // next send.
        Pair<List<Event>, List<Integer>> pair = dbHelper.getLastEvents(mConfig.getDeviceConfig().eventBatchSize);
        return j.a(pair);
    }

    private j<List<Integer>> sendEventsToBackend(final Pair<List<Event>, List<Integer>> events) {
        final k<List<Integer>> submission = new k<>();
        ApiRequest request = ApiRequest.createEventsRequest(TAG, mConfig.getDeviceConfig().eventsEndpoint, coreSDKState.getDeviceId(), events.first,
                new p.b_2<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // events.second holds the row ids of the batch just sent. They are the ids
                        // later passed to removeSubmittedEventsFromStorage, so the delete touches
                        // only rows from this request.
                        submission.b(events.second);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        // error.a may be null, and then the log shows "null".
                        Logger.debug(TAG, "One time event (command) submission failed with code " +
                                (error.a != null ? error.a.a : "null"));
                        submission.b(new Exception("submission failed"));
                    }
                });
        if (request != null) {
            mNetworkManager.sendAuthenticatedRequest(request);
            Logger.debug(TAG, "Scheduled transmission for L1 event " + events.first.toString());
        } else {
            // When the request cannot be built, nothing is sent, and an IllegalArgumentException
            // is returned in place of the submission.
            return j.a(new IllegalArgumentException("Cannot serialize events"));
        }
        return submission.a();
    }

    private j<Void> removeSubmittedEventsFromStorage(List<Integer> ids) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(mContext);
        dbHelper.deleteEvents(ids);
        return j.a((Void) null);
    }
}
