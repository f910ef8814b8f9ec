package com.dranetec.sdk.network;

import a.h;
import a.j;

import android.content.Context;

import com.b.a.k;
import com.b.a.p;
import com.b.a.u;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.settings.ServerConfig;

import org.greenrobot.eventbus.c_2;

import java.net.HttpURLConnection;

/**
 * Sends requests with a Bearer token, fetching the token first. After a 401 it clears the token
 * and resends.
 */
public class AuthenticatedRequestSender {
    private static final String TAG = "d";

    private final SdkStorage sdk;
    private final RequestSender requestSender;
    private final ServerConfig config;

    public AuthenticatedRequestSender(Context context, SdkStorage sdk, ServerConfig config) {
        this.requestSender = new RequestSender(context);
        this.sdk = sdk;
        this.config = config;
    }

    public void sendAuthenticatedRequest(final ApiRequest request) {
        // Once attempts reaches maxAttempts, the caller gets a synthetic 401 instead of another
        // send. For example, attempts 0 gets a 401 and becomes 1, gets another 401 and becomes 2,
        // and sending stops.
        if (request.maxAttempts.equals(request.attempts)) {
            com.b.a.k response = new com.b.a.k(HttpURLConnection.HTTP_UNAUTHORIZED, null, false, 0, null);
            u error = new u(response);
            request.getErrorListener().onErrorResponse(error);
            return;
        }

        // The token step returns a stored token when one exists, so only the first call, or a call
        // after a 401, reaches the auth endpoint.
        new GetAuthTokenStep(sdk, config, this).execute(null).b(new h<String, Object>() {
            @Override
            public Object then(j<String> task) {
                return handleAuthTokenResult(task);
            }

            public j<String> handleAuthTokenResult(j<String> task) {
                if (task.g() != null) {
                    if (task.g() instanceof u) {
                        u error = (u) task.g();
                        // A 403 posts AccessDeniedEvent instead of notifying the request's error
                        // listener.
                        if (error.a != null && error.a.a == HttpURLConnection.HTTP_FORBIDDEN) {
                            Logger.error(TAG, "Stopping SDK since current publishable key is no longer valid");
                            c_2.a().c(new AccessDeniedEvent());
                        } else {
                            Logger.warn(TAG, "Error while fetching auth token");
                            request.getErrorListener().onErrorResponse(error);
                        }
                    } else {
                        // Other failures are only logged. The request is dropped and neither
                        // listener is called.
                        Logger.warn(TAG, "Unknown network error: " + task.g());
                    }
                } else if (task.f() != null) {
                    String token = task.f();
                    sendWithToken(request, token);
                }
                return null;
            }
        });
    }

    private void sendWithToken(ApiRequest request, final String token) {
        // The headers map stays with the request, so on a resend this header is overwritten with
        // the new token.
        request.headers.put("Authorization", "Bearer " + token);
        final p.a_2 originalListener = request.getErrorListener();
        // The wrapper turns a 401 into a token refresh and resend. Every other error, including a
        // missing response, goes to the listener that was set before.
        request.setErrorListener(new p.a_2() {
            @Override
            public void onErrorResponse(u error) {
                if (error != null && error.a != null) {
                    if (error.a.a == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Logger.error(TAG, "invalid auth token");
                        // An empty token makes GetAuthTokenStep treat it as absent and fetch a new
                        // one.
                        sdk.setAuthToken("");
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
        this.requestSender.sendRequest(request, request.method);
    }

    void sendRequest(ApiRequest request) {
        // Used for the token request itself, skipping the Authorization header and retry logic.
        requestSender.sendRequest(request, 1);
    }
}
