// Stand-in for Google Play services' Task (the Play services app is not on these machines).
// The stand-in clients finish each call at once, so a Task here is always complete and successful.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    /**
     * A Task of the stand-ins never fails, so the listener is never called.
     */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
