/*
 * Numeric tracking thresholds whose defaults are set only by create; the plain constructor leaves
 * every field at 0. ServerConfig.getLocationUpdateInterval converts intervalSeconds, which
 * defaults to 20, into 20,000 ms, so changing that default changes the location check interval.
 */
package com.dranetec.sdk.settings;

public class TrackingThresholds extends SettingsBase {
    public int accuracyThreshold;
    public int batchSize;
    public int distanceFilter;
    public int distanceThreshold;
    public int intervalSeconds;
    public int maxDistance;
    public int maxRetries;
    public int retryCount;
    public int sampleCount;
    public int speedThreshold;
    public int timeWindow;
    public int timeoutSeconds;

    static TrackingThresholds create(){
        TrackingThresholds thresholds = new TrackingThresholds();
        thresholds.speedThreshold = 10;
        thresholds.accuracyThreshold = 10;
        thresholds.distanceThreshold = 20;
        thresholds.distanceFilter = 20;
        thresholds.maxDistance = 40;
        thresholds.timeWindow = 25;
        thresholds.timeoutSeconds = 60;
        thresholds.retryCount = 20;
        thresholds.intervalSeconds = 20;
        thresholds.sampleCount = 10;
        thresholds.batchSize = 10;
        thresholds.maxRetries = 10;
        return thresholds;
    }
}
