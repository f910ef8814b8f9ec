/*
 * Sends boot and locale-change broadcasts and reads which service action each starts. Boot starts
 * the service and locale change restarts it, and neither starts anything while tracking is off.
 * Boot also starts nothing once the SDK is marked uninitialized.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;

/**
 * Android's broadcasts bringing back a service that is not running.
 */
public class RestartReceiverTest extends HostTestBase {

    @Test
    public void bootStartsTheServiceAndOtherHealthBroadcastsRestartItOnlyWhileTrackingIsOn() {
        initialize("pk_test");
        // initialize's own start is taken first, so the next reads see only the broadcasts.
        assertEquals(ACTION_START, nextServiceAction());

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ACTION_START, nextServiceAction());
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertEquals(ACTION_RESTART, nextServiceAction());

        storage().setTrackingOn(false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertNull(nextServiceAction());

        storage().setTrackingOn(true);
        // Tracking is on again, so only the uninitialized flag keeps boot from starting the
        // service.
        storage().setSdkInitialized(false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(nextServiceAction());
    }
}
