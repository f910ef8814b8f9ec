/*
 * Success-or-failure result of initialization, adapted from dispatcher events by CallbackAdapter.
 */
package com.dranetec.sdk;

@Deprecated
public interface TrackingCallback {
    abstract void onSuccess();

    abstract void onFailure(TrackingException error);
}
