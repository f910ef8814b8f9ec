// Stand-in for Google Play services' OnFailureListener (the Play services app is not on these machines).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
