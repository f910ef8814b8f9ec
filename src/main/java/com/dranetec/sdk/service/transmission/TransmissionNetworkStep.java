package com.dranetec.sdk.service.transmission;

import a.j;
import a.k;

import android.content.Context;
import android.util.Pair;

import com.b.a.p;
import com.b.a.u;
import com.google.gson.o;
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
    private final SdkStorage networkClient;
    private final AuthenticatedRequestSender requestQueue;

    TransmissionNetworkStep(Context context,
                            AuthenticatedRequestSender networkQueue,
                            ServerConfig serverConfig) {
        this.requestQueue = networkQueue;
        this.eventsUrl = serverConfig.getDeviceConfig().eventsUrl;
        this.networkClient = SdkStorage.getInstance(new SdkPreferences(context));
    }

    /**
     * Input pairs the events with their database row ids. The success callback passes the ids on
     * so they can be deleted; the error callback passes null, which keeps the rows.
     */
    @Override
    public j<List<Integer>> execute(final Pair<List<Event>, List<Integer>> input) {

        Logger.info("TransmissionNetworkStep", "executing network step for sending L1 event to server at " + eventsUrl);

        // A null input or an empty event list sends no request and ends with a null exception.
        if(input!=null && input.first.size() > 0) {
            final k<List<Integer>> completionSource = new k<>();
            ApiRequest request = ApiRequest.createEventsRequest(
                "TransmissionNetworkStep",
                eventsUrl,
                networkClient.getDeviceId(),
                input.first,
                new p.b_2<o>() {
                    @Override
                    public void onResponse(o response) {
                        Logger.info("TransmissionNetworkStep", "post events network request succeeded ");
                        // Pass ids of the sent events so that TransmissionPipeline deletes them from the db
                        completionSource.b(input.second);
                    }
                },
                new p.a_2() {
                    @Override
                    public void onErrorResponse(u error) {
                        if(error != null && error.a!=null) {
                            // The response body is decoded as UTF-8 only for the log line.
                            String data = error.a.b != null ? new String(error.a.b, StandardCharsets.UTF_8) : "null";
                            Logger.error("TransmissionNetworkStep", "post events network request failed with code " + error.a.a + ", with data: " + data);
                        }
                        // With no id list, nothing is deleted, and the events are sent again on a
                        // later run.
                        completionSource.b(null);
                    }
                });

            // A null request means the events could not be serialized, so no request is sent.
            if(request == null) {
                return j.a(new IllegalArgumentException("Cannot serialize events"));
            }
            // Sent only after both callbacks are bound to completionSource, so either outcome
            // completes the returned value.
            requestQueue.sendAuthenticatedRequest(request);
            Logger.info("TransmissionNetworkStep", "Scheduled transmission for L1 events: " + input.first);
            return completionSource.a();
        } else {
            Logger.error("TransmissionNetworkStep", "no events to send as the size is 0");
            return j.a((Exception) null);
        }
    }
}
