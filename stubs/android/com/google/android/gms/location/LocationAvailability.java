// Stand-in for Google Play services' location API (the Play services app and the device's
// location and activity sensors are not on these machines).
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
