/*
 * Drives FileProgressActivity against a real CommandService. setUp creates the service and makes
 * bindService return its binder, so the screen binds to that very instance. The test then starts a
 * DeleteOperation on a folder under external storage, checks that a row with the deleting label
 * appears, taps the row's cancel button and waits until the command's listener reports CANCELLED
 * and the list is empty again. idle() runs the main looper's pending work, which the test does
 * explicitly between steps.
 */
package com.manager.smart.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.service.CommandService;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.task.Command;
import com.manager.smart.task.DeleteOperation;
import com.smart.file.manager.commander.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The progress screen lists the commands running in CommandService and cancels one from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class FileProgressActivityTest {
    private Application app;
    private ServiceController<CommandService> controller;
    private CommandService service;
    private FileSystem fs;
    private File base;

    /**
     * Records the result handed to onFinished; the wait loop polls it, and it stays null until the
     * command finishes.
     */
    static class Outcome implements Command.CommandListener {
        Command.CommandResult result;

        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished(Command.CommandResult result, String message, String detailMessage, ArrayList<String> items) {
            this.result = result;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalManager.init(app);
        File external = Environment.getExternalStorageDirectory();
        StoragePath.mainStorage.setRootPath(external.getAbsolutePath());
        // The nanoTime suffix gives each run its own folder, so leftovers from another test cannot
        // clash.
        base = new File(external, "progress-" + System.nanoTime());
        assertTrue(base.mkdirs());
        // The file system for main storage; it resolves the folder into the FileItem the command
        // deletes.
        fs = ViewerCache.getViewerForKey(StoragePath.mainStorage);

        Intent intent = new Intent(app, CommandService.class);
        // Only create() runs, not a start command; service is the instance whose binder the screen
        // will receive.
        controller = Robolectric.buildService(CommandService.class, intent).create();
        service = controller.get();
        // What bindService hands the screen.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandService.class), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Destroys the service after each test, so no command outlives its test.
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsARunningCommandAndCancelsItFromItsRow() throws Exception {
        ActivityController<FileProgressActivity> screen = Robolectric.buildActivity(FileProgressActivity.class).setup();
        FileProgressActivity activity = screen.get();
        // Lets the bind callback run on the main looper; only after that does the list get its
        // adapter.
        idle();
        ListView list = (ListView) activity.findViewById(R.id.file_progress_lv_list);
        TextView empty = (TextView) activity.findViewById(R.id.file_progress_tv_empty);
        // A null adapter means the screen never received the service connection.
        assertNotNull("not bound to the service", list.getAdapter());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        File folder = new File(base, "big");
        assertTrue(folder.mkdir());
        assertTrue(new File(folder, "1.txt").createNewFile());
        FileItem target = fs.getFile(folder.getAbsolutePath());
        Outcome outcome = new Outcome();
        DeleteOperation command = new DeleteOperation(outcome, fs, Collections.singletonList(target),
                new ArrayList<FileItem>(), 1, 0, false, false);
        service.execute(null, null, command, false);

        // Listed with its label, before any background work was let through.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Without a window nothing lays the list out, so it is measured and laid out by hand;
        // otherwise getChildAt(0) would have no row.
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertNotNull(row);
        assertEquals(app.getString(R.string.progress_deleting),
                ((TextView) row.findViewById(R.id.file_progress_item_tv_progress_type)).getText().toString());

        // Cancels through the row's own button, the same path a user takes.
        row.findViewById(R.id.file_progress_item_ib_cancel).performClick();

        // Waits up to 10 s of wall-clock time, idling the main looper every 5 ms so that callbacks
        // posted to the main thread, including onFinished, get to run.
        long end = System.currentTimeMillis() + 10000;
        while (outcome.result == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        // One more idle lets the list refresh after the command is removed.
        idle();
        // CANCELLED, not a normal finish, shows that the click reached the running command.
        assertEquals(Command.CommandResult.CANCELLED, outcome.result);
        assertEquals(0, list.getAdapter().getCount());

        // Ends the activity's lifecycle before tearDown destroys the service.
        screen.pause().stop().destroy();
    }
}
