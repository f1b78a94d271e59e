/*
 * Starts FtpServerService on a free loopback port and talks to it with the Apache Commons Net FTP
 * client. onBind starts the server with the address and port taken from intent extras, and
 * onUnbind stops it. isRunning is polled because the start does not finish within onBind. The
 * first test checks anonymous login, that the service's hidden-files setting decides over the
 * client's request for hidden files, and that an upload lands in main storage. The second checks
 * that unbinding before the server is up leaves nothing running.
 */
package com.manager.smart.service;

import android.content.Intent;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.manager.smart.cache.LocalManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device's FTP server on the loopback address: anonymous login, listing with and without hidden files, upload. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerServiceTest {

    @Test
    public void servesMainStorageAnonymouslyOnLoopback() throws Exception {
        File root = new File(LocalManager.getInstance().getPrimaryPath());
        root.mkdirs();
        new FileOutputStream(new File(root, "shown.txt")).close();
        new FileOutputStream(new File(root, ".hidden")).close();

        int port;
        // Binding port 0 and closing the socket at once yields a port number that was free a
        // moment ago.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Intent intent = new Intent().putExtra("extra_ip_address", "127.0.0.1").putExtra("extra_port_number", port);
        ServiceController<FtpServerService> controller = Robolectric.buildService(FtpServerService.class, intent).create();
        FtpServerService service = controller.get();
        // Hidden files are turned off before binding, so the first listing runs with them off.
        service.setShowHiddenFiles(false);
        service.onBind(intent);
        // Waits up to 100 times 50 ms, five seconds in all, for the server to come up.
        for (int i = 0; i < 100 && !FtpServerService.isRunning(); i++) Thread.sleep(50);
        assertTrue(FtpServerService.isRunning());
        assertEquals("ftp://127.0.0.1:" + port, FtpServerService.getServerAddress("127.0.0.1", port));

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("anonymous", "guest@"));
        // In passive mode the client opens the data connection to the server.
        client.enterLocalPassiveMode();
        // LIST -a: the client asks for hidden files; the service's setting decides.
        client.setListHiddenFiles(true);
        boolean shown = false, hidden = false;
        for (FTPFile f : client.listFiles()) {
            shown |= f.getName().equals("shown.txt");
            hidden |= f.getName().equals(".hidden");
        }
        assertTrue(shown);
        assertFalse(hidden);

        // The changed setting applies to the next listing on the same connection, without logging
        // in again.
        service.setShowHiddenFiles(true);
        hidden = false;
        for (FTPFile f : client.listFiles()) {
            hidden |= f.getName().equals(".hidden");
        }
        assertTrue(hidden);

        // The path is relative to the login's root, the primary path, so the uploaded file appears
        // there.
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));
        client.logout();
        client.disconnect();

        service.onUnbind(intent);
        assertFalse(FtpServerService.isRunning());
        controller.destroy();
    }

    @Test
    public void aServerLeftBeforeItHasStartedDoesNotStartAfterwards() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Intent intent = new Intent().putExtra("extra_ip_address", "127.0.0.1").putExtra("extra_port_number", port);
        ServiceController<FtpServerService> controller = Robolectric.buildService(FtpServerService.class, intent).create();
        controller.get().onBind(intent);
        controller.get().onUnbind(intent);
        // Gives a late start a full second to show up before checking that it never happened.
        Thread.sleep(1000);
        assertFalse(FtpServerService.isRunning());
        controller.destroy();
    }
}
