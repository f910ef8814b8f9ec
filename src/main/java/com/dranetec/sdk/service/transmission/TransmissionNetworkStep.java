/*
 * Sends one batch of events to the configured events URL and hands back a Bolts task for the
 * pipeline. The input pair holds the events first and their database ids second. A server response
 * resolves the task with those ids so the caller can delete the rows, and an error response
 * resolves it with null. A batch that cannot be serialized, or a null or empty input, ends the
 * task with an error instead.
 */
package com.dranetec.sdk.service.transmission;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.initialization.PipelineStep;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.network.ApiRequest;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.storage.SdkPreferences;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * TransmissionNetworkStep is responsible for passing
 * L1 events to the request sender for network dispatch
 */
class TransmissionNetworkStep implements PipelineStep<Pair<List<Event>, List<Integer>>, List<Integer>> {

    private final String eventsUrl;
    private final SdkStorage sdkStorage;
    private final AuthenticatedRequestSender requestSender;

    TransmissionNetworkStep(Context context,
                            AuthenticatedRequestSender requestSender,
                            ServerConfig serverConfig) {
        this.requestSender = requestSender;
        this.eventsUrl = serverConfig.getDeviceConfig().eventsUrl;
        // Storage comes from SdkStorage.getInstance over new preferences and is used here only to
        // read the device id.
        this.sdkStorage = SdkStorage.getInstance(new SdkPreferences(context));
    }

    @Override
    public Task<List<Integer>> execute(final Pair<List<Event>, List<Integer>> input) {

        Logger.info("TransmissionNetworkStep", "executing network step for sending L1 event to server at " + eventsUrl);

        // A null or empty input fails the task with a null error and sends nothing.
        if(input!=null && input.first.size() > 0) {
            final TaskCompletionSource<List<Integer>> completionSource = new TaskCompletionSource<>();
            ApiRequest request = ApiRequest.createEventsRequest(
                "TransmissionNetworkStep",
                eventsUrl,
                sdkStorage.getDeviceId(),
                input.first,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // Any successful response counts, and its body is not read.
                        Logger.info("TransmissionNetworkStep", "post events network request succeeded ");
                        // Pass ids of the sent events so that TransmissionPipeline deletes them from the db
                        completionSource.setResult(input.second);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The status code and body are logged only when the error carries a
                        // network response; the body is decoded as UTF-8.
                        if(error != null && error.networkResponse!=null) {
                            String data = error.networkResponse.data != null ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "null";
                            Logger.error("TransmissionNetworkStep", "post events network request failed with code " + error.networkResponse.statusCode + ", with data: " + data);
                        }
                        // Errors resolve with null rather than failing the task, so the caller
                        // gets no ids and deletes nothing.
                        completionSource.setResult(null);
                    }
                });

            // A null request from createEventsRequest is treated as a serialization failure,
            // before anything is sent.
            if(request == null) {
                return Task.forError(new IllegalArgumentException("Cannot serialize events"));
            }
            requestSender.sendAuthenticatedRequest(request);
            Logger.info("TransmissionNetworkStep", "Scheduled transmission for L1 events: " + input.first);
            // This task completes only when one of the listeners above runs.
            return completionSource.getTask();
        } else {
            Logger.error("TransmissionNetworkStep", "no events to send as the size is 0");
            return Task.forError(null);
        }
    }
}
