/*
 * A GeoJSON Point that Gson serializes as a "type" string and a coordinates array in longitude,
 * latitude and optional altitude order. Equality is exact on longitude and latitude and
 * approximate on altitude, and hashCode follows that rule.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class GeoJSONLocation implements Serializable {
    public GeoJSONLocation(double longitude, double latitude, double altitude) {
        this.type = "Point";
        // An altitude of exactly 0 counts as absent, so a sea-level fix is stored with two
        // coordinates.
        if (altitude == 0) {
            this.coordinates = new double[]{longitude, latitude};
        } else {
            this.coordinates = new double[]{longitude, latitude, altitude};
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeoJSONLocation)) {
            return false;
        }
        final GeoJSONLocation that = (GeoJSONLocation) other;
        // A two-coordinate point never equals a three-coordinate one, even at the same longitude
        // and latitude. Altitudes of 100.004 and 100.0 are equal because they differ by less than
        // 0.01.
        return this.coordinates[0] == that.coordinates[0]
                && this.coordinates[1] == that.coordinates[1]
                && (this.coordinates.length > 2 && that.coordinates.length > 2
                && Math.abs(this.coordinates[2] - that.coordinates[2]) < 0.01
                || this.coordinates.length == 2 && that.coordinates.length == 2);
    }

    @Override
    public int hashCode() {
        // Altitude counts only by presence, as equals takes it within 0.01.
        return Objects.hash(this.coordinates[0], this.coordinates[1], this.coordinates.length);
    }

    @Override
    public String toString() {
        return "GeoJSONLocation{" + "type='" + this.type + '\'' + ", coordinates=" + Arrays.toString(this.coordinates) + '}';
    }
    @SerializedName("type")
    private final String type;
    @SerializedName("coordinates")
    private final double[] coordinates;
}
