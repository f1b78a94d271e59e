package com.manager.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.manager.smart.fragment.BaseStorageFragment;
import com.manager.smart.fragment.FileOperationsTest;
import com.manager.smart.fragment.StorageFragment;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity of the manifest starts, shows the home screen, and the main
 * storage tile shows its used and total space. Saves the screen as target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainActivityStartTest {

    @Test
    public void startsFromTheLauncherAndShowsTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new user who has allowed the storage access the home screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The launch intent is resolved from the manifest, so a change of launcher activity fails
        // here instead of the test starting MainActivity directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, resume and visible, so the home fragment has to be in place
        // as soon as it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof StorageFragment);

        // The tiles' figures come from loaders on background threads.
        String mainStorage = activity.getString(R.string.location_mainstorage);
        TextView info = null;
        // Waits up to 20 seconds. The main looper is idled and the thread sleeps 50 ms between
        // checks, because the loaders post their results to the main looper. The text contains " /
        // " only once both figures have arrived.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View tile = findTile(activity.findViewById(R.id.desktop_grid), mainStorage);
            if (tile != null) {
                info = (TextView) tile.findViewById(R.id.info);
                if (info.getText().toString().contains(" / ")) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        // Null here means the tile never appeared. A tile that appeared without figures is
        // reported by the next assertion, with its text.
        assertNotNull("no main storage tile", info);
        // "<used> / <total>", e.g. "12 GB / 64 GB"
        assertTrue("main storage tile shows no space: " + info.getText(),
                info.getText().toString().matches(".*\\d.* / .*\\d.*"));

        saveScreen(activity, new File("target/screens/main.png"));
    }

    /** The home-screen tile whose name is the given text. */
    public static View findTile(View view, String name) {
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())
                && view.getId() == R.id.name) {
            return (View) view.getParent().getParent();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTile(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back, each time once the screen has answered the last one (a browser goes up a folder first), to the home screen. */
    public static void backToHome(final MainActivity activity) throws Exception {
        // At most 10 presses, so a screen that never gives way ends in the assertion below instead
        // of looping.
        for (int i = 0; i < 10 && !(activity.getCurrentFragment() instanceof StorageFragment); i++) {
            final Fragment shown = activity.getCurrentFragment();
            // The path is null for fragments that are not browsers. A browser's path changes when
            // Back goes one folder up.
            final String path = shown instanceof BaseStorageFragment ? ((BaseStorageFragment) shown).getCurrentPath() : null;
            activity.onBackPressed();
            FileOperationsTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.getCurrentFragment() != shown
                            || !String.valueOf(path).equals(((BaseStorageFragment) shown).getCurrentPath());
                }
            });
        }
        assertTrue(activity.getCurrentFragment() instanceof StorageFragment);
    }

    /** Taps the home screen's tile of that name once it shows. */
    public static void tapTile(MainActivity activity, int name) throws Exception {
        // Here the name is a string resource id.
        tapTile(activity, activity.getString(name));
    }

    /** Taps the home screen's tile with that title, scrolling the tiles until it shows. */
    public static void tapTile(MainActivity activity, String title) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.desktop_grid);
        final String name = title;
        FileOperationsTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (findTile(grid, name) != null) {
                    return true;
                }
                // Scrolls half a grid height on each check until the tile is bound. At the bottom
                // it jumps back to the top, so a tile above the visible rows is found on a later
                // pass.
                if (grid.canScrollVertically(1)) {
                    grid.scrollListBy(grid.getHeight() / 2);
                } else {
                    grid.setSelection(0);
                }
                return false;
            }
        });
        // Looked up again after the wait, so the position comes from the view that is bound now.
        View tile = findTile(grid, title);
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        FileOperationsTest.idle();
    }

    /** Draws the window (Robolectric's native graphics) and saves it as a PNG. */
    public static void saveScreen(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has its size only after setup() laid it out. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory. The result is ignored because the folder may already
        // exist.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
