/*
 * Robolectric tests for the store screen, driven from the home screen the way a user would reach
 * it. openStore launches DealsActivity through DealsActivityTest, waits for the DealsManager
 * singleton to load its printables, picks a latest-deals store and clicks its row. tapStore then
 * turns the Intent that click queued into a running StoreActivity. The fields home and store are
 * state shared by these helpers, so openStore must run first in each test, and any later tapStore
 * call reopens the same store from the same home screen. Each test then reads views and queued
 * Intents, and hands activity results back by hand with receiveResult, because Robolectric
 * delivers no results by itself.
 */
package com.nortafen.extra2.view;

import static com.nortafen.extra2.view.DealsActivityTest.row;
import static com.nortafen.extra2.view.DealsActivityTest.tap;
import static com.nortafen.extra2.view.DealsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradeza.deals.R;
import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.model.Aisle;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Printable;
import com.nortafen.extra2.model.Store;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoreActivityTest extends AppTestCase {

	/**
	 * The home screen is set by openStore and kept so that tapStore can reopen the store from it
	 * and tests can check what it shows after a result.
	 */
	private DealsActivity home;
	/**
	 * JUnit 4 makes a new instance for each test, so this starts as null in every test; the null
	 * check in openStore relies on that to keep the first match.
	 */
	private Store store;

	/** Launches the home screen and taps the first latest store with printables in two aisles. */
	private StoreActivity openStore() throws Exception {
		home = DealsActivityTest.launch();
		// Blocks until exactly 30 printables are loaded, so the stores' printable ids can be
		// resolved before a store is opened or a printable is looked up.
		waitUntil(() -> DealsManager.getInstance().printableParam.size() == 30);
		for (Store each : home.latestDealsParam) {
			// Only the first store in list order that has printable ids and at least two aisles is
			// chosen; later matches are skipped because store is no longer null.
			if (store == null && each.getPrintableIds() != null && each.getAisles().size() > 1)
				store = each;
		}
		return tapStore();
	}

	private StoreActivity tapStore() throws Exception {
		// Uses the store's index in latestDealsParam as its row position, which holds only while
		// the adapter shows that list in the same order.
		row(home.m_latest_adapter, home.latestDealsParam.indexOf(store)).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
		// The click only queues the Intent on home's shadow; clearing the queue keeps a second
		// tapStore in the same test from seeing anything left over from the first.
		shadowOf(home).clearNextStartedActivities();
		// setup() runs the create, start and resume steps that Robolectric would not run by
		// itself, so the screen has its views and list in place before it is returned.
		return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		// The store screen reuses the home list's view id, so the same lookup finds the store list
		// here.
		return (ListView) activity.findViewById(R.id.First_Nearby_Deals_ListView);
	}

	@Test
	public void storeScreenShowsItsDealsThenItsAisles() throws Exception {
		final StoreActivity screen = openStore();
		ArrayList<Deal> deals = store.getDeal();
		ArrayList<Aisle> aisles = store.getAisles();

		assertEquals(store.getCompName(), text(screen.getWindow().getDecorView(), R.id.Nearby_Item_Company_Name));
		assertEquals(store.getAddr(), text(screen.getWindow().getDecorView(), R.id.Nearby_Item_Address));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.First_LatestOn_ImageView).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.First_NearbyOn_ImageView).getVisibility());
		// Deals fill the first rows and aisles follow them; for example, 3 deals and 2 aisles give
		// 5 rows, with the first aisle at index 3.
		assertEquals(deals.size() + aisles.size(), list(screen).getAdapter().getCount());
		for (int i = 0; i < deals.size(); i++)
			assertEquals(deals.get(i).getHeadLine(), text(row(list(screen).getAdapter(), i), R.id.Head_Line));
		View aisleRow = row(list(screen).getAdapter(), deals.size());
		assertEquals(View.VISIBLE, aisleRow.findViewById(R.id.Location_Coupon_LinerLayout).getVisibility());
		assertEquals(aisles.get(0).getTitle() + " coupons", text(aisleRow, R.id.Coupon_Line));
		assertEquals(aisles.get(0).getCount(), text(aisleRow, R.id.Coupon_Number));

		final ImageView logo = (ImageView) screen.findViewById(R.id.Nearby_Item_Logo);
		// The logo is set later than the rest of the screen, so the test polls until the drawable
		// is a loaded bitmap instead of checking it once.
		waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 32);
	}

	@Test
	public void openingAStoreTwiceListsItsAislesOnce() throws Exception {
		StoreActivity first = openStore();
		int rows = list(first).getAdapter().getCount();
		int deals = store.getDeal().size();

		// The second screen is built from the same shared Store object, so equal counts show that
		// opening a store does not append to its deal list.
		StoreActivity second = tapStore();

		assertEquals(rows, list(second).getAdapter().getCount());
		assertEquals(deals, store.getDeal().size());
	}

	@Test
	public void tappingADealOpensItsCouponScreenAtIt() throws Exception {
		StoreActivity screen = openStore();
		for (int i = 0; i < store.getDeal().size(); i++) {
			// Each click queues exactly one Intent, and it is read right away, so the Intent
			// matches deal i.
			row(list(screen).getAdapter(), i).performClick();
			Intent coupon = shadowOf(screen).getNextStartedActivity();
			// A deal whose image URL is the empty string opens NearbyCouponsActivity, and any
			// other deal opens LatestCouponsActivity; Position carries the row index as a string.
			Class<?> expected = store.getDeal().get(i).getImageUrl().equals("") ? NearbyCouponsActivity.class : LatestCouponsActivity.class;
			assertEquals(expected.getName(), coupon.getComponent().getClassName());
			assertEquals(String.valueOf(i), coupon.getStringExtra("Position"));
		}
	}

	@Test
	public void tabsReturnHomeWithThatTabOn() throws Exception {
		StoreActivity screen = openStore();

		// The Nearby tab ends the store screen with RESULT_OK instead of opening home again.
		tap(screen.findViewById(R.id.First_Nearby_LinerLayout));

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Passing the store screen's result intent to home is what makes home switch its Nearby
		// tab on.
		shadowOf(home).receiveResult(new Intent(home, StoreActivity.class), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.NearbyOn_ImageView).getVisibility());
	}

	@Test
	public void starAddsAndRemovesTheFavorite() throws Exception {
		final StoreActivity screen = openStore();
		final String chainId = store.getChainID();

		screen.findViewById(R.id.Nearby_Item_Fav_ImageView).performClick();
		waitUntil(() -> "Fave Saved.".equals(text(screen.getWindow().getDecorView(), R.id.Nearby_Item_Add_Favorite)));
		// The saved store is expected at index 1 of home's favorites list, so the list needs more
		// than one entry before it is read.
		waitUntil(() -> home.favoritesDealsParam.size() > 1 && chainId.equals(home.favoritesDealsParam.get(1).getChainID()));

		screen.findViewById(R.id.Nearby_Item_Fav_ImageView).performClick();
		waitUntil(() -> "Un-Faved.".equals(text(screen.getWindow().getDecorView(), R.id.Nearby_Item_Add_Favorite)));
		// The second click removes the same chain, and the check that favoriteStores is empty
		// assumes the store was the only favorite.
		waitUntil(() -> DealsManager.getInstance().favoriteStores.isEmpty() && !chainId.equals(home.favoritesDealsParam.get(1).getChainID()));
	}

	@Test
	public void aisleListsItsPrintablesToSelectAndMail() throws Exception {
		StoreActivity screen = openStore();
		Aisle aisle = store.getAisles().get(0);
		// The first aisle row sits right after the deal rows, and clicking it opens the printables
		// screen for that aisle.
		row(list(screen).getAdapter(), store.getDeal().size()).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(NearbyPrintableActivity.class.getName(), intent.getComponent().getClassName());
		NearbyPrintableActivity printables = Robolectric.buildActivity(NearbyPrintableActivity.class, intent).setup().get();
		ListView coupons = (ListView) printables.findViewById(R.id.Printable_Deals_ListView);
		assertEquals(aisle.getPrintables().size(), coupons.getAdapter().getCount());
		Printable first = aisle.getPrintables().get(0);
		View firstRow = row(coupons.getAdapter(), 0);
		assertEquals(first.getName(), text(firstRow, R.id.Printable_Name));
		assertEquals(first.getDescription(), text(firstRow, R.id.Printable_Description));

		printables.findViewById(R.id.Mail_ImageView).performClick();
		// With nothing selected, Mail only shows the empty-send text and starts no activity.
		assertEquals(printables.getString(R.string.txt_empty_send), text(printables.getWindow().getDecorView(), R.id.Printable_Empty_TextView));
		assertEquals(null, shadowOf(printables).getNextStartedActivity());

		firstRow.findViewById(R.id.Printable_Cell_LinerLayout).performClick();
		// The click toggles bChecked on the same Printable object the aisle holds, so the state
		// can be read here without going through the view.
		assertTrue(first.bChecked);
		printables.findViewById(R.id.Mail_ImageView).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(printables).getNextStartedActivityForResult();
		// The send Intent is wrapped in a chooser that is started for a result; the mail body
		// names the selected coupon ids.
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("ids=" + first.getCouponID()));

		// A RESULT_OK from the chooser clears the selection, so the same coupons are not mailed
		// twice.
		shadowOf(printables).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertFalse(first.bChecked);
	}

	@Test
	public void backWithSelectedPrintablesAsksToMailThemFirst() throws Exception {
		final StoreActivity screen = openStore();
		Printable selected = DealsManager.getInstance().getPrintable(store.getPrintableIds().get(0));
		// Marks a printable as selected straight in DealsManager, so the back press finds a
		// selection without any list click.
		selected.bChecked = true;

		screen.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.txt_back_email_title), shadowOf(ask).getTitle());
		// While the dialog is open, the screen stays open.
		assertFalse(screen.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen.isFinishing());

		StoreActivity again = tapStore();
		again.onBackPressed();
		// The negative button mails the selected printables first, through a chooser started for a
		// result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> true);
		ShadowActivity.IntentForResult chooser = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(9, chooser.requestCode);
		shadowOf(again).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		// Once that result comes back, the selection is cleared and the screen finishes.
		assertFalse(selected.bChecked);
		assertTrue(again.isFinishing());
	}
}
