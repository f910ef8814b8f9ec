/*
 * Ping settings holding an interval in seconds, serialized by Gson as ping_interval, which create
 * sets to 180.
 */
package com.dranetec.sdk.settings;

public class PingSettings extends SettingsBase {
    @com.google.gson.annotations.SerializedName("ping_interval")
    public Integer pingIntervalSeconds;

    static PingSettings create(){
        PingSettings settings = new PingSettings();
        settings.pingIntervalSeconds = 180;
        return settings;
    }
}
