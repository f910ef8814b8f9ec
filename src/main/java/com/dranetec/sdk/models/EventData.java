package com.dranetec.sdk.models;

/**
 * Marker for the payload an Event carries: LocationData, ActivityData or HealthData.
 */
public interface EventData {
}
