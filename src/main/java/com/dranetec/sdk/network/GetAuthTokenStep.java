package com.dranetec.sdk.network;

import a.j;
import a.k;

import android.util.Base64;

import com.b.a.p;
import com.b.a.u;
import com.google.gson.l;
import com.google.gson.o;
import com.dranetec.sdk.ErrorDetails;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.TrackingException;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.initialization.PipelineStep;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import org.greenrobot.eventbus.c_2;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Pipeline step that yields an auth token. It reuses the stored token and otherwise requests a new
 * one using the publishable key.
 */
public class GetAuthTokenStep implements PipelineStep<Void, String> {
    private static final String TAG = "b";

    private final SdkStorage sdk;
    private final String publishableKey;
    private final String url;
    private final AuthenticatedRequestSender requestSender;

    public GetAuthTokenStep(SdkStorage sdk,
                            ServerConfig config,
                            AuthenticatedRequestSender requestSender) {
        this.sdk = sdk;
        // The key is read once at construction, so a key changed later in storage is not seen by
        // this instance.
        this.publishableKey = sdk.getPublishableKey();
        this.url = config.authenticateUrl;
        this.requestSender = requestSender;
    }

    @Override
    public j<String> execute(Void input) {
        Logger.debug(TAG, "executing get auth token step for url " + url);
        // With no publishable key, no request is sent and the step fails with PermissionException.
        if (this.publishableKey == null || this.publishableKey.isEmpty()) {
            return j.a(new TrackingException.PermissionException());
        }

        String authToken = sdk.getAuthToken();
        // Any non-empty stored token is returned without checking that it is still valid. After a
        // 401 the stored token is cleared to "", so the next run fetches a new one.
        if (authToken != null && !authToken.equals("")) {
            Logger.debug(TAG, "auth token already present");
            return j.a(authToken);
        }

        // fetch new auth token from our API
        final k<String> completionSource = new k<>();
        Logger.info(TAG, "requesting auth token");
        String deviceId = sdk.getDeviceId();
        Map<String, String> body = new HashMap<>();
        body.put("device_id", deviceId);
        body.put("scope", "generation");
        // The request body is {"device_id": <id>, "scope": "generation"}.
        l eventBodyJson = StaticUtilsAdapter.getEventGson().a(body);

        ApiRequest authTokenRequest =
            new ApiRequest(TAG, this.url, eventBodyJson, new p.b_2<o>() {
                @Override
                public void onResponse(o response) {
                    handleAuthTokenResponse(response);
                }

                public void handleAuthTokenResponse(o response) {
                    Logger.debug(TAG, "get auth token step succeeded");
                    // The token is stored before the step completes, so later runs reuse it
                    // instead of calling the endpoint again.
                    String token = extractAccessToken(response);
                    sdk.setAuthToken(token);
                    completionSource.b(token);
                }

            }, new p.a_2() {
                @Override
                public void onErrorResponse(u error) {
                    Logger.debug(TAG, "Auth token step failed with error " + ((error != null) ? error : "null"));
                    // With no error or no response, the step fails with a plain TrackingException
                    // and an error event is posted.
                    if (error == null || error.a == null) {
                        completionSource.b(new TrackingException());
                        c_2.a().c(new TrackingErrorEvent(new ErrorDetails(5)));
                    } else if (error.a.a == HttpURLConnection.HTTP_BAD_REQUEST || error.a.a == HttpURLConnection.HTTP_FORBIDDEN) {
                        String bodyString = "";
                        if (error.a.b != null) {
                            bodyString = new String(error.a.b, StandardCharsets.UTF_8);
                        }
                        c_2.a().c(new TrackingErrorEvent(new ErrorDetails(2, bodyString)));
                        if (bodyString.contains("trial ended")) {
                            completionSource.b(new TrackingException.LocationDisabledException());
                        } else {
                            completionSource.b(new TrackingException());
                            c_2.a().c(new TrackingErrorEvent(new ErrorDetails(5)));
                        }
                    } else if (error.a.a == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // A 401 from this endpoint fails the step with PermissionException.
                        c_2.a().c(new TrackingErrorEvent(new ErrorDetails(1)));
                        completionSource.b(new TrackingException.PermissionException());
                    } else {
                        completionSource.b(new TrackingException());
                        c_2.a().c(new TrackingErrorEvent(new ErrorDetails(5)));
                    }
                }
            }, 1);

        // Add Authorization header
        String encodedPublishableKey = Base64.encodeToString(String.format("%s:", this.publishableKey).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        authTokenRequest.headers.put("Authorization", "Basic " + encodedPublishableKey);
        Logger.debug(TAG, "Executing request with additional headers: " + authTokenRequest.headers.keySet().toString());

        // Sent without the Bearer and retry handling, since this request is the one that obtains
        // the token.
        requestSender.sendRequest(authTokenRequest);
        return completionSource.a();
    }

    private static String extractAccessToken(o json) {
        return json.a("access_token").b();
    }
}
