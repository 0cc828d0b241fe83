/*
 * Robolectric tests drive the home screen, DealsActivity, through launch, tab taps, row clicks,
 * menu items and broadcasts. They then check its views, store lists and started intents, and what
 * DealsManager and SessionStore keep. Nearly every test starts with launch(), so each shares the
 * precondition that the first Latest page has arrived from the test server. DealsManager is a
 * singleton, so favorites and currentStore set by the activity are read back from it directly.
 * Tests that star items wait for its lists to change before asserting on rows. The static helpers
 * here are reused by SearchActivityTest.
 */
package com.nortafen.extra2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Store;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DealsActivityTest extends AppTestCase {

	/** Launches the home screen as the manifest declares it and waits for its Latest list. */
	static DealsActivity launch() throws Exception {
		// setup() runs create, start and resume, but the page arrives asynchronously. The poll
		// therefore waits for both the adapter that tests read rows through and at least one
		// store.
		final DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();
		waitUntil(() -> activity.m_latest_adapter != null && activity.latestDealsParam.size() > 0);
		return activity;
	}

	static void tap(View view) {
		// A down at time 0 and an up at time 10, both at (1,1), make a short press that passes
		// through touch listeners before the click, which performClick alone would bypass.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static View row(Adapter adapter, int position) {
		// No convertView is passed, so the adapter gets no recycled row to reuse.
		return adapter.getView(position, null, null);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A store with no deals and a single printable coupon id. */
	static Store printableOnly(String category) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("501");
		// With no deals, the printable alone gives an item count of 1; the click tests use such a
		// store to show it opens StoreActivity rather than a coupon screen. Id 501 is also the one
		// launchFillsThePrintableCache looks up.
		return new Store(category, "999", "", "", "Print Shop", "", "", "", "", "", "", "", "0", new ArrayList<Deal>(), ids);
	}

	@Test
	public void firstLaunchListsLatestStores() throws Exception {
		DealsActivity activity = launch();

		assertFalse(SessionStore.restoreString(activity, "player_uuid").equals(""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LatestOn_ImageView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Deals_Single_Scissor).getVisibility());
		assertEquals(20, activity.latestDealsParam.size());
		Store first = activity.latestDealsParam.get(0);
		assertEquals("Blue Door Boutique", first.getCompName());
		View row = row(activity.m_latest_adapter, 0);
		assertEquals("Blue Door Boutique", text(row, R.id.Company_Name));
		assertEquals(first.getDeal().get(0).getHeadLine(), text(row, R.id.Deal_Description));
		assertEquals("3", text(row, R.id.Deal_Number));
	}

	@Test
	public void offlineLaunchShowsNoInternetAlert() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees no connection, and the stopped server rules out any
		// reply as well.
		shadowOf(cm).setActiveNetworkInfo(null);
		server.stop();
		DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();

		assertEquals(activity.getString(R.string.txt_no_internet), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
	}

	@Test
	public void failedInitShowsTheNoResultAlert() throws Exception {
		// Here the network still reads as connected, so the first request is sent and fails; the
		// alert comes asynchronously, hence the poll.
		server.stop();
		final DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();

		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.txt_no_result_in_server).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void scrollingLatestToItsEndPagesUntilAShortPage() throws Exception {
		final DealsActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.Latest_Deals_ListView);

		// First visible row 2 plus 20 visible rows reaches the total of 22, the end of the list,
		// which triggers the next page.
		activity.onScroll(list, 2, 20, 22);
		waitUntil(() -> activity.latestDealsParam.size() == 45);
		// The second page brings the total to 45, and index 19 still holds the first page's last
		// store, so the new page was appended after it.
		assertEquals("Willow Bakery", activity.latestDealsParam.get(19).getCompName());
		// Position 46 lies past the 45 stores, so the wrapping adapter returns the footer, whose
		// load-more row stays shown while pages may follow.
		final View loader = list.getAdapter().getView(46, null, list).findViewById(R.id.Load_More_LinearLayout);
		assertEquals(View.VISIBLE, loader.getVisibility());

		// 27 + 20 = 47 reaches the end again; this page adds no stores, so the loader hides and
		// the count stays 45.
		activity.onScroll(list, 27, 20, 47);
		waitUntil(() -> loader.getVisibility() == View.GONE);
		assertEquals(45, activity.latestDealsParam.size());
	}

	@Test
	public void nearbyTabListsNearestStoresFirst() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.6761);
		here.setLongitude(-89.7043);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		final DealsActivity activity = launch();
		waitUntil(() -> activity.nearbyDealsParam.size() > 0);

		tap(activity.findViewById(R.id.Nearby_LinerLayout));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.NearbyOn_ImageView).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Nearby_Cell_LinearLayout).getVisibility());
		assertEquals(20, activity.nearbyDealsParam.size());
		double last = 0;
		for (Store store : activity.nearbyDealsParam) {
			// Flat distance in degrees: the longitude difference is scaled by the cosine of the
			// latitude so it counts as ground distance. Adding 89.7043 subtracts the fix's
			// longitude of -89.7043. Each store must be no nearer than the one before it.
			double d = Math.hypot(Double.parseDouble(store.getLatitude()) - 39.6761,
					(Double.parseDouble(store.getLongitude()) + 89.7043) * Math.cos(Math.toRadians(39.6761)));
			assertTrue(d >= last);
			last = d;
		}
		assertEquals("Chatham", activity.nearbyDealsParam.get(0).getCity());
	}

	@Test
	public void nearbyTabWithLocationOffAsksToEnableIt() throws Exception {
		// No provider is enabled in this test, so the Nearby tab has no location and asks for one.
		DealsActivity activity = launch();

		tap(activity.findViewById(R.id.Nearby_LinerLayout));

		assertEquals("Please Enable GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.NearbyOn_ImageView).getVisibility());
	}

	@Test
	public void favoritesTabListsFavoritesSearchesAndPopular() throws Exception {
		final DealsActivity activity = launch();
		tap(activity.findViewById(R.id.Favorites_LinerLayout));
		waitUntil(() -> activity.favoritesDealsParam.size() > 2);
		// With nothing starred, row 0 is the My Favorites header with its default footer cell
		// shown as a prompt.
		View prompt = row(activity.m_favorites_adapter, 0);
		assertEquals("My Favorites", text(prompt, R.id.Header_Name));
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.Footer_Cell_Default).getVisibility());

		final String chainId = activity.latestDealsParam.get(3).getChainID();
		// The store is allowed to land before the search is saved, so the two favorites updates do
		// not overlap and the rows take a known order.
		DealsManager.getInstance().setFavoriteStore(chainId, true, null);
		waitUntil(() -> DealsManager.getInstance().favoriteStores.size() == 1);
		DealsManager.getInstance().setFavoriteSearch("pizza", true, null);
		waitUntil(() -> activity.favoritesDealsParam.size() > 3 && activity.favoritesDealsParam.get(2).bIsFooter);

		ArrayList<Store> rows = activity.favoritesDealsParam;
		assertEquals(chainId, rows.get(1).getChainID());
		assertEquals("pizza", text(row(activity.m_favorites_adapter, 2), R.id.Footer_Search_Key));
		// Passing the prompt row as convertView checks that the adapter resets a recycled row,
		// hiding the default cell it had shown.
		View saved = ((Adapter) activity.m_favorites_adapter).getView(2, prompt, null);
		assertEquals(View.GONE, saved.findViewById(R.id.Footer_Cell_Default).getVisibility());
		assertEquals(View.VISIBLE, saved.findViewById(R.id.Footer_Cell_Search).getVisibility());
		assertEquals("Popular", text(row(activity.m_favorites_adapter, 3), R.id.Header_Name));
		assertTrue(rows.size() > 20);
		assertEquals(View.GONE, row(activity.m_favorites_adapter, 0).findViewById(R.id.Footer_Cell_Default).getVisibility());

		row(activity.m_favorites_adapter, 2).findViewById(R.id.Footer_Cell_LinerLayout).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("pizza", search.getStringExtra("Key"));
	}

	@Test
	public void tappingAStoreOpensItsStoreOrItsOnlyDeal() throws Exception {
		DealsActivity activity = launch();
		Store many = null;
		Store single = null;
		for (Store store : activity.latestDealsParam) {
			// Items are deals plus printable ids, with a null printable list counting as 0. The
			// loop keeps the first store with several items and the first with exactly one.
			int count = store.getDeal().size() + (store.getPrintableIds() == null ? 0 : store.getPrintableIds().size());
			if (count > 1 && many == null)
				many = store;
			if (count == 1 && single == null)
				single = store;
		}

		row(activity.m_latest_adapter, activity.latestDealsParam.indexOf(many)).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(many, DealsManager.getInstance().currentStore);

		row(activity.m_latest_adapter, activity.latestDealsParam.indexOf(single)).performClick();
		Intent coupon = shadowOf(activity).getNextStartedActivity();
		// A single deal opens its coupon screen directly; which screen depends on whether the
		// deal's image URL is empty.
		Class<?> screen = single.getDeal().get(0).getImageUrl().equals("") ? NearbyCouponsActivity.class : LatestCouponsActivity.class;
		assertEquals(screen.getName(), coupon.getComponent().getClassName());
		assertEquals("0", coupon.getStringExtra("Position"));

		Store printableOnly = printableOnly("cat_latest");
		// The store goes into the same list the adapter reads, so its row sits at the last
		// position.
		activity.latestDealsParam.add(printableOnly);
		row(activity.m_latest_adapter, activity.latestDealsParam.size() - 1).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(printableOnly, DealsManager.getInstance().currentStore);
	}

	@Test
	public void menuRefreshesAndOpensSupport() throws Exception {
		final DealsActivity activity = launch();
		// Refresh also yields 20 stores, so only a new list object shows that the list was
		// replaced.
		final ArrayList<Store> before = activity.latestDealsParam;

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitUntil(() -> activity.latestDealsParam != before && activity.latestDealsParam.size() == 20);
		assertEquals("Blue Door Boutique", activity.latestDealsParam.get(0).getCompName());
		assertEquals(1, ((ListView) activity.findViewById(R.id.Latest_Deals_ListView)).getFooterViewsCount());

		shadowOf(activity).clickMenuItem(R.id.menu_support);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(activity.getString(R.string.txt_support_url), web.getDataString());
	}

	@Test
	public void favoritesTabFollowsChangesAfterARefresh() throws Exception {
		// Each favorites reply replaces the list, so the star is added only after the launch's and
		// the refresh's fetches are in, as the two requests race.
		final DealsManager manager = DealsManager.getInstance();
		// The launch's favorites fetch replaces this list object, which is how the wait below
		// knows that fetch has finished.
		final ArrayList<Store> none = manager.favoriteStores;
		final DealsActivity activity = launch();
		waitUntil(() -> manager.favoriteStores != none);
		final ArrayList<Store> launched = manager.favoriteStores;
		tap(activity.findViewById(R.id.Favorites_LinerLayout));
		final ArrayList<Store> before = activity.latestDealsParam;
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitUntil(() -> activity.latestDealsParam != before && activity.latestDealsParam.size() == 20 && manager.favoriteStores != launched);

		final String chainId = activity.latestDealsParam.get(3).getChainID();
		DealsManager.getInstance().setFavoriteStore(chainId, true, null);
		// Reads the adapter the ListView actually shows, so the check covers the favorites
		// displayed after the refresh.
		final Adapter shown = ((ListView) activity.findViewById(R.id.Favorites_Deals_ListView)).getAdapter();
		waitUntil(() -> shown.getCount() > 2 && chainId.equals(((Store) shown.getItem(2)).getChainID()));
	}

	@Test
	public void adBannerSlidesInAndItsCloseButtonHidesIt() throws Exception {
		DealsActivity activity = launch();
		View banner = activity.findViewById(R.id.bannerview);
		View close = activity.findViewById(R.id.Ad_Close_LinearLayout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		// The condition is already true, so the wait serves only to let work queued by the click
		// run.
		waitUntil(() -> true);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
	}

	@Test
	public void pushRegistrationIsSavedAndSentToTheServer() throws Exception {
		final DealsActivity activity = launch();
		final String player = SessionStore.restoreString(activity, "player_uuid");

		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		// The token must reach the server under this launch's player id, besides being saved in
		// session.
		waitUntil(() -> "reg-42".equals(server.deviceTokens.get(player)));
		assertEquals("reg-42", SessionStore.restoreString(activity, "gcm_registration_id"));
	}

	@Test
	public void launchFillsThePrintableCache() throws Exception {
		final DealsActivity activity = launch();
		waitUntil(() -> DealsManager.getInstance().printableParam.size() == 30);
		assertTrue(SessionStore.restoreLong(activity, "printable_cache_dtime") > 0);
		assertEquals("Beverages", DealsManager.getInstance().getPrintable("501").getAisleName());
	}

	@Test
	public void ratingPromptShowsOnceItsIntervalHasPassed() throws Exception {
		launch();
		Dialog none = ShadowDialog.getLatestDialog();
		// The first launch, without the debug property, shows either no dialog or one with no rate
		// view.
		assertTrue(none == null || none.findViewById(R.id.rate) == null);

		System.setProperty("deals.debug", "true");
		try {
			DealsActivity activity = launch();
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertTrue(prompt.isShowing());
			assertEquals(activity.getString(R.string.rate_message), ((TextView) prompt.findViewById(R.id.message)).getText().toString());
		} finally {
			// Cleared in finally so the property never reaches later tests in the same JVM, even
			// when an assertion fails.
			System.clearProperty("deals.debug");
		}
	}
}
