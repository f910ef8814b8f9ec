// Stand-in for Google Play services' InstantApps (the Play services app is not on these machines).
// Answers from Android's own PackageManager.
package com.google.android.gms.common.wrappers;

import android.content.Context;

public class InstantApps {
    public static boolean isInstantApp(Context context) {
        return context.getPackageManager().isInstantApp();
    }
}
