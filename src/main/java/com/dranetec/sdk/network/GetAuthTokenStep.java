/*
 * Supplies the bearer token for AuthenticatedRequestSender as a Bolts task. It fails at once
 * without a publishable key, completes at once with a stored non-empty token, and otherwise posts
 * a token request and completes when the response arrives. The request body holds the device id
 * and scope, and the publishable key is sent as HTTP Basic credentials. A successful token is
 * stored in SdkStorage before the task completes so later calls reuse it; each failure completes
 * the task with a TrackingException type and posts TrackingErrorEvents on the EventBus.
 */
package com.dranetec.sdk.network;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.TrackingException;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.initialization.PipelineStep;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GetAuthTokenStep implements PipelineStep<Void, String> {
    private static final String TAG = "GetAuthTokenStep";

    private final SdkStorage sdkStorage;
    private final String publishableKey;
    private final String url;
    private final AuthenticatedRequestSender requestSender;

    public GetAuthTokenStep(SdkStorage sdkStorage,
                            ServerConfig config,
                            AuthenticatedRequestSender requestSender) {
        this.sdkStorage = sdkStorage;
        // Read once here; AuthenticatedRequestSender builds a new step per request, so a changed
        // key takes effect on the next request.
        this.publishableKey = sdkStorage.getPublishableKey();
        this.url = config.authenticateUrl;
        this.requestSender = requestSender;
    }

    @Override
    public Task<String> execute(Void input) {
        Logger.debug(TAG, "executing get auth token step for url " + url);
        if (this.publishableKey == null || this.publishableKey.isEmpty()) {
            return Task.forError(new TrackingException.PermissionException());
        }

        String authToken = sdkStorage.getAuthToken();
        // Null and empty both count as no token; AuthenticatedRequestSender clears the token to
        // the empty string after a 401 to force this fetch path.
        if (authToken != null && !authToken.equals("")) {
            Logger.debug(TAG, "auth token already present");
            return Task.forResult(authToken);
        }

        // fetch new auth token from our API
        final TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        Logger.info(TAG, "requesting auth token");
        String deviceId = sdkStorage.getDeviceId();
        Map<String, String> body = new HashMap<>();
        body.put("device_id", deviceId);
        body.put("scope", "generation");
        JsonElement eventBodyJson = StaticUtilsAdapter.getEventGson().toJsonTree(body);

        ApiRequest authTokenRequest =
            new ApiRequest(TAG, this.url, eventBodyJson, new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {
                    handleAuthTokenResponse(response);
                }

                public void handleAuthTokenResponse(JsonObject response) {
                    Logger.debug(TAG, "get auth token step succeeded");
                    String token = extractAccessToken(response);
                    sdkStorage.setAuthToken(token);
                    completionSource.setResult(token);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.debug(TAG, "Auth token step failed with error " + ((error != null) ? error : "null"));
                    // No response at all, such as a timeout, fails the task with a plain
                    // TrackingException.
                    if (error == null || error.networkResponse == null) {
                        completionSource.setError(new TrackingException());
                        EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(5)));
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST || error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        String bodyString = "";
                        if (error.networkResponse.data != null) {
                            bodyString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        }
                        EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(2, bodyString)));
                        if (bodyString.contains("trial ended")) {
                            completionSource.setError(new TrackingException.LocationDisabledException());
                        } else {
                            completionSource.setError(new TrackingException());
                            EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(5)));
                        }
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(1)));
                        completionSource.setError(new TrackingException.PermissionException());
                    } else {
                        completionSource.setError(new TrackingException());
                        EventBus.getDefault().post(new TrackingErrorEvent(new ErrorDetails(5)));
                    }
                }
            }, Request.Method.POST);

        // Add Authorization header
        String encodedPublishableKey = Base64.encodeToString(String.format("%s:", this.publishableKey).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        authTokenRequest.headers.put("Authorization", "Basic " + encodedPublishableKey);
        Logger.debug(TAG, "Executing request with additional headers: " + authTokenRequest.headers.keySet().toString());

        // Sent as a plain POST, without a bearer header, through
        // AuthenticatedRequestSender.sendRequest.
        requestSender.sendRequest(authTokenRequest);
        return completionSource.getTask();
    }

    /**
     * Reads the access_token member of the response as a string.
     */
    private static String extractAccessToken(JsonObject json) {
        return json.get("access_token").getAsString();
    }
}
