/*
 * Runs SDK initialization as a chain of Bolts tasks: fetch an auth token, register the device,
 * mark the SDK initialized, then optionally request permissions. Each onSuccessTask stage runs
 * only if the stage before it succeeded, so the first faulted step skips the rest and its error
 * reaches the final continueWith. That last stage runs in every case and reports through the
 * callback once per start call.
 */
package com.dranetec.sdk.initialization;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.network.GetAuthTokenStep;
import com.dranetec.sdk.permissions.PermissionsRequestStep;

public class InitializationPipeline {
    private final static String TAG = "InitializationPipeline";
    private final PipelineStep<Void, String> authTokenStep;
    private final PipelineStep<Void, Void> registrationStep;
    private final PipelineStep<Void, Boolean> permissionsStep;
    private final SdkStorage sdkStorage;

    /**
     * When false, the permissions step is skipped and the chain finishes with true.
     */
    private final boolean requestPermissions;

    public InitializationPipeline(final Context context,
                                  final AuthenticatedRequestSender requestSender,
                                  final ServerConfig serverConfig,
                                  final SdkStorage sdkStorage,
                                  final boolean requestPermissions) {
        this.authTokenStep = new GetAuthTokenStep(
                sdkStorage,
                serverConfig,
                requestSender);
        this.sdkStorage = sdkStorage;
        this.registrationStep = new DeviceRegistrationStep(context,
                requestSender,
                sdkStorage,
                serverConfig);
        this.permissionsStep = new PermissionsRequestStep(context);
        this.requestPermissions = requestPermissions;
    }

    public void start(final InitializationCallback callback) {
        Logger.debug(TAG, "executing initialization pipeline");
        this.authTokenStep.execute(null)
                .onSuccessTask(new Continuation<String, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<String> task) {
                        Logger.debug(TAG, "Authentication token fetched successfully");
                        // The token string from the previous task is not passed on, because the
                        // registration step takes no input.
                        return registrationStep.execute(null);
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Boolean>>() {

                    @Override
                    public Task<Boolean> then(Task<Void> task) {
                        Logger.debug(TAG, "Registration finished successfully");
                        // Set before permissions are requested, so a failing permissions step does
                        // not undo it.
                        sdkStorage.setSdkInitialized(true);
                        if (requestPermissions) {
                            return permissionsStep.execute(null);
                        }
                        return Task.forResult(true);
                    }
                }).continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                Logger.info(TAG, "Finishing initialization pipeline");
                // A permissions result of false is not a fault and still leads to onSuccess; only
                // an error from a stage calls onFailure.
                if (task.isFaulted()) {
                    callback.onFailure(task.getError());
                } else {
                    callback.onSuccess();
                }
                return null;
            }
        });
    }
}
