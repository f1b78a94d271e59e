package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.manager.smart.cache.FileRecord;

/**
 * File access of the cloud services that serve WebDAV (OneDrive, Yandex Disk, Box): the WebDAV
 * file system, signed in with the account of the location's slot, at the service's address (a
 * setting, see getAddressSetting). A slot with no account goes through the provider's sign-in
 * first; an account that the server then refuses is not kept.
 */
abstract class CloudFileSource extends WebDavFileSystem {

    /**
     * The string resource of the service's address (scheme, host, port and base path).
     */
    abstract int getAddressSetting();

    @Override
    public void requestAccess(final Activity activity, Fragment fragment, final LoginCallback callback) {
        final CloudAccountStore store = (CloudAccountStore) StorageFactory.getCloudProvider(activity, getStorage());
        CloudAccountStore.Account account = store.getAccount(getIndex());
        // A slot that already holds a secret connects directly, without the provider's sign-in.
        if (account.getSecret() != null) {
            connect(activity, account.getUser(), account.getSecret(), callback);
            return;
        }
        callback.onStart();
        // signIn() returns the intent of the provider's sign-in. Its callback runs once the user
        // has finished.
        activity.startActivity(store.signIn(activity, getIndex(), new LoginCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean signedIn, Object value) {
                if (!signedIn) {
                    callback.onResult(false, null);
                    return;
                }
                // The account is read again, because the sign-in stored a new account for this
                // slot.
                CloudAccountStore.Account account = store.getAccount(getIndex());
                connect(activity, account.getUser(), account.getSecret(), new LoginCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(boolean success, Object value) {
                        if (!success) {
                            // A refused account is removed, so the next requestAccess() goes
                            // through the sign-in again.
                            store.delete(getIndex());
                        }
                        callback.onResult(success, value);
                    }
                });
            }
        }));
    }

    /**
     * Connects the WebDAV session as a server profile does, with the account's name and secret.
     */
    private void connect(Context context, String user, String secret, LoginCallback callback) {
        Uri address = Uri.parse(CloudAccountStore.setting(context, getAddressSetting()));
        boolean https = "https".equals(address.getScheme());
        FileRecord record = new FileRecord();
        record.setPath(address.getHost());
        record.setSize(address.getPort() != -1 ? address.getPort() : https ? 443 : 80);
        record.setMimeType(user);
        record.setOwner(secret);
        record.setParent(address.getPath());
        record.setWritable(https);
        // Only one connect runs at a time: an unfinished earlier task is cancelled before the new
        // one starts.
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        ConnectTask connectTask = new ConnectTask(context, record, callback);
        connectTask.fileSystem = this;
        task = connectTask;
        task.executeSerial(new Object[0]);
    }
}
