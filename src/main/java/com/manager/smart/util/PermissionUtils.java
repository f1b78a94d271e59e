package com.manager.smart.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.smb.IntentHelper;
import com.manager.smart.storage.FeatureFlags;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

/**
 * Utility class for common permission tasks.
 *
 */
public class PermissionUtils{

    /**
     * Request Storage READ and WRITE permissions from {@code fragment}'s host Activity.
     * If no activity can handle the request, an error toast is shown.
     *
     * @param fragment the calling fragment
     * @param requestCode id to be returned in {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}}
     */
    public static void requestStoragePermissions(Fragment fragment, int requestCode){
        // The permission dialog is shown by an activity. If it cannot be launched, the error is
        // reported and a toast is shown instead of crashing.
        try {
            // Both permissions go in one request, so the result arrays hold two entries in this
            // order.
            fragment.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        } catch (ActivityNotFoundException e) {
            Reporter.newReport().event("SHOW REQUEST PERMISSION").attach(e).send();
            Toast.makeText(fragment.getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks if Storage permissions have been granted for this application.
     *
     * @param context the application context
     * @return {@code true} if the permissions are granted
     */
    public static boolean hasStoragePermissions(Context context){
        // When FeatureFlags says runtime permissions are not needed, this is true without asking.
        // Otherwise READ and WRITE must both be granted.
        return !FeatureFlags.needsRuntimePermissions() || android.support.v4.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passed through to the fragment's rationale check
     * @param fragment the fragment
     * @return the boolean
     */
    public static boolean shouldShowStorageRationale(Fragment fragment){
        // True if either permission needs a rationale, so one explanation covers both.
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Check if we have access to the application's accounts on the device.
     * @param context the application context
     * @return {@code true} if permissions are granted
     */
    public static boolean hasAccountsPermission(Context context){
        // Follows the same FeatureFlags short-circuit as hasStoragePermissions.
        return !FeatureFlags.needsRuntimePermissions() || android.support.v4.content.PermissionChecker.checkSelfPermission(context,Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the {@link Manifest.permission#GET_ACCOUNTS}} permission (result is self-explanatory)
     *
     * @param fragment
     * @param requestCode
     */
    public static void requestAccountsPermission (Fragment fragment, int requestCode){
        fragment.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS },requestCode);
    }

    /**
     * Determine whether a rationale should be shown for the accounts permission
     * @param fragment the fragment
     * @return the boolean value
     */
    public static boolean shouldShowAccountsRationale(Fragment fragment){
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
    }


    /**
     * Build and show a Snackbar to the user, allowing them to navigate to the application's Settings page
     *
     * @param view the parent View, to present the Snackbar
     * @param resId the message text
     * @param clickListener listener for click events
     */
    public static Snackbar makePermissionSnackbar(View view, int resId, View.OnClickListener clickListener){
        // LENGTH_INDEFINITE keeps the bar showing until the action is taken or it is dismissed in
        // code.
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_INDEFINITE)
        .setAction(R.string.menu_settings, clickListener);
        // Up to four lines are allowed so a long permission message is not cut off.
        TextView text = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        text.setMaxLines(4);
        snackbar.show();
        return snackbar;
    }

    /**
     * Open the system Settings for this application.
     * @param fragment the fragment
     * @param requestCode request code.
     */
    public static void openAppSettings(Fragment fragment,int requestCode){
        // The request code comes back in onActivityResult, so the caller can recheck permissions
        // on return.
        fragment.startActivityForResult(IntentHelper.appDetailsIntent(fragment.getActivity().getPackageName()), requestCode);
    }

    /**
     * Check if all of the request permissions have been granted in
     * {@link Fragment#onRequestPermissionsResult(int, String[], int[])}
     *@param grantResults the result. Can be an empty array
     */
    public static boolean allGranted(int[] grantResults){
        // An empty result counts as not granted, so an interrupted request never reads as a
        // success.
        if (grantResults.length < 1) return false;
        for (int result : grantResults ){
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
