/*
 * Fetches device settings from the server at most once every five minutes and, when the reply
 * parses as a messaging-service Command, runs that command with the context. The last sync time in
 * SdkStorage gates the call: it is written before the request goes out and reset to -1 on error,
 * so a failed sync does not hold back the next attempt. The returned task is completed by the
 * Volley listeners, with a TrackingException on error.
 */
package com.dranetec.sdk.initialization;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dranetec.sdk.DraneTecMessagingService;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.TrackingException;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.ApiRequest;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.util.concurrent.TimeUnit;

public class DeviceStateSyncStep implements PipelineStep<Void, Void> {
    private final Context context;
    private final AuthenticatedRequestSender requestSender;
    private final SdkStorage sdkStorage;
    private final String url;

    public DeviceStateSyncStep(final Context context,
                               final AuthenticatedRequestSender requestSender,
                               final SdkStorage sdkStorage,
                               final ServerConfig config) {
        this.context = context;
        this.requestSender = requestSender;
        this.sdkStorage = sdkStorage;
        this.url = config.deviceSettingsUrl;
    }

    @Override
    public Task<Void> execute(Void input) {
        final String TAG = "DeviceStateSyncStep";
        Logger.info(TAG, "executing device sync step on url " + url);

        // Throttle window of 300,000 ms: with a last sync at 1,000,000, a call at 1,180,000 (three
        // minutes later) returns a completed task without a request, while one at 1,360,000 (six
        // minutes later) goes ahead.
        if (System.currentTimeMillis() - sdkStorage.getLastSyncTime() < TimeUnit.MINUTES.toMillis(5)) {
            return Task.forResult(null);
        }

        // Recorded before sending, so another run inside the next five minutes is skipped even
        // while this request is still in flight.
        sdkStorage.setLastSyncTime(System.currentTimeMillis());

        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        final ApiRequest request = ApiRequest.createRequest(TAG, url, new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        Logger.debug(TAG, "device sync step succeeded");
                        DraneTecMessagingService.Command command;

                        final Gson gson = StaticUtilsAdapter.getEventGson();

                        try {
                            command = gson.fromJson(response, DraneTecMessagingService.Command.class);
                        } catch (JsonSyntaxException e) {
                            Log.w(TAG, "response: mailformed json", e);
                            // Malformed JSON does not count as a failure: no command runs and the
                            // step still succeeds.
                            command = null;
                        }
                        if (command != null) {
                            command.executeCommand(context);
                        }
                        taskSource.setResult(null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "device sync step failed");
                        // -1 makes the elapsed time far larger than five minutes, so the next run
                        // sends again.
                        sdkStorage.setLastSyncTime(-1L);

                        if (error.networkResponse != null) {
                            Logger.debug(TAG, "Got network response code for sync request " + error.networkResponse.statusCode);
                        }

                        taskSource.setError(new TrackingException());
                    }
                });

        // The step fails at once when no request comes back, and the sync time set above stays in
        // place, so later runs wait out the window.
        if (request == null) {
            return Task.forError(new TrackingException());
        } else {
            requestSender.sendAuthenticatedRequest(request);
        }

        return taskSource.getTask();
    }
}
