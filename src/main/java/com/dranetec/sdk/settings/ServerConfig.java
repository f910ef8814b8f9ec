/*
 * Lazily built, process-wide configuration. It combines defaults from the settings classes, a base
 * API host taken from SharedPreferences or a string resource, and endpoint URLs derived from that
 * host. getInstance must run before setBaseApiUrl, because setBaseApiUrl writes through the static
 * instance and prefs fields that only getInstance fills. Changing the host rewrites every derived
 * URL at once.
 */
package com.dranetec.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranetec.sdk.ResourceIds;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ServerConfig implements Serializable {
    public String baseApiUrl;
    public String deviceInfoUrl;
    public String authenticateUrl;
    public String deviceSettingsUrl;
    private AccountSettings deviceConfig;
    public TrackingThresholds thresholds;
    public ModeSettings mode;
    public PingSettings ping;
    public LocationSettings locationSettings;
    private long refreshIntervalMillis;

    private static ServerConfig instance;
    private static SharedPreferences prefs;

    private static ServerConfig createDefault() {
        ServerConfig newConfig = new ServerConfig();
        newConfig.setDeviceConfig(AccountSettings.create());
        newConfig.thresholds = TrackingThresholds.create();
        newConfig.mode = ModeSettings.create();
        newConfig.ping = PingSettings.create();
        newConfig.locationSettings = LocationSettings.create();
        // 55 minutes, which is 3,300,000 ms.
        newConfig.refreshIntervalMillis = TimeUnit.MINUTES.toMillis(55);
        return newConfig;
    }

    public long getRefreshIntervalMillis() {
        return refreshIntervalMillis;
    }

    /**
     * The interval of the periodic location check, from thresholds.intervalSeconds.
     */
    public long getLocationUpdateInterval() {
        // With the default intervalSeconds of 20, this returns 20,000 ms.
        return TimeUnit.SECONDS.toMillis(thresholds.intervalSeconds);
    }

    /**
     * Returns the shared config, reading the base API URL from preferences on first use.
     */
    public static ServerConfig getInstance(Context context) {
        // Only the first call reads preferences. Later calls ignore context and return the same
        // object, including any host set since.
        if (instance == null) {
            instance = createDefault();
            if (prefs == null) {
                // Mode 0 is Context.MODE_PRIVATE, and the preferences file is named after this
                // class.
                prefs = context.getSharedPreferences(ServerConfig.class.getName(), 0);
            }
            // A stored host wins; otherwise the base_api_url string resource is used.
            instance.baseApiUrl = prefs.getString("base_API_URL", context.getString(ResourceIds.StringIds.base_api_url));
            updateUrls(instance.baseApiUrl);
        }
        return instance;
    }

    private static void updateUrls(String baseApiUrl) {
        // The host is inserted between the https scheme and a fixed path, so it must be a bare
        // host with no scheme of its own. Only the device-info URL ends in a slash.
        instance.deviceInfoUrl = String.format(Locale.US, "https://%s/device-info/", baseApiUrl);
        instance.authenticateUrl = String.format(Locale.US, "https://%s/authenticate", baseApiUrl);
        instance.deviceSettingsUrl = String.format(Locale.US, "https://%s/device-settings", baseApiUrl);
        // The events and custom-events URLs are kept in AccountSettings.
        instance.getDeviceConfig().eventsUrl = String.format(Locale.US, "https://%s/events", baseApiUrl);
        instance.getDeviceConfig().setCustomEventsUrl(String.format(Locale.US, "https://%s/custom-events", baseApiUrl));
    }

    public void setBaseApiUrl(String baseApiUrl) {
        // Writes the shared instance, not necessarily this object.
        instance.baseApiUrl = baseApiUrl;
        // apply saves to disk asynchronously, while the in-memory URLs change immediately.
        prefs.edit().putString("base_API_URL", baseApiUrl).apply();
        updateUrls(baseApiUrl);
    }

    public AccountSettings getDeviceConfig() {
        return deviceConfig;
    }

    private void setDeviceConfig(AccountSettings deviceConfig) {
        this.deviceConfig = deviceConfig;
    }
}
