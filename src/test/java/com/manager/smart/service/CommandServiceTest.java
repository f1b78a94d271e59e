/*
 * Runs file commands through CommandService, which is both started and bound, on a fresh folder in
 * Robolectric's external storage. The tests check what each command's own listener, the service's
 * registered progress listener, the notification and the service's state report. setUp points
 * mainStorage's root at external storage, makes a uniquely named base folder and gets its file
 * system from ViewerCache. New-folder commands come from CompressCommandFactory, and deletes are
 * built directly. After execute, runUntilFinished pumps the main looper until Outcome holds a
 * result, because the work runs in the background and reports back through posts to the main
 * thread. tearDown unregisters the listener before destroying the service.
 */
package com.manager.smart.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.manager.smart.activity.ProgressListener;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.dialog.FileProgressDialog;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.Command;
import com.manager.smart.task.CompressCommandFactory;
import com.manager.smart.task.DeleteOperation;
import com.smart.file.manager.commander.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Commands handed to CommandService the way BaseFileFragment.onActionDone does (start, bind,
 * execute) run on the device's main storage (Robolectric's external storage) to their result.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {
    private Application app;
    private FileSystem fs;
    private File base;
    private ServiceController<CommandService> controller;
    private CommandService service;
    /**
     * Registered in setUp and removed in tearDown, so each test sees only its own calls.
     */
    private RecordingListener progress;

    /**
     * What the command's own listener was told.
     */
    static class Outcome implements Command.CommandListener {
        /**
         * Counts onStarted calls, so a test can check that the command started exactly once.
         */
        int started;
        /**
         * Null until onFinished; runUntilFinished polls this field to know the command ended.
         */
        Command.CommandResult result;
        String message;
        ArrayList<String> items;

        @Override
        public void onStarted() {
            started++;
        }

        /**
         * Keeps result, message and items; detailMessage is not recorded.
         */
        @Override
        public void onFinished(Command.CommandResult result, String message, String detailMessage, ArrayList<String> items) {
            this.result = result;
            this.message = message;
            this.items = items;
        }
    }

    /**
     * A progress screen stand-in: what CommandService told its registered listener.
     */
    static class RecordingListener implements ProgressListener {
        final List<String> calls = new ArrayList<String>();
        final List<String> counts = new ArrayList<String>();

        /**
         * Each update records the position and the finished flag, plus the command's count text at
         * that moment; counts gets entries only for updates, so its indexes drift from calls once
         * a refresh is recorded.
         */
        @Override
        public synchronized void updateProgress(BaseCommand command, int position, boolean finished) {
            calls.add("update " + position + (finished ? " finished" : ""));
            counts.add(command.getProgress().getCountText());
        }

        @Override
        public synchronized void refreshList() {
            calls.add("refresh");
        }

        @Override
        public FragmentActivity getActivity() {
            // No activity is returned to the service through this listener.
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalManager.init(app);
        File external = Environment.getExternalStorageDirectory();
        StoragePath.mainStorage.setRootPath(external.getAbsolutePath());
        // nanoTime in the folder name keeps each test's folder apart from anything left in the
        // same storage.
        base = new File(external, "cmd-" + System.nanoTime());
        assertTrue(base.mkdirs());
        fs = ViewerCache.getViewerForKey(StoragePath.mainStorage);

        // As BaseFileFragment.onActionDone: started as well as bound.
        Intent intent = new Intent(app, CommandService.class);
        // startCommand with flags 0 and start id 1 delivers a start, so the service is started as
        // well as created.
        controller = Robolectric.buildService(CommandService.class, intent).create().startCommand(0, 1);
        // onBind is called directly, and its binder is cast to CommandBinder to reach the service
        // instance.
        service = ((CommandService.CommandBinder) controller.get().onBind(intent)).getService();
        progress = new RecordingListener();
        service.addListener(progress);
    }

    @After
    public void tearDown() {
        service.removeListener(progress);
        controller.destroy();
    }

    /**
     * Lets the command's background work and its posts to the main thread run until it finished.
     */
    private void runUntilFinished(Outcome outcome) throws InterruptedException {
        // Ten seconds at most; each pass idles the main looper so posted results are delivered,
        // then sleeps 5 ms to give the background thread time.
        long end = System.currentTimeMillis() + 10000;
        while (outcome.result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the loop runs whatever was posted along with the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the command did not finish", outcome.result);
    }

    /**
     * The factory must be FILLED after configure and setName before createCommand, and clear
     * resets it once the command is made.
     */
    private BaseCommand newFolderCommand(String name, Outcome outcome) {
        // The "new folder" path of the program: FileNameInputDialog fills the factory, and the
        // fragment turns it into its command.
        CompressCommandFactory factory = CompressCommandFactory.create();
        factory.configure(fs, base.getAbsolutePath(), true, outcome);
        factory.setName(name);
        assertEquals(Command.CommandState.FILLED, factory.getState());
        BaseCommand command = factory.createCommand();
        factory.clear();
        return command;
    }

    @Test
    public void newFolderRunsThroughTheServiceToItsResult() throws Exception {
        Outcome outcome = new Outcome();
        BaseCommand command = newFolderCommand("Holiday", outcome);

        // No activity is given, so this run has no progress dialog.
        service.execute(null, null, command, false);

        // Running: listed, in the foreground with its notification.
        assertEquals(1, outcome.started);
        assertEquals(Collections.singletonList(command), service.getCommands());
        assertTrue(CommandService.isStorageInUse(StoragePath.mainStorage));
        ShadowService shadowService = shadowOf(service);
        Notification notification = shadowService.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.dialog_title_new_folder),
                shadowOf(notification).getContentTitle().toString());

        runUntilFinished(outcome);

        assertEquals(Command.CommandResult.SUCCESS, outcome.result);
        assertEquals(app.getString(R.string.msg_create_folder_success), outcome.message);
        assertTrue(new File(base, "Holiday").isDirectory());

        // A single folder gives counts of one: one planned, one done and one successful.
        assertEquals(1, command.getProgress().getTotalCount());
        assertEquals(1, command.getProgress().getDoneCount());
        assertEquals(1, command.getProgress().getSuccessCount());

        // The registered listener saw the command listed, its progress and its end.
        assertEquals("refresh", progress.calls.get(0));
        assertTrue(progress.calls.toString(), progress.calls.contains("update 0"));
        // finished > 0 places the finished update after the first refresh.
        int finished = progress.calls.indexOf("update 0 finished");
        assertTrue(progress.calls.toString(), finished > 0);
        assertEquals("refresh", progress.calls.get(progress.calls.size() - 1));
        // The last count text is taken at the last update, when one of one is done.
        assertEquals("1 / 1", progress.counts.get(progress.counts.size() - 1));

        // Ended: out of the list, out of the foreground, and the service stops itself.
        assertTrue(service.getCommands().isEmpty());
        assertFalse(CommandService.isStorageInUse(StoragePath.mainStorage));
        assertTrue(shadowService.isForegroundStopped());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void newFolderFailsWhenTheNameIsTaken() throws Exception {
        // The folder exists before the command runs, so the create fails with the file-exists
        // message and the command is still removed from the list.
        assertTrue(new File(base, "Taken").mkdir());
        Outcome outcome = new Outcome();

        service.execute(null, null, newFolderCommand("Taken", outcome), false);
        runUntilFinished(outcome);

        assertEquals(Command.CommandResult.FAILURE, outcome.result);
        assertEquals(app.getString(R.string.msg_file_exists), outcome.message);
        assertTrue(service.getCommands().isEmpty());
    }

    /**
     * Builds a delete of the targets with the planned file count and byte size supplied by the
     * caller.
     */
    private DeleteOperation deleteCommand(List<FileItem> targets, int fileCount, long size, Outcome outcome) {
        return new DeleteOperation(outcome, fs, targets, new ArrayList<FileItem>(), fileCount, size, false, false);
    }

    @Test
    public void deleteReportsProgressAndResult() throws Exception {
        File folder = new File(base, "old");
        assertTrue(folder.mkdir());
        // Three 100-byte files make the plan 3 files and 300 bytes, the numbers handed to
        // deleteCommand.
        for (String name : Arrays.asList("a.txt", "b.txt", "c.txt")) {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, name));
            out.write(new byte[100]);
            out.close();
        }
        FileItem target = fs.getFile(folder.getAbsolutePath());
        Outcome outcome = new Outcome();
        DeleteOperation command = deleteCommand(Collections.singletonList(target), 3, 300, outcome);

        service.execute(null, null, command, false);
        runUntilFinished(outcome);

        assertEquals(Command.CommandResult.SUCCESS, outcome.result);
        assertFalse(folder.exists());
        // A file system that deletes a directory whole skips the per-file walk, so the counts are
        // checked only when it does not.
        if (!fs.supportsDirectoryDelete()) {
            // Walked file by file: three files planned and recorded.
            assertEquals("3 / 3", command.getProgress().getCountText());
            assertEquals(300, command.getProgress().getDoneBytes());
        }
        assertTrue(progress.calls.toString(), progress.calls.contains("update 0 finished"));
        assertTrue(service.getCommands().isEmpty());
    }

    @Test
    public void cancelledDeleteEndsAsCancelled() throws Exception {
        File folder = new File(base, "keep");
        assertTrue(folder.mkdir());
        assertTrue(new File(folder, "x.txt").createNewFile());
        Outcome outcome = new Outcome();
        DeleteOperation command = deleteCommand(
                Collections.singletonList(fs.getFile(folder.getAbsolutePath())), 1, 0, outcome);

        service.execute(null, null, command, false);
        // Cancelled right after execute, before the main looper has been idled.
        command.cancel();
        // Stopped at once: out of the list, the listener told it ended.
        assertTrue(service.getCommands().isEmpty());
        assertTrue(progress.calls.toString(), progress.calls.contains("update 0 finished"));

        // The command's own listener still receives CANCELLED once the looper runs.
        runUntilFinished(outcome);
        assertEquals(Command.CommandResult.CANCELLED, outcome.result);
        assertEquals(app.getString(R.string.cancelled), outcome.message);
        assertEquals(Command.CommandResult.CANCELLED, command.getResult());
    }

    @Test
    public void cancelledNewFolderEndsAsCancelled() throws Exception {
        Outcome outcome = new Outcome();
        BaseCommand command = newFolderCommand("Never", outcome);

        service.execute(null, null, command, false);
        command.cancel();
        runUntilFinished(outcome);

        assertEquals(Command.CommandResult.CANCELLED, outcome.result);
        assertTrue(service.getCommands().isEmpty());
        // A cancelled command still leads to the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void progressDialogIsShownOnTheStartingScreenAndClosedAtTheEnd() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Outcome outcome = new Outcome();
        BaseCommand command = newFolderCommand("Shown", outcome);

        service.execute(activity, null, command, false);
        // Only the dialog's transaction: the command may already be done in the background, and
        // its result waits on the main thread.
        activity.getSupportFragmentManager().executePendingTransactions();
        FileProgressDialog dialog = findProgressDialog(activity);
        assertNotNull("no progress dialog", dialog);
        assertTrue(dialog.getDialog().isShowing());

        runUntilFinished(outcome);
        assertEquals(Command.CommandResult.SUCCESS, outcome.result);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("progress dialog still shown", findProgressDialog(activity));
    }

    /**
     * Finds the progress dialog among the activity's fragments by type; returns null when none is
     * attached.
     */
    private static FileProgressDialog findProgressDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileProgressDialog) {
                return (FileProgressDialog) fragment;
            }
        }
        return null;
    }
}
