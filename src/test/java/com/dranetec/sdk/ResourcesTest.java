/*
 * Checks that resources read by fixed id reach the shipped values. The tracking notification,
 * built with -1 ids and null texts, gets the default title, text and channel. ServerConfig builds
 * its authenticate, device-info and events URLs from the configured base. The class does not
 * extend HostTestBase, so it resets the SDK itself before each test.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;

import com.dranetec.sdk.settings.ServerConfig;
import com.dranetec.sdk.utils.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code reads its resources by fixed ids: these must reach the shipped strings.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Before
    public void resetSdk() throws Exception {
        // ServerConfig is reached through getInstance, so shared SDK state is reset first, the
        // same way the other test classes do it.
        HostTestBase.resetSdk();
    }

    @Test
    public void serviceNotificationAndBackendUrlsComeFromFixedIdResources() {
        Context context = RuntimeEnvironment.getApplication();

        // The -1 ids and null texts leave every shown value to the defaults from resources.
        Notification notification = NotificationHelper.buildNotification(context, -1, -1, null, null, null);
        assertEquals("DraneTec is tracking your location", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Location tracking is on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("dranetec_tracking_service", notification.getChannelId());

        ServerConfig config = ServerConfig.getInstance(context);
        assertEquals("https://localhost:8443/authenticate", config.authenticateUrl);
        assertEquals("https://localhost:8443/device-info/", config.deviceInfoUrl);
        assertEquals("https://localhost:8443/events", config.getDeviceConfig().eventsUrl);
    }
}
