/*
 * Tray preference module with a fixed module name at version 1, used by SdkPreferences.
 */
package com.dranetec.sdk.storage;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

class SdkPreferencesStore extends TrayPreferences {

    SdkPreferencesStore(final Context context) {
        super(context, "com.dranetec.core.sdk", 1);
    }
}
