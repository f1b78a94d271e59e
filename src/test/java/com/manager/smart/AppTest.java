/*
 * Checks that once Robolectric has created the application, its start-up has done its work: the
 * instance is registered, the singletons exist, the root log level is set, the launch is counted,
 * the billing service is bound and a connectivity receiver is registered.
 */
package com.manager.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.license.store.LicenseManager;
import com.manager.smart.receiver.SessionReceiver;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.LocalBroadcast;

import java.util.logging.Level;
import java.util.logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theApplicationRunsItsStartUpSteps() {
        Application app = RuntimeEnvironment.getApplication();
        // App.getInstance must return the very object Robolectric created, not a second copy.
        assertSame(app, App.getInstance());
        assertNotNull(LocalBroadcast.getInstance());
        // Start-up sets the root logger to WARNING, so finer records are dropped before they reach
        // any handler.
        assertEquals(Level.WARNING, LogManager.getLogManager().getLogger("").getLevel());
        assertNotNull(LocalManager.getInstance());
        assertNotNull(LicenseManager.getInstance());
        // Expected to be 1 because this is the first start of the application in this test.
        assertEquals(1, UserSettings.getLaunchCount());
        // The purchase check binds the store's billing service; the network monitor listens.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(LicenseManager.getInstance()));
        // Looks for a registration that is a SessionReceiver and also listens for
        // CONNECTIVITY_ACTION; |= stays true once any registration matches.
        boolean monitored = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            monitored |= receiver.getBroadcastReceiver() instanceof SessionReceiver
                    && receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(monitored);
    }
}
