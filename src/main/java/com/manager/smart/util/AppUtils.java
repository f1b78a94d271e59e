/*
 * Unrelated static helpers: dp and pixel conversion, intent resolution checks, percent and date
 * formatting, local port probing, snackbar setup, dotted-address shape checks, dialog fragment
 * swapping, cookie clearing, and album art or video frame extraction through
 * MediaMetadataRetriever. The methods keep no shared state, so each call stands alone.
 * findFreePort depends on isPortAvailable, and the date and time helpers fall back to DateUtils
 * when no DateFormat can be obtained.
 */
package com.manager.smart.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.manager.smart.App;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.MediaScanner;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class AppUtils {

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, while 3 dp at density
        // 0.75 gives 2.25, cut to 2.
        int px = (int) (dp * r.getDisplayMetrics().density);
        return px;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
        // are the ones an implicit startActivity can reach.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    public static String formatPercent(int percentage) {
        // Any negative value renders as "--%"; 42 becomes "42%".
        return (percentage < 0) ? "--%" : String.format("%s%%", String.valueOf(percentage));
    }

    /**
     * Tries up to 1000 random ports in 1025 to 8998, then up to 1000 more in 10000 to 29999, and
     * returns the first one isPortAvailable accepts. If all 2000 attempts fail, it reports the
     * last port tried and returns 33333 without checking it.
     */
    public static int findFreePort() {
        final int MIN = 1025;
        final int MAX = 8999;
        final int NUM_TRIES = 1000;
        int port = 33333;
        Random rand = new Random();

        for (int i = 0; i < NUM_TRIES; i++) {
            port = rand.nextInt(MAX - MIN) + MIN;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        final int MIN1 = 10000;
        final int MAX1 = 30000;

        for (int i = 0; i < NUM_TRIES; i++) {
            port = rand.nextInt(MAX1 - MIN1) + MIN1;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        Reporter.newReport().event().message("NO AVAILABLE PORT").data((Object) ("port=" + port)).send();
        return 33333;
    }

    public static boolean isPortAvailable(int port) {
        // Anything at or above 65536, or at or below 1025, is refused before any socket is opened.
        if (port >= 65536 ) {
            return false;
        }
        if (port<=1025) {
            return false;
        }

        ServerSocket ss = null;
        try {
            // A port counts as free if a ServerSocket can bind to it. The finally block closes the
            // socket again so the caller can bind the port itself.
            ss = new ServerSocket(port);
            return true;
        } catch (Exception e) {
            //socket already taken
            e.printStackTrace();
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * A tap anywhere on the snackbar body runs the same listener as the action and then calls dismiss()
     * on the snackbar. The listener must be non-null, since the body click calls it directly.
     */
    public static Snackbar makeSnackbar(View view, CharSequence message, int duration,int actionString,final View.OnClickListener listener) {

        final Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.setActionTextColor(Color.YELLOW);

        // The action button runs the same listener that a tap on the body triggers below.
        snackbar.setAction(actionString, listener);

        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onClick(v);
                snackbar.dismiss();
            }
        });

        // Applies the app's own background and lets the message wrap to up to four lines.
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_background);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(4);

        return snackbar;

    }

    public static boolean isIpAddress(String ip) {
        if (!Character.isDigit(ip.charAt(0))) return false;
        int count = 0;
        int p = 0;
        int len = ip.length();
        char[] ch = ip.toCharArray();
        while (p < len) {
            if (!Character.isDigit(ch[p++])) return false;
            if ((p == len) && (count == 3)) return true;
            if ((p < len) && (ch[p] == '.')) {
                count++;
                p++;
            }
        }
        return false;
    }

    /**
     * When remove is true, the fragment already under tag is removed in the same transaction that
     * show() adds and commits the new one in, so the swap happens at once.
     */
    public static void replaceFragment(FragmentManager fm, DialogFragment fragment, String tag, boolean remove) {
        FragmentTransaction ft = fm.beginTransaction();
        if (remove) {
            Fragment old = fm.findFragmentByTag(tag);
            if (old != null) {
                ft.remove(old);
            }
        }
        fragment.show(ft, tag);
    }

    public static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Compares UTF-16 code units, so any char above 127 fails the check; an empty string
            // returns true.
            if (c > 127) {
                return false;
            }
        }
        return true;
    }

    public static void clearCookies(android.webkit.ValueCallback<Boolean> value) {
        // On the async path, the callback comes from MediaScanner.removeAllCookies, and null is
        // delivered at once only if that call throws. On the legacy path, a non-null callback
        // always receives null.
        if (FeatureFlags.supportsAsyncCookieRemoval()) {
            try {
                MediaScanner.removeAllCookies(value);
            } catch (AndroidRuntimeException exp) {
                if (value != null) value.onReceiveValue(null);
            }

        } else {

            try {
                // Legacy synchronous removal. Its AndroidRuntimeException is swallowed so the
                // callback below still fires.
                CookieManager.getInstance().removeAllCookie();
            } catch (AndroidRuntimeException exp) {
            }

            if (value != null) value.onReceiveValue(null);

        }

    }

    public static int getScreenHeightDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        // Divides physical pixels by density: 1920 px at density 3.0 gives 640 dp.
        int dpHeight = (int) (outMetrics.heightPixels / density);
        return dpHeight;
    }

    public static int getScreenWidthDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        int dpWidth = (int) (outMetrics.widthPixels / density);
        return dpWidth;
    }

    public static String formatDateTime(Context context, long dateTime) {
        // An abbreviated date with the year and no time of day.
        int t = android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        return android.text.format.DateUtils.formatDateTime(context, dateTime, t);
    }

    public static String formatDate(Context context, DateFormat df, long date) {
        // With no format given, the device's date format is looked up. A SecurityException leaves
        // df null, so the numeric DateUtils form is used instead.
        if (df == null) {
            try {
                df = android.text.format.DateFormat.getDateFormat(context);
            } catch (SecurityException e) {
                // harmless
            }
        }
        if (df != null) {
            return df.format(new Date(date));
        }
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTime(Context context, DateFormat df, long time) {
        // Same fallback as formatDate, using the device time format and then DateUtils time-only
        // output.
        if (df == null) {
            try {
                df = android.text.format.DateFormat.getTimeFormat(context);
            } catch (SecurityException e) {
                // harmless
            }
        }
        if (df != null) {
            return df.format(new Date(time));
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
    }

    public static byte[] extractAlbumArt(String absPath, FileDescriptor fd) {
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            // The path takes priority; fd is used only when absPath is null.
            if (absPath != null) {
                mm.setDataSource(absPath);
            } else {
                mm.setDataSource(fd);
            }
            // Returns the raw embedded picture bytes, or null when the file has none. A source
            // that cannot be opened is logged and also yields null.
            return mm.getEmbeddedPicture();
        } catch (IllegalArgumentException exp) {
            App.log("Can't retrieve metadata from audio file : " + absPath);
        } catch (RuntimeException exp) {
            App.log("Can't retrieve metadata from audio file : " + absPath);
        } finally {
            try {
                // The retriever is always released, even after an error. Failures during release
                // are ignored because the result has already been decided.
                mm.release();
            } catch (RuntimeException | java.io.IOException e) {
                // ignored
            }
        }
        return null;
    }

    /**
     * @param maxSize maximum size of either width or height of the thumbnail
     */
    public static Bitmap extractFrameThumbnail(String absPath, FileDescriptor fd, int maxSize) {
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            if (absPath != null) {
                mm.setDataSource(absPath);
            } else {
                mm.setDataSource(fd);
            }
            // A negative time lets the retriever pick a representative frame instead of one at a
            // fixed timestamp.
            bitmap = mm.getFrameAtTime(-1);
        } catch (IllegalArgumentException exp) {
            return null;
        } catch (RuntimeException exp) {
            return null;
        } finally {
            try {
                mm.release();
            } catch (RuntimeException | java.io.IOException e) {
                // harmless
            }
        }
        if (bitmap == null) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);
        // Scales the image so the longer side equals maxSize and the aspect ratio is kept:
        // 1920x1080 with maxSize 512 gives a scale of about 0.2667, so the result is 512x288.
        // Smaller frames are returned unscaled.
        if (max > maxSize) {
            float scale = (float) maxSize / max;
            w = Math.round(scale * w);
            h = Math.round(scale * h);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }

}
