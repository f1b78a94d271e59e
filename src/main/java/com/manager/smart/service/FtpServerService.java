/*
 * Binding hands the address and port to a background thread that builds and starts an Apache
 * FtpServer, while unbinding or destroying the service stops it. startServer and stopServer are
 * both synchronized on the service and share the startRequested flag, so a start that runs after
 * an unbind does nothing. The static runningServer lets isRunning answer without a binding. Hidden
 * files are filtered out of directory listings by wrapping the library's native file system view
 * and files, which read showHiddenFiles at each listing.
 */
package com.manager.smart.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.manager.smart.cache.LocalManager;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The FTP server of the "share over the network" screen (FtpServerFragment), on Apache FtpServer:
 * anonymous, read-write access to the main storage, listening on the address and port of the
 * binding intent ("extra_ip_address", "extra_port_number"). It starts when bound and stops when
 * unbound.
 */
public class FtpServerService extends Service {

    /** Told from the server's start thread; the screen posts to its own thread. */
    public interface StateListener {
        void onStarted();

        void onStopped();

        /** A message for the user, e.g. why the server did not start. */
        void onMessage(String message);
    }

    public class LocalBinder extends Binder {
        public FtpServerService getService() {
            return FtpServerService.this;
        }
    }

    /**
     * Static so that isRunning can answer from any screen without a binding; only the service that
     * started a server clears it.
     */
    private static volatile FtpServer runningServer;

    private final IBinder binder = new LocalBinder();
    private volatile StateListener stateListener;
    private volatile boolean showHiddenFiles;
    private volatile boolean startRequested;
    private FtpServer server;

    /**
     * False when no server was started, or when it has been stopped or suspended.
     */
    public static boolean isRunning() {
        FtpServer s = runningServer;
        return s != null && !s.isStopped() && !s.isSuspended();
    }

    public static String getServerAddress(String ipAddress, int port) {
        return "ftp://" + ipAddress + ":" + port;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String ipAddress = intent.getStringExtra("extra_ip_address");
        // When the extra is missing the port is 0.
        final int port = intent.getIntExtra("extra_port_number", 0);
        // Set before the thread starts, so a stopServer that runs first turns this start into a
        // no-op.
        startRequested = true;
        // The server is started off the calling thread so that onBind returns without waiting for
        // the listener to open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startServer(ipAddress, port);
            }
        }).start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called, so a later bind comes through onBind and
        // starts a new server.
        stopServer();
        stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    private synchronized void startServer(String ipAddress, int port) {
        // Returns when a server is already running, or when stopServer has run since the bind that
        // asked for this start.
        if (server != null || !startRequested) {
            return;
        }
        try {
            FtpServerFactory factory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setPort(port);
            // Only an address made of digits and dots is bound; for any other value the listener's
            // address is left unset.
            if (ipAddress != null && ipAddress.matches("[0-9.]+")) {
                listener.setServerAddress(ipAddress);
            }
            factory.addListener("default", listener.createListener());

            ConnectionConfigFactory connection = new ConnectionConfigFactory();
            connection.setAnonymousLoginEnabled(true);
            factory.setConnectionConfig(connection.createConnectionConfig());

            BaseUser user = new BaseUser();
            user.setName("anonymous");
            user.setHomeDirectory(getRootDirectory());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            // The anonymous user gets the main storage as its home and write permission; anonymous
            // login is enabled just above.
            factory.getUserManager().save(user);
            factory.setFileSystem(new FileSystemFactory() {
                @Override
                public FileSystemView createFileSystemView(User user) throws FtpException {
                    return new FilteredView(user);
                }
            });
            FtpServer created = factory.createServer();
            created.start();
            // The fields are set only after start succeeds, so a failed start leaves server null
            // and stopServer returns at once.
            server = created;
            runningServer = created;
            StateListener l = stateListener;
            if (l != null) l.onStarted();
        } catch (Exception e) {
            StateListener l = stateListener;
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            if (l != null) l.onMessage(String.valueOf(e.getMessage()));
        }
    }

    private synchronized void stopServer() {
        startRequested = false;
        if (server == null) {
            return;
        }
        server.stop();
        // Cleared only when it still points to this service's server, so another server's entry
        // stays.
        if (runningServer == server) {
            runningServer = null;
        }
        server = null;
        StateListener l = stateListener;
        if (l != null) l.onStopped();
    }

    private String getRootDirectory() {
        String primary = LocalManager.getInstance().getPrimaryPath();
        // Falls back to the app's own files directory when no primary path is known.
        return primary != null ? primary : getFilesDir().getAbsolutePath();
    }

    /** The native file system, leaving hidden files out of listings unless they are to be shown. */
    private class FilteredView extends NativeFileSystemView {
        private final User user;

        FilteredView(User user) throws FtpException {
            // False makes path matching case sensitive.
            super(user, false);
            this.user = user;
        }

        private FtpFile filtered(FtpFile file) {
            // Files of the native view are rewrapped with the same absolute path and physical file
            // so that their listings go through the hidden-file filter; any other file type is
            // returned as is.
            return file instanceof NativeFtpFile
                    ? new FilteredFile(file.getAbsolutePath(), ((NativeFtpFile) file).getPhysicalFile(), user) : file;
        }

        @Override
        public FtpFile getHomeDirectory() {
            return filtered(super.getHomeDirectory());
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return filtered(super.getWorkingDirectory());
        }

        @Override
        public FtpFile getFile(String file) {
            return filtered(super.getFile(file));
        }
    }

    private class FilteredFile extends NativeFtpFile {
        FilteredFile(String fileName, File file, User user) {
            super(fileName, file, user);
        }

        @Override
        public List<FtpFile> listFiles() {
            List<FtpFile> all = super.listFiles();
            // showHiddenFiles is read at each listing, so a change shows on the next listing
            // without a restart; a null listing is passed through.
            if (all == null || showHiddenFiles) {
                return all;
            }
            List<FtpFile> visible = new ArrayList<FtpFile>();
            for (FtpFile file : all) {
                if (!file.isHidden()) {
                    visible.add(file);
                }
            }
            return Collections.unmodifiableList(visible);
        }
    }
}
