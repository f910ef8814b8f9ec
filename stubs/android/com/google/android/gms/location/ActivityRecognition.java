// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
