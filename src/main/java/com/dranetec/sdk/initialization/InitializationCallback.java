/*
 * Receives the outcome of one initialization run: success, or the exception that stopped it.
 */
package com.dranetec.sdk.initialization;

public interface InitializationCallback {
    void onSuccess();

    void onFailure(Exception e);
}
