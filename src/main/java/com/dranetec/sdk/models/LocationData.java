/*
 * Payload of "location" events: speed, bearing, accuracy, a GeoJSON point and a mock-provider
 * flag. Speed and bearing of exactly zero are stored as null. Equality takes them within 0.01,
 * compares accuracy exactly and ignores the mock flag.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class LocationData implements EventData {
    public LocationData(float speed, float bearing, float locationAccuracy, Boolean isFromMockProvider,
                        GeoJSONLocation location) {
        // A reading of exactly 0 becomes null, so a true zero speed and a missing speed end up the
        // same.
        this.speed = speed != 0.0 ? Double.valueOf(speed) : null;
        this.bearing = bearing != 0.0 ? Double.valueOf(bearing) : null;
        this.locationAccuracy = locationAccuracy;
        this.location = location;
        this.isFromMockProvider = isFromMockProvider;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        LocationData that = (LocationData) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        return Float.compare(that.locationAccuracy, this.locationAccuracy) == 0
                && (this.speed == null ? that.speed == null
                : that.speed != null && Math.abs(this.speed - that.speed) < 0.01)
                && (this.bearing == null ? that.bearing == null
                : that.bearing != null && Math.abs(this.bearing - that.bearing) < 0.01)
                && Objects.equals(this.location, that.location);
    }

    @Override
    public int hashCode() {
        // Speed and bearing count only by presence, as equals takes them within 0.01.
        return Objects.hash(this.speed == null, this.bearing == null, this.locationAccuracy, this.location);
    }

    @Override
    public String toString() {
        // The mock flag is printed only when it is non-null.
        return "LocationData{" + "speed=" + this.speed + ", bearing=" + this.bearing + ", locationAccuracy=" + this.locationAccuracy + ", location=" + this.location + (this.isFromMockProvider == null ? "" : ", fromMockProvider=" + this.isFromMockProvider) + '}';
    }

    private final Double speed;
    private final Double bearing;
    @SerializedName("location_accuracy")
    private final float locationAccuracy;
    private final GeoJSONLocation location;
    /**
     * May be null when the caller does not know whether the fix came from a mock provider.
     */
    @SerializedName("is_from_mock_provider")
    private final Boolean isFromMockProvider;
}
