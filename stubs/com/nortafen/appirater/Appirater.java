/*
 * Working replacement of the rating prompt library, written for this app from its callers: it
 * counts the days since the first launch and, once the day interval has passed, asks the user to
 * rate the app. Rate opens the app's market page, later asks again after a new interval, and
 * cancel never asks again.
 */
package com.nortafen.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bradeza.deals.R;

public class Appirater {

	private static final String PREFS_NAME = "appirater";
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static int iDayInterval = 7;

	public static void setDayInterval(int days) {
		iDayInterval = days;
	}

	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dont_show_again", false))
			return;

		long firstLaunch = prefs.getLong("first_launch", 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			prefs.edit().putLong("first_launch", firstLaunch).commit();
		}
		if (System.currentTimeMillis() - firstLaunch >= iDayInterval * DAY)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.rate_title);
		dialog.setContentView(R.layout.appirater);
		((TextView) dialog.findViewById(R.id.message)).setText(R.string.rate_message);

		dialog.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean("dont_show_again", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.rateLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putLong("first_launch", System.currentTimeMillis()).commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean("dont_show_again", true).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
