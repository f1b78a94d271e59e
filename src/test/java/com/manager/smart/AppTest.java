package com.manager.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.license.store.LicenseManager;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.LocalBroadcast;

import java.util.logging.Level;
import java.util.logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theApplicationRunsItsStartUpSteps() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertNotNull(LocalBroadcast.getInstance());
        assertEquals(Level.WARNING, LogManager.getLogManager().getLogger("").getLevel());
        assertNotNull(LocalManager.getInstance());
        assertNotNull(LicenseManager.getInstance());
        assertEquals(1, UserSettings.getLaunchCount());
    }
}
