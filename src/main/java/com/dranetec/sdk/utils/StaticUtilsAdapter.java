/*
 * Gathers the platform lookups the SDK needs: IDs, timestamps, connectivity, location and
 * permission checks, and battery state, plus one shared Gson for events. Model classes reach them
 * through the static instance field, so swapping that field changes what every caller gets. When a
 * system service or value is missing, the lookups return an empty string, false or 0 rather than
 * null.
 */
package com.dranetec.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.EventAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Wraps various static platform calls behind instance methods of a shared, replaceable instance.
 */
public class StaticUtilsAdapter {

    // shared instance
    public static StaticUtilsAdapter instance = new StaticUtilsAdapter();

    /**
     * Created lazily by getEventGson and then shared by all callers.
     */
    private static Gson gson;
    private static final Object lock = new Object();

    public static Gson getEventGson() {
        // The second check inside the lock stops two threads that both saw null from building two
        // instances.
        if (gson == null) {
            synchronized (lock) {
                if (gson == null) {
                    // Event is serialized through EventAdapter; other types use Gson's defaults.
                    gson = new GsonBuilder()
                            .registerTypeAdapter(Event.class, new EventAdapter())
                            .create();
                }
            }
        }
        return gson;
    }


    public String getAndroidId(Context context) {
        String id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        if (id == null) {
            id = "";
        }
        return id;
    }

    public String getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = "";
        // Upper-cased with Locale.ROOT so the result doesn't depend on the device language.
        if (manager != null && manager.getNetworkOperatorName() != null) {
            operatorName = manager.getNetworkOperatorName().toUpperCase(Locale.ROOT);
        }
        return operatorName;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that reports connected counts.
        final boolean isInternetConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        Logger.debug("StaticUtilsAdapter", "isInternetConnected: " + (isInternetConnected ? "true" : "false"));
        return isInternetConnected;
    }

    public UUID randomUuid() {
        return UUID.randomUUID();
    }

    public boolean hasLocationPermission(Context context) {
        // Before Android M, location permission is granted at install time, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public boolean isLocationProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Either GPS or the network provider is enough.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    public boolean isLocationAvailable(Context context) {
        return hasLocationPermission(context) && isLocationProviderEnabled(context);
    }

    public IntentFilter createIntentFilter(String filterVal) {
        return new IntentFilter(filterVal);
    }

    public String getCurrentTimestamp() {
        return formatDate(new Date());
    }

    public String formatDate(Date date) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe; the output
        // is UTC with milliseconds and a literal Z suffix.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = dateFormat.format(date);
        return timestamp == null ? "" : timestamp;
    }

    public String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
    public boolean hasActivityRecognitionPermission(Context context) {
        // Activity recognition became a runtime permission in Android Q; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Returns 0 when the state can't be read, 1 when charging or plugged in, and 2 otherwise.
     */
    public int getBatteryPluggedState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) {
                return 0;
            }
            return bm.isCharging() ? 1 : 2;
        } else {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) {
                return 0;
            }
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // EXTRA_PLUGGED is 0 on battery power, so 0 maps to 2 and any plug type maps to 1.
            return plugged == 0 ? 2 : 1;
        }
    }


    /**
     * Returns 0 when no battery broadcast is available, 1 when the battery is low, and 2
     * otherwise.
     */
    public int getBatteryLevelState(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return 0;
        }
        boolean isLow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLow = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
        } else {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Below Android P the level is computed: level 12 with scale 100 gives 0.12, which is
            // at most 0.15 and so counts as low; if both extras are missing, -1/-1 gives 1.0,
            // which counts as not low.
            float batteryPct = level / (float) scale;
            isLow = batteryPct <= 0.15;
        }
        return isLow ? 1 : 2;

    }
}
