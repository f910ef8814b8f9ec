package com.dranetec.sdk.initialization;

import a.h;
import a.j;

import android.content.Context;

import com.dranetec.sdk.SdkStorage;
import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.network.GetAuthTokenStep;
import com.dranetec.sdk.permissions.PermissionsRequestStep;

/**
 * Runs initialization in a fixed order: auth token, device registration, then an optional
 * permission request. The outcome is reported to the callback.
 */
public class InitializationPipeline {
    private final static String TAG = "c";
    private final PipelineStep<Void, String> authTokenStep;
    private final PipelineStep<Void, Void> registrationStep;
    private final PipelineStep<Void, Boolean> permissionsStep;
    private final SdkStorage settings;

    private final boolean requestPermissions;

    public InitializationPipeline(final Context context,
                                  final AuthenticatedRequestSender requestQueue,
                                  final ServerConfig serverConfig,
                                  final SdkStorage settings,
                                  final boolean requestPermissions) {
        this.authTokenStep = new GetAuthTokenStep(
                settings,
                serverConfig,
                requestQueue);
        this.settings = settings;
        this.registrationStep = new DeviceRegistrationStep(context,
                requestQueue,
                settings,
                serverConfig);
        this.permissionsStep = new PermissionsRequestStep(context);
        this.requestPermissions = requestPermissions;
    }

    public void start(final InitializationCallback callback) {
        Logger.debug(TAG, "executing initialization pipeline");
        // The token value is not passed on; registration runs after this step.
        this.authTokenStep.execute(null)
                .d(new h<String, j<Void>>() {
                    @Override
                    public j<Void> then(j<String> task) {
                        Logger.debug(TAG, "Authentication token fetched successfully");
                        return registrationStep.execute(null);
                    }
                })
                .d(new h<Void, j<Boolean>>() {

                    @Override
                    public j<Boolean> then(j<Void> task) {
                        Logger.debug(TAG, "Registration finished successfully");
                        // The SDK is marked initialized before permissions are requested, so the
                        // permission outcome does not change this flag.
                        settings.setSdkInitialized(true);
                        // Without a permission request, the chain continues with true.
                        if (requestPermissions) {
                            return permissionsStep.execute(null);
                        }
                        return j.a(true);
                    }
                }).a(new h<Boolean, Void>() {
            @Override
            public Void then(j<Boolean> task) {
                Logger.info(TAG, "Finishing initialization pipeline");
                // Each start calls exactly one of onFailure or onSuccess.
                if (task.e()) {
                    callback.onFailure(task.g());
                } else {
                    callback.onSuccess();
                }
                return null;
            }
        });
    }
}
