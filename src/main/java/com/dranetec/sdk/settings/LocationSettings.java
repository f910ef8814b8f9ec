/*
 * Location settings whose only value, limit, the constructor sets to 70.
 */
package com.dranetec.sdk.settings;

public class LocationSettings extends SettingsBase {
    public final short limit;

    public LocationSettings() {
        limit = 70;
    }

    static LocationSettings create(){
        return new LocationSettings();
    }
}
