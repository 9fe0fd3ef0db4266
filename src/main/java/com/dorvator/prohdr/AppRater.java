/*
 * Bumps a launch counter in private preferences on each app_launched call and, once it reaches the
 * threshold, shows a three-button dialog on every later call. The dialog's listeners write back
 * through the same prefs object the caller's call opened, and commit synchronously, so the next
 * app_launched already sees their change. If the dialog is dismissed without a button, for example
 * by Back, nothing is written and the count stays at or above the threshold, so the next call asks
 * again.
 */
package com.dorvator.prohdr;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

/*
 * Counts the pictures the app has produced, in its own prefs, and once the count reaches
 * LAUNCHES_UNTIL_PROMPT asks the user to rate the app: Rate opens the store page, Later starts
 * the count again, No thanks never asks again.
 */
public class AppRater {

	public static final String PREFS = "apprater";
	public static final String COUNT = "launch_count";
	public static final String DONT_SHOW = "dontshowagain";
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set the counter is not even read or incremented, so it stays at
		// whatever value it last had.
		if (prefs.getBoolean(DONT_SHOW, false)) return;

		// With no stored value the first call gives 1; the fifth call gives 5, which meets
		// LAUNCHES_UNTIL_PROMPT and opens the dialog.
		int count = prefs.getInt(COUNT, 0) + 1;
		prefs.edit().putInt(COUNT, count).commit();
		VGol.v("AppRater", "count = " + count);

		if (count >= LAUNCHES_UNTIL_PROMPT) showRateDialog(context, prefs);
	}

	static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The flag is written before the store is opened, so the user is not asked
					// again even when no store app can take the intent.
					prefs.edit().putBoolean(DONT_SHOW, true).commit();
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// Without this catch a device with nothing to handle the market link would
						// crash the caller's activity.
						Toast.makeText(context, "No app store found", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Back to 0, so five more calls pass before the next prompt.
					prefs.edit().putInt(COUNT, 0).commit();
				}
			})
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(DONT_SHOW, true).commit();
				}
			})
			.show();
	}
}
