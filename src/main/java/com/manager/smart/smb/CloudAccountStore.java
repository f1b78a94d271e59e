package com.manager.smart.smb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;

import java.util.ArrayList;
import java.util.List;

import standin.SignInActivity;

/**
 * The saved accounts of one cloud service (Dropbox, Google Drive, OneDrive, Yandex Disk, Box),
 * kept the way the server profiles are: numbered slots in the service's preferences, each with the
 * name shown, the account that signed in and what its sign-in handed back (scrambled). A slot is
 * filled by the provider's sign-in when its location is first opened; ConnectionManager gives a
 * new account the slot after the last one in use.
 */
public class CloudAccountStore extends StorageFactory {
    /**
     * One cipher serves every service: save() encrypts with it and getAccount() decrypts with it.
     */
    private static final PasswordCipher cipher = new PasswordCipher("File Manager Cloud Cipher");

    /**
     * One account of the service: its display name, the folder it opens at, and the account name
     * and secret the client presents to the service (null when the slot never signed in).
     */
    public static class Account {
        private final String displayName;
        private final String rootPath;
        private final String user;
        private final String secret;

        Account(String displayName, String rootPath, String user, String secret) {
            this.displayName = displayName;
            this.rootPath = rootPath;
            this.user = user;
            this.secret = secret;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRootPath() {
            return rootPath;
        }

        public String getUser() {
            return user;
        }

        public String getSecret() {
            return secret;
        }
    }

    private final Context context;
    private final StorageLocation2 location;

    CloudAccountStore(Context context, StorageLocation2 location) {
        // The application context, so a store kept past a screen does not hold that screen's
        // Activity.
        this.context = context.getApplicationContext();
        this.location = location;
    }

    /**
     * A setting of the cloud clients (a service's address, a certificate): the string resource,
     * unless the app's preferences hold another value under the resource's name.
     */
    static String setting(Context context, int resId) {
        // The override key is the resource's entry name: R.string.box_address is looked up as
        // "box_address".
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getResourceEntryName(resId), context.getString(resId));
    }

    private SharedPreferences prefs() {
        // One private preferences file per service, named after its label.
        return context.getSharedPreferences(location.getLabel() + "Prefs", 0);
    }

    /**
     * The saved accounts, as list entries.
     */
    public List<StorageEntry> getEntries() {
        List<StorageEntry> result = new ArrayList<StorageEntry>();
        // "count" is one past the highest slot ever saved and never goes down. Deleted slots leave
        // gaps, which the user test skips: with slots 0 and 2 saved and 1 deleted, count is 3 and
        // there are two entries.
        int count = prefs().getInt("count", 0);
        for (int i = 0; i < count; i++) {
            if (prefs().getString("user_" + i, null) != null) {
                result.add(get(i));
            }
        }
        return result;
    }

    public Account getAccount(int index) {
        SharedPreferences pref = prefs();
        // An empty slot gives an Account with only rootPath set.
        String secret = pref.getString("secret_" + index, null);
        return new Account(pref.getString("name_" + index, null), location.getRootPath(),
                pref.getString("user_" + index, null), secret == null ? null : cipher.decrypt(secret));
    }

    @Override
    public StorageEntry get(int index) {
        SharedPreferences pref = prefs();
        return new StorageEntry(location, index, pref.getString("name_" + index, null),
                pref.getString("user_" + index, null), null, pref.getLong("created_" + index, 0));
    }

    @Override
    public void rename(int index, String newFileName) {
        prefs().edit().putString("name_" + index, newFileName).commit();
    }

    @Override
    public void delete(int index) {
        prefs().edit()
                .remove("name_" + index)
                .remove("user_" + index)
                .remove("secret_" + index)
                .remove("created_" + index)
                .commit();
    }

    /**
     * Keeps what the sign-in handed back in the slot; the account is shown under its own name.
     */
    void save(int index, String user, String secret) {
        SharedPreferences pref = prefs();
        SharedPreferences.Editor editor = pref.edit()
                .putString("name_" + index, user)
                .putString("user_" + index, user)
                .putString("secret_" + index, cipher.encrypt(secret))
                .putLong("created_" + index, System.currentTimeMillis());
        // count is raised only when the slot lies past it.
        if (index >= pref.getInt("count", 0)) {
            editor.putInt("count", index + 1);
        }
        editor.commit();
    }

    /**
     * The provider's sign-in screen for this service (stubs: SignInActivity). When it hands back
     * an account, it is saved in the slot and done, if given, hears of the success; a cancelled
     * sign-in is a failed connect.
     */
    Intent signIn(Context context, final int index, final ActivityCallbacks.LoginCallback done) {
        return SignInActivity.newIntent(context, location.getTitle(context), new SignInActivity.Listener() {
            @Override
            public void onSignedIn(String account, String password) {
                // save() runs before done hears of the success, so done can read the account from
                // the slot.
                save(index, account, password);
                if (done != null) {
                    done.onResult(true, null);
                }
            }

            @Override
            public void onCancelled() {
                if (done != null) {
                    done.onResult(false, null);
                }
            }
        });
    }
}
