/*
 * Sends the device's details to the server's device-info endpoint as one step of the
 * initialization chain, but only when they have changed since the last successful send. The change
 * check compares the hash code of a freshly built DeviceInfo with the hash stored in SdkStorage,
 * and a match returns an already completed task. Otherwise a TaskCompletionSource is handed out
 * and later completed by the Volley listeners: success stores the new hash, and failure faults the
 * task with a TrackingException.
 */
package com.dranetec.sdk.initialization;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.TrackingException;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.network.ApiRequest;
import com.dranetec.sdk.network.AuthenticatedRequestSender;

public class DeviceRegistrationStep implements PipelineStep<Void, Void> {
    private final static String TAG = "DeviceRegistrationStep";
    private final Context context;
    private final AuthenticatedRequestSender requestSender;
    private final SdkStorage sdkStorage;
    private final String url;

    public DeviceRegistrationStep(final Context context,
                                  final AuthenticatedRequestSender requestSender,
                                  final SdkStorage sdkStorage,
                                  final ServerConfig config) {
        this.context = context;
        this.requestSender = requestSender;
        this.sdkStorage = sdkStorage;
        // The endpoint is read once here, so later changes to the config object's field do not
        // reach this step.
        this.url = config.deviceInfoUrl;
    }

    @Override
    public Task<Void> execute(Void input) {
        Logger.info(TAG, "executing device registration step on url " + url);

        // Built on every run, so the hash reflects the device's current state.
        final DeviceInfo deviceInfo = DeviceInfo.getDeviceData(context, sdkStorage);
        if (deviceInfo.hashCode() == sdkStorage.getDeviceInfoVersion()) {
            // check device data registration data hashcode stored on device
            return Task.forResult(null);
        }

        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        final ApiRequest request = ApiRequest.createDeviceInfoRequest(TAG, url, sdkStorage.getDeviceId(), deviceInfo, new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        Logger.debug(TAG, "device registration step succeeded");
                        // Stored only after the server accepted the data, so a failed send keeps
                        // the old hash and the next run tries again.
                        sdkStorage.setDeviceInfoVersion(deviceInfo.hashCode());
                        taskSource.setResult(null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "device registration step failed");

                        // The response code is logged only when error.networkResponse is present.
                        if (error.networkResponse != null) {
                            Logger.debug(TAG, "Got network response code for registration request " + error.networkResponse.statusCode);
                        }

                        taskSource.setError(new TrackingException());
                    }
                });

        // When no request comes back, the step fails at once and the listeners above are never
        // called.
        if (request == null) {
            return Task.forError(new TrackingException());
        } else {
            requestSender.sendAuthenticatedRequest(request);
        }

        return taskSource.getTask();
    }
}
