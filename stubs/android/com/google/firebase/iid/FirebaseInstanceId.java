// Stand-in for Firebase's FirebaseInstanceId (the push service is not on these machines).
// No push token is issued here, so getToken gives null.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
