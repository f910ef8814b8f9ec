// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
// Fixes come from Android's LocationManager GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hands each GPS fix, or batch of fixes, to the callback on the given looper. A new request for
     * the same callback replaces the earlier one.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, listener, looper);
        listeners.put(callback, listener);
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null);
    }

    public Task<Location> getLastLocation() {
        return new Task<>(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public Task<LocationAvailability> getLocationAvailability() {
        return new Task<>(new LocationAvailability(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }
}
