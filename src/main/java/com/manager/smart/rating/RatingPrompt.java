/*
 * Decides whether to show a rate-the-app dialog and stores the user's answer in the default
 * SharedPreferences under RATING_TIME. That one long holds the whole state. 0 means never asked, 1
 * means the user chose to rate, and 2 means never ask again. Any other value is a time in
 * milliseconds before which the dialog stays hidden. showIfNeeded reads the state, checks the
 * launch count and that a market app exists, then shows the dialog, and each button or a cancel
 * writes the next state.
 */
package com.manager.smart.rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.manager.smart.Analytics;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;

import java.util.List;
import java.util.Random;

public class RatingPrompt {
	/**
	 * Returns true only when the dialog was shown; every gate that suppresses it returns false
	 * before any dialog is built.
	 */
	public static boolean showIfNeeded(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final long now = System.currentTimeMillis();
		long rate_time = prefs.getLong("RATING_TIME", 0L);

		// first prompt
		if (rate_time == 0L) {
			// nextInt(15) yields 0 to 14, so the threshold is 5 to 19 launches, drawn anew on each
			// call; e.g. a launch count of 10 with a draw of 12 shows nothing this time.
			int limit = new Random().nextInt(15) + 5;
			if (UserSettings.getLaunchCount() < limit) {
				return false;
			}
		}
		// already rated or declined for good
		if (rate_time == 1L || rate_time == 2L) {
			return false;
		}

		// A postponed prompt stores a future timestamp, and the dialog stays hidden until the
		// clock passes it.
		if (rate_time > now) {
			return false;
		}
		// Without an app that can open the market link the rate button would have no target, so no
		// dialog is shown.
		if (!hasMarketApp(activity)) {
			return false;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_message);
		builder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getInstance().event("rate", "rate_yes").param("count", UserSettings.getLaunchCount()).send();
				// never again
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("RATING_TIME", 1L);
				editor.commit();

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(i);
			}
		});

		builder.setNegativeButton(R.string.rate_not_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				Analytics.getInstance().event("rate", "rate_no").param("count", UserSettings.getLaunchCount()).send();

				// add 40 days
				SharedPreferences.Editor editor = prefs.edit();
				// The multiplication stays in long: 40 × 86,400 × 1,000 = 3,456,000,000 ms, which
				// would overflow an int. Answering "not now" also finishes the calling activity.
				editor.putLong("RATING_TIME", System.currentTimeMillis() + 40L * 86400L * 1000L);
				editor.commit();

				activity.finish();
			}
		});
		builder.setNeutralButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getInstance().event("rate", "rate_never").param("count", UserSettings.getLaunchCount()).send();

				// never ask again
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("RATING_TIME", 2L);
				editor.commit();

				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Analytics.getInstance().event("rate", "rate_cancel").param("count", UserSettings.getLaunchCount()).send();

				// add 20 days
				SharedPreferences.Editor editor = prefs.edit();
				// Dismissing without a button postpones for half as long: 20 days, or
				// 1,728,000,000 ms.
				editor.putLong("RATING_TIME", System.currentTimeMillis() + 20L * 86400L * 1000L);
				editor.commit();

				activity.finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}

	/**
	 * True when at least one activity matches the intent with the default category.
	 */
	public static boolean canHandleIntent(Context activity, Intent intent) {
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		int count = infos.size();
		return count > 0;
	}

	public static boolean hasMarketApp(Context activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		return canHandleIntent(activity, intent);
	}

}
