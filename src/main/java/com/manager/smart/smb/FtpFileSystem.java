/*
 * Keeps the saved FTP server profiles in shared preferences and turns them into StorageEntry rows
 * and FileRecord logins. One store is created lazily from the application context and reused
 * afterwards. Profiles occupy numbered slots below a stored count: saveProfileAt appends when the
 * slot is at or past the count and overwrites otherwise. delete removes a slot's keys without
 * lowering the count, so getEntries skips slots whose host key is gone. saveInfo can try the login
 * with FtpConnectTask before anything is written.
 */
package com.manager.smart.smb;

import android.content.Context;
import android.content.SharedPreferences;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.listener.DeviceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved FTP server profiles, in the preferences "FTPPrefs", laid out like the SFTP store:
 * slots 0 to count - 1 with host_, port_, username_, password_ (scrambled), initialPath_, name_
 * and created_ keys; deleted slots keep their number. In the FileRecord: path = host, size =
 * port, mimeType = user, owner = password, parent = initial path, hash = display name.
 */
public class FtpFileSystem extends AbstractProfileStore {
    static final String PREFS = "FTPPrefs";
    /**
     * Passwords are encrypted with this cipher in saveProfileAt and decrypted in loadInfo.
     */
    static PasswordCipher cipher = new PasswordCipher("FTP_PASSWORD_CIPHER_KEY");
    static FtpFileSystem store;

    final Context context;

    public static FtpFileSystem getStore(Context context) {
        // Created on the first call from the application context, so the store holds no Activity.
        if (store == null) {
            store = new FtpFileSystem(context.getApplicationContext());
        }
        return store;
    }

    public static int getDefaultPort() {
        return 21;
    }

    FtpFileSystem(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, 0);
    }

    /**
     * Walks every slot below count and keeps only those with a host. For example, count 3 with
     * slot 1 deleted gives entries for slots 0 and 2, each keeping its slot number as its
     * position.
     */
    public List<StorageEntry> getEntries() {
        List<StorageEntry> list = new ArrayList<>();
        SharedPreferences sp = prefs();
        int count = sp.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            if (sp.getString("host_" + i, null) != null) {
                list.add(get(i));
            }
        }
        return list;
    }

    @Override
    public StorageEntry get(int position) {
        // Builds a list row from a slot; a missing user name shows as anonymous and a missing
        // creation time as 0.
        SharedPreferences sp = prefs();
        String name = sp.getString("name_" + position, null);
        String owner = sp.getString("username_" + position, "anonymous");
        String path = sp.getString("initialPath_" + position, null);
        long created = sp.getLong("created_" + position, 0);
        return new StorageEntry(StorageLocation2.FTP, position, name, owner, path, created);
    }

    @Override
    public void delete(int position) {
        // Only the slot's keys are removed and count is left as is, so later slots keep their
        // numbers and a new profile appended with -100 never reuses this slot.
        prefs().edit().remove("name_" + position)
                .remove("host_" + position)
                .remove("port_" + position)
                .remove("username_" + position)
                .remove("password_" + position)
                .remove("initialPath_" + position)
                .remove("created_" + position)
                .commit();
    }

    @Override
    public FileRecord loadInfo(int position) {
        // Missing keys fall back to an empty host, port 21, user anonymous and a null initial
        // path.
        SharedPreferences sp = prefs();
        FileRecord info = new FileRecord();
        info.setPath(sp.getString("host_" + position, ""));
        info.setSize(sp.getInt("port_" + position, getDefaultPort()));
        info.setMimeType(sp.getString("username_" + position, "anonymous"));
        info.setOwner(cipher.decrypt(sp.getString("password_" + position, "")));
        info.setParent(sp.getString("initialPath_" + position, null));
        info.setHash(sp.getString("name_" + position, ""));
        return info;
    }

    void saveProfileAt(int position, FileRecord info) {
        SharedPreferences sp = prefs();
        // A slot at or past count counts as new: it gets a creation time and raises count to
        // position + 1. For example, with count 2, saving at 2 sets count to 3, while saving at 0
        // leaves count and created_0 alone. Saving at 5 would set count to 6 and leave slots 2 to
        // 4 without a host, so getEntries skips them.
        boolean appendNew = position >= sp.getInt("count", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("host_" + position, info.getPath())
                .putInt("port_" + position, info.getSize())
                .putString("username_" + position, info.getMimeType())
                .putString("password_" + position, cipher.encrypt(info.getOwner()))
                .putString("initialPath_" + position, info.getParent())
                .putString("name_" + position, info.getHash());
        if (appendNew) {
            edit.putLong("created_" + position, System.currentTimeMillis());
            edit.putInt("count", position + 1);
        }
        // commit writes synchronously, so the profile is stored before saveInfo notifies its
        // listener.
        edit.commit();
    }

    int getProfileCount() {
        return prefs().getInt("count", 0);
    }

    /**
     * -100 asks for a new slot at the end. With connectionTest the profile is saved only after a
     * successful login, and an open viewer of that slot is dropped so it signs in again.
     */
    @Override
    public void saveInfo(int position, final FileRecord info, final DeviceListener listener,
                         boolean connectionTest) {
        // The slot is fixed before the test starts, so a new profile takes the count as it was at
        // call time.
        if (position == -100) {
            position = getProfileCount();
        }
        final int slot = position;
        if (connectionTest) {
            new FtpClient.FtpConnectTask(info, new ActivityCallbacks.LoginCallback() {
                @Override
                public void onStart() {
                    listener.onDeviceSelected(StorageLocation2.FTP);
                }

                @Override
                public void onResult(boolean success, Object value) {
                    // On success the profile is written, and a viewer already holding a source for
                    // that slot drops its connection so it signs in again with the new details. On
                    // failure nothing is saved and the listener hears the host, port and user that
                    // were tried.
                    if (success) {
                        saveProfileAt(slot, info);
                        FileSystem viewer = ViewerCache.getViewerForLocation(StorageLocation2.FTP, slot);
                        if (viewer.hasFileSource()) {
                            viewer.getFileSource().release();
                        }
                        listener.onDeviceStatusChanged(StorageLocation2.FTP, slot);
                    } else {
                        listener.onDeviceEvent(StorageLocation2.FTP, info.getPath(), info.getSize(),
                                info.getMimeType());
                    }
                }
            }).executeSerial();
        } else {
            // Without a test, the profile is saved and reported at once.
            saveProfileAt(slot, info);
            listener.onDeviceStatusChanged(StorageLocation2.FTP, slot);
        }
    }
}
