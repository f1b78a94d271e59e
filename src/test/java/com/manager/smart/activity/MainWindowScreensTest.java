/*
 * Drives the main window under Robolectric along three paths: its toolbar menu to the settings
 * screen, the settings to the payment screen, and an admin-mode home tile to the developer
 * settings. Each test first launches the manifest's launcher activity through start(), which must
 * run before openSettings or openTile because both read the activity field it sets. Robolectric
 * does not launch an activity on its own when one is started, so the helpers take the next started
 * intent from the application shadow and build that activity themselves. Taps go through real
 * views (a toolbar menu item, a preference row, a grid tile), and idle() runs the main looper
 * between steps.
 */
package com.manager.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.fragment.UsbFragment;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.user.DevSettingsFragment;
import com.manager.smart.user.FreeTrial;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The screens the main window opens besides the locations: the settings from its menu, the
 * premium screen from the settings, and the developer settings from the admin mode's debug tile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainWindowScreensTest {
    /**
     * Set in setUp before each test; start() uses it for the launch intent, and the tests use it
     * to read the next started activity.
     */
    private Application app;
    /**
     * Null until start() runs; openSettings and openTile read it, so each test calls start()
     * before them.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted in setUp so the permissions already hold when start() builds the activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theMenuOpensTheSettingsWhoseDrawerSwitchTakesEffect() throws Exception {
        start();
        PreferenceFragmentCompat settings = openSettings();
        SwitchPreferenceCompat drawer = (SwitchPreferenceCompat) settings.findPreference("show_drawer_always");
        // Read before the tap so the assertion holds whichever way the stored switch starts.
        boolean before = drawer.isChecked();
        tap(settings, "show_drawer_always");
        assertEquals(!before, drawer.isChecked());

        // Back in the main window, a storage shows the drawer or the up arrow as the switch says.
        openTile(StorageLocation2.MAINSTORAGE);
        assertTrue(activity.getCurrentFragment() instanceof UsbFragment);
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A checked switch expects the drawer unlocked; an unchecked one expects it locked closed.
        assertEquals(drawer.isChecked() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                layout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void thePremiumEntryOpensThePaymentScreenWithNoPremiumGranted() throws Exception {
        // The remote config offers the free trial (its entries are hidden otherwise).
        Map<String, Object> config = remoteDefaults();
        // remoteDefaults hands back the map object held by the RemoteAdConfig instance, so this
        // put changes what that config answers for the key.
        config.put("enable_free_trial", true);
        try {
            start();
            PreferenceFragmentCompat settings = openSettings();
            assertTrue(settings.findPreference("payment_screen").isVisible());
            tap(settings, "payment_screen");
            // Tapping the entry only records the start request; the shadow returns that intent so
            // the test can check which activity it names.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());

            // Built from the recorded intent, because the tap by itself started no activity.
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
            idle();
            // The trial ended in 2018 and nothing was bought: no premium, no trial to start.
            assertFalse(FreeTrial.isPremium());
            assertEquals(activity.getString(R.string.upgrade_to_premium), payment.getTitle().toString());
            assertFalse(payment.findViewById(R.id.payment_free_trial).isEnabled());
            assertFalse(payment.findViewById(R.id.payment_buy).isEnabled());
        } finally {
            // Put back in finally because the map is the config's own object, so the change would
            // otherwise remain for any later reader of it.
            config.put("enable_free_trial", false);
        }
    }

    @Test
    public void theDebugTileOfTheAdminModeOpensTheDeveloperSettings() throws Exception {
        // Switched on before start() so it is already in effect when the home screen is first
        // built.
        UserSettings.enableAdminMode();
        start();
        openTile(StorageLocation2.DEBUG);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DevSettingsActivity.class.getName(), next.getComponent().getClassName());
        DevSettingsActivity dev = Robolectric.buildActivity(DevSettingsActivity.class, next).setup().get();
        // DevSettingsActivity holds its fragment in the framework fragment manager under
        // android.R.id.content, while openSettings reads SettingsActivity's fragment from the
        // support manager.
        assertTrue(dev.getFragmentManager().findFragmentById(android.R.id.content) instanceof DevSettingsFragment);
    }

    // ------------------------------------------------------------------

    private void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
    }

    /** Taps the settings entry of the main window's menu and starts the screen it asks for. */
    private PreferenceFragmentCompat openSettings() throws Exception {
        // findToolbar searches the container depth first and returns the first Toolbar that is
        // shown, skipping hidden ones.
        Toolbar toolbar = findToolbar(activity.findViewById(R.id.toolbar_container));
        assertNotNull("no toolbar", toolbar);
        assertNotNull("no settings entry in the menu", toolbar.getMenu().findItem(R.id.menu_settings));
        // Runs the item's action as a tap on it would, with no flags.
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        // The cast fails the test if anything other than a PreferenceFragmentCompat sits under
        // android.R.id.content.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference in the settings list. */
    private static void tap(PreferenceFragmentCompat settings, String key) throws Exception {
        Preference preference = settings.findPreference(key);
        // Scrolling first makes the preference's row one of the RecyclerView's laid-out children,
        // which are the only rows the loop below can find and click.
        settings.scrollToPreference(preference);
        idle();
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(android.R.id.title);
            // Rows are matched by visible title text, so if two preferences shared a title the
            // first laid-out one would be clicked.
            if (title != null && preference.getTitle().toString().equals(title.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Scrolls the home screen to the location's tile and taps it. */
    private void openTile(StorageLocation2 location) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
        // Every item is checked and setSelection is called on each match, so the grid ends on the
        // last tile of that type; the cast expects each adapter item to be a StoragePath.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((StoragePath) grid.getItemAtPosition(i)).getType() == location) {
                grid.setSelection(i);
            }
        }
        View tile = null;
        String name = location.getTitle(activity);
        // Polls for up to 20 seconds, idling each pass, until the grid has laid out a tile view
        // whose name is the location's title.
        for (long end = System.currentTimeMillis() + 20000; tile == null && System.currentTimeMillis() < end; ) {
            idle();
            tile = MainActivityStartTest.findTile(grid, name);
        }
        assertNotNull("no tile " + name, tile);
        // performItemClick needs the tile's adapter position, not its index among the grid's
        // children.
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        idle();
    }

    private static Toolbar findToolbar(View view) {
        // isShown skips a toolbar that exists in the layout but is hidden.
        if (view instanceof Toolbar && view.isShown()) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> remoteDefaults() throws Exception {
        // Reads the private defaults field by reflection from the instance getInstance returns;
        // the cast assumes the field holds a Map of String to Object.
        Field field = RemoteAdConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(RemoteAdConfig.getInstance());
    }

    private static void idle() throws InterruptedException {
        // Runs the main looper, sleeps 20 ms so work on other threads can post its results, then
        // runs the looper again to handle what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
