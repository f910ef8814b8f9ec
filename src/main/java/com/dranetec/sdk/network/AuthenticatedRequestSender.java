/*
 * Sends ApiRequests with a bearer token, obtaining the token through GetAuthTokenStep and retrying
 * once after a 401. sendAuthenticatedRequest first checks the attempt limit, then asks the token
 * step for a stored or freshly fetched token and hands it to sendWithToken, which wraps the
 * request's error listener before queuing it. The wrapper clears the stored token and re-enters
 * sendAuthenticatedRequest, so the request's attempts field and error listener are state shared
 * between the two methods.
 */
package com.dranetec.sdk.network;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.settings.ServerConfig;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;

public class AuthenticatedRequestSender {
    private static final String TAG = "AuthenticatedRequestSender";

    private final SdkStorage sdkStorage;
    private final RequestSender requestSender;
    private final ServerConfig config;

    public AuthenticatedRequestSender(Context context, SdkStorage sdkStorage, ServerConfig config) {
        this.requestSender = new RequestSender(context);
        this.sdkStorage = sdkStorage;
        this.config = config;
    }

    public void sendAuthenticatedRequest(final ApiRequest request) {
        // Trace with maxAttempts 2: the first send has attempts 0; a 401 raises it to 1 and
        // resends; a second 401 raises it to 2, and this check then reports a synthetic 401 to the
        // original error listener instead of sending a third time.
        if (request.maxAttempts.equals(request.attempts)) {
            NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null, false, 0, null);
            VolleyError error = new VolleyError(response);
            request.getErrorListener().onErrorResponse(error);
            return;
        }

        new GetAuthTokenStep(sdkStorage, config, this).execute(null).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) {
                return handleAuthTokenResult(task);
            }

            public Task<String> handleAuthTokenResult(Task<String> task) {
                if (task.getError() != null) {
                    if (task.getError() instanceof VolleyError) {
                        VolleyError error = (VolleyError) task.getError();
                        // A 403 posts AccessDeniedEvent and does not call the request's error
                        // listener.
                        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            Logger.error(TAG, "Stopping SDK since current publishable key is no longer valid");
                            EventBus.getDefault().post(new AccessDeniedEvent());
                        } else {
                            Logger.warn(TAG, "Error while fetching auth token");
                            request.getErrorListener().onErrorResponse(error);
                        }
                    } else {
                        // Other failures, such as the token step's own exceptions, reach the
                        // request's error listener as an error without a response.
                        Logger.warn(TAG, "Unknown network error: " + task.getError());
                        request.getErrorListener().onErrorResponse(new VolleyError(task.getError()));
                    }
                } else if (task.getResult() != null) {
                    String token = task.getResult();
                    sendWithToken(request, token);
                }
                return null;
            }
        });
    }

    private void sendWithToken(ApiRequest request, final String token) {
        // put replaces the header from an earlier attempt, so a resend carries only the new token.
        request.headers.put("Authorization", "Bearer " + token);
        final Response.ErrorListener originalListener = request.getErrorListener();
        // The wrapper turns a 401 into a token refresh and resend, handing the listener that was set
        // before back to the request first, so wrappers do not nest. Every other error, including a
        // missing response, goes to that listener.
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Logger.error(TAG, "invalid auth token");
                        // Storing an empty string makes GetAuthTokenStep treat the token as absent
                        // and fetch a new one on the resend.
                        sdkStorage.setAuthToken("");
                        request.setErrorListener(originalListener);
                            request.attempts = request.attempts + 1;
                        sendAuthenticatedRequest(request);
                    } else {
                        originalListener.onErrorResponse(error);
                    }
                } else {
                    originalListener.onErrorResponse(error);
                }
            }
        });
        // Uses the request's own method, unlike sendRequest below, which always posts.
        this.requestSender.sendRequest(request, request.method);
    }

    /**
     * Sends without a bearer token; GetAuthTokenStep uses it for the token request itself, which
     * carries its own Basic header.
     */
    void sendRequest(ApiRequest request) {
        requestSender.sendRequest(request, Request.Method.POST);
    }
}
