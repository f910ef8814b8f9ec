/*
 * The start and stop contract ServiceManager uses for every tracking service it owns.
 */
package com.dranetec.sdk.service;

public interface TrackingService {
    void start();
    void stop();
}
