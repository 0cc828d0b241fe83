/*
 * Runs the app once under Robolectric against a new ApiServer and prints a text picture of the
 * first screen. After setup it alternates 100 ms sleeps with idling the main looper fifty times,
 * about five seconds, so background loads can post their results. It then prints any showing alert
 * and, for each tab whose on marker is visible, one line per list row.
 */
package com.nortafen.extra2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.view.DealsActivity;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part for the app. Launches DealsActivity, the manifest's launcher,
 * lets its threads and main looper run for a few seconds and prints what the home screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("deals.api.host", server.getBaseUrl());
		// setup takes the activity through create, start and resume, so its startup requests go
		// out here.
		DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing())
			System.out.println("Alert: " + shadowOf(alert).getMessage());

		// The three arrays are parallel: index t names a tab, its on marker and its list.
		String[] tabs = { "Nearby", "Latest", "Favorites" };
		int[] on = { R.id.NearbyOn_ImageView, R.id.LatestOn_ImageView, R.id.FavoritesOn_ImageView };
		int[] lists = { R.id.Nearby_Deals_ListView, R.id.Latest_Deals_ListView, R.id.Favorites_Deals_ListView };
		for (int t = 0; t < tabs.length; t++) {
			if (!activity.findViewById(on[t]).isShown())
				continue;
			System.out.println("Tab on: " + tabs[t]);
			ListView list = (ListView) activity.findViewById(lists[t]);
			ListAdapter adapter = list.getAdapter();
			// A list without an adapter prints nothing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				String row = rowText(adapter.getView(i, null, list));
				if (row.length() > 0)
					System.out.println(row);
			}
		}
	}

	/**
	 * Flattens a row into text: a TextView gives its text, a ViewGroup joins the trimmed non-empty
	 * texts of its visible children with " | ", depth first, and any other view gives an empty
	 * string; a row with a title view and a hidden price view prints only the title.
	 */
	private static String rowText(android.view.View row) {
		if (row instanceof TextView)
			return ((TextView) row).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (row instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) row;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Hidden and gone children are skipped, so the line shows only what the screen
				// shows.
				if (group.getChildAt(i).getVisibility() != android.view.View.VISIBLE)
					continue;
				String text = rowText(group.getChildAt(i)).trim();
				if (text.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(text);
			}
		}
		return sb.toString();
	}
}
