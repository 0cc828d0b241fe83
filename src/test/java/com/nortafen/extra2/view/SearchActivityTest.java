/*
 * Robolectric tests for the search screen, opened the way the home screen opens it, so the intent
 * carries what DealsActivity sends. They type or submit terms and check suggestions, the sectioned
 * results in totalDealsParam, and the View more list in moreDealsParam with its paged load-more
 * footer. They also cover saved search favorites and the type filters. The home field keeps the
 * launched DealsActivity so tests can see favorites reach it, while the DealsManager singleton
 * carries favorites and currentStore across both screens. Submitting waits for the result adapter
 * to exist and the Search_Scissor view to be hidden.
 */
package com.nortafen.extra2.view;

import static com.nortafen.extra2.view.DealsActivityTest.row;
import static com.nortafen.extra2.view.DealsActivityTest.tap;
import static com.nortafen.extra2.view.DealsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.bradeza.deals.R;
import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.Utils;
import com.nortafen.extra2.model.Store;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchActivityTest extends AppTestCase {

	/**
	 * Set by openSearch or by a test itself; tests that read it call one of these first.
	 */
	private DealsActivity home;

	/** Opens the search screen from the home screen's search icon. */
	private SearchActivity openSearch() throws Exception {
		home = DealsActivityTest.launch();
		tap(home.findViewById(R.id.Search_ImageView));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("", intent.getStringExtra("Key"));
		// Robolectric only records started activities, so the search screen is built from the same
		// intent the icon sent.
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static void submit(final SearchActivity search, String term) throws Exception {
		EditText box = (EditText) search.findViewById(R.id.Search_Input_EditText);
		box.setText(term);
		// IME_ACTION_SEARCH stands for the keyboard's search key, so the submit goes through the
		// editor action handler.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> search.m_search_adapter != null && search.findViewById(R.id.Search_Scissor).getVisibility() == View.GONE);
	}

	private static ListView results(Activity search) {
		return (ListView) search.findViewById(R.id.Search_Deals_ListView);
	}

	@Test
	public void typingSuggestsWordsToPick() throws Exception {
		final SearchActivity search = openSearch();
		InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard opens as soon as the screen is entered.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.VISIBLE, search.findViewById(R.id.Search_Input_LinearLayout).getVisibility());
		EditText box = (EditText) search.findViewById(R.id.Search_Input_EditText);

		box.setText("piz");
		// Suggestions come asynchronously, so the poll waits for their panel to show.
		waitUntil(() -> search.findViewById(R.id.Suggestion_LinearLayout).getVisibility() == View.VISIBLE);
		ListView words = (ListView) search.findViewById(R.id.Suggestion_ListView);
		assertEquals("pizzeria", text(row(words.getAdapter(), 0), R.id.Suggestion_Word_TextView));

		// Picking a suggestion copies it into the box, and the close icon then clears it.
		words.performItemClick(row(words.getAdapter(), 0), 0, 0);
		assertEquals("pizzeria", box.getText().toString());
		search.findViewById(R.id.Search_Close_ImageView).performClick();
		assertEquals("", box.getText().toString());
	}

	@Test
	public void submittingShowsFourSectionsOfUpToFive() throws Exception {
		SearchActivity search = openSearch();
		EditText box = (EditText) search.findViewById(R.id.Search_Input_EditText);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> search.findViewById(R.id.Search_Scissor).getVisibility() == View.GONE);
		// An empty term hides the scissor yet builds no result adapter.
		assertNull(search.m_search_adapter);

		submit(search, "off");

		assertTrue(Utils.getInstance().isNetWorking());
		assertEquals(View.VISIBLE, search.findViewById(R.id.Search_Cell_LinearLayout).getVisibility());
		assertEquals("off", text(search.getWindow().getDecorView(), R.id.Search_Key_Name));
		String[] headers = { "Nearby", "Latest", "Popular", "My Favorites" };
		// section starts at -1 so the first header moves it to 0, and the size check is skipped
		// until a section has been counted.
		int section = -1;
		int stores = 0;
		for (int i = 0; i < search.totalDealsParam.size(); i++) {
			Store row = search.totalDealsParam.get(i);
			View view = row(search.m_search_adapter, i);
			if (row.bIsHeader) {
				// Example: Nearby's header is at 0, its stores at 1 to 5 and its View more footer
				// at 6, then the Latest header at 7, where stores is 5 and passes.
				assertTrue(section < 0 || stores <= 5);
				assertEquals(headers[++section], text(view, R.id.Search_Header_Name));
				stores = 0;
			} else if (row.bIsFooter) {
				assertTrue(text(view, R.id.Search_More_TextView).matches("View \\d+ more"));
			} else {
				stores++;
				assertEquals(row.getCompName(), text(view, R.id.Search_Company_Name));
			}
		}
		// Four headers were seen, Nearby through My Favorites.
		assertEquals(3, section);
		View favorites = row(search.m_search_adapter, search.totalDealsParam.size() - 1);
		// Nothing is starred in this test, so the last row is the favorites section's empty cell.
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.Search_Empty_LinearLayout).getVisibility());
		assertTrue(text(row(search.m_search_adapter, 6), R.id.Search_More_TextView).startsWith("View "));
	}

	@Test
	public void tappingAResultOpensItsStoreOrItsDeal() throws Exception {
		SearchActivity search = openSearch();
		submit(search, "off");
		Store many = null;
		Store one = null;
		for (Store store : search.totalDealsParam) {
			// Headers and footers are skipped; only deals count here, not printables.
			if (!store.bIsHeader && !store.bIsFooter && store.getDeal().size() > 1 && many == null)
				many = store;
			if (!store.bIsHeader && !store.bIsFooter && store.getDeal().size() == 1 && one == null)
				one = store;
		}

		row(search.m_search_adapter, search.totalDealsParam.indexOf(many)).findViewById(R.id.Search_Cell_LinerLayout).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertEquals(many, DealsManager.getInstance().currentStore);

		row(search.m_search_adapter, search.totalDealsParam.indexOf(one)).findViewById(R.id.Search_Cell_LinerLayout).performClick();
		Class<?> screen = one.getDeal().get(0).getImageUrl().equals("") ? NearbyCouponsActivity.class : LatestCouponsActivity.class;
		assertEquals(screen.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewMoreListsTheSectionAndLoadMoreAddsPages() throws Exception {
		final SearchActivity search = openSearch();
		submit(search, "off");
		assertTrue(search.totalDealsParam.get(6).bIsFooter);

		row(search.m_search_adapter, 6).findViewById(R.id.Search_More_LinearLayout).performClick();

		final ListView more = (ListView) search.findViewById(R.id.More_Deals_ListView);
		assertEquals(View.VISIBLE, search.findViewById(R.id.More_Cell_LinearLayout).getVisibility());
		// The page is fetched off the UI thread; its rows reach the bound list only when the main looper runs.
		Field fetch = SearchActivity.class.getDeclaredField("fetchThread");
		fetch.setAccessible(true);
		((Thread) fetch.get(search)).join(10000);
		// The thread has finished, yet the list still holds 6 rows; the new ones arrive once the
		// main looper runs, bringing it to 16.
		assertEquals(6, search.moreDealsParam.size());
		waitUntil(() -> search.moreDealsParam.size() == 16);
		// assertEquals compares with equals, so the More list matches the Nearby section's stores.
		assertEquals(search.nearbySearchDealsParam, search.moreDealsParam);

		// 29 stores match, so the footer stays until all of them are listed; a tap on it fetches
		// the next page off the UI thread.
		assertEquals(1, more.getFooterViewsCount());
		more.getAdapter().getView(more.getAdapter().getCount() - 1, null, more).performClick();
		((Thread) fetch.get(search)).join(10000);
		// Each tap on the footer adds up to 10 rows, 16 to 26 and then 26 to 30, after which the
		// footer is removed.
		assertEquals(16, search.moreDealsParam.size());
		waitUntil(() -> search.moreDealsParam.size() == 26);
		more.getAdapter().getView(more.getAdapter().getCount() - 1, null, more).performClick();
		waitUntil(() -> search.moreDealsParam.size() == 30 && more.getFooterViewsCount() == 0);

		Store second = search.moreDealsParam.get(2);
		// List position 3 maps to index 2, as the list's positions run one ahead of
		// moreDealsParam.
		more.performItemClick(null, 3, 3);
		assertEquals(second, DealsManager.getInstance().currentStore);

		search.moreDealsParam.add(DealsActivityTest.printableOnly("cat_nearby"));
		// onMoreListItemClick takes a list position, so the header count is added to the index.
		search.onMoreListItemClick(search.moreDealsParam.size() - 1 + more.getHeaderViewsCount());
		assertEquals(StoreActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewMoreUnderFavoritesListsThePageThatComesAfterLayout() throws Exception {
		final SearchActivity search = openSearch();
		// Stars the first 20 Latest stores one at a time, each wait confirming the count before
		// the next, so the favorites section ends in a View more footer.
		for (int i = 0; i < 20; i++) {
			final int starred = i + 1;
			DealsManager.getInstance().setFavoriteStore(home.latestDealsParam.get(i).getChainID(), true, null);
			waitUntil(() -> DealsManager.getInstance().favoriteStores.size() == starred);
		}
		submit(search, "off");
		int footer = search.totalDealsParam.size() - 1;
		assertTrue(search.totalDealsParam.get(footer).bIsFooter);

		final ListView more = (ListView) search.findViewById(R.id.More_Deals_ListView);
		// The server answers only once the list has been laid out, as over a phone's network.
		synchronized (server) {
			row(search.m_search_adapter, footer).findViewById(R.id.Search_More_LinearLayout).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertFalse(more.isLayoutRequested());
		}
		// Once the reply lands, the More list holds 16 rows and no footer remains.
		waitUntil(() -> search.moreDealsParam.size() == 16 && more.getFooterViewsCount() == 0);
	}

	@Test
	public void starSavesTheSearchTermAsAFavorite() throws Exception {
		final SearchActivity search = openSearch();
		submit(search, "pizza");

		search.findViewById(R.id.Search_Fav_ImageView).performClick();
		waitUntil(() -> "Grabbed Fave!".equals(text(search.getWindow().getDecorView(), R.id.Search_Add_Favorite)));
		waitUntil(() -> home.favSearches.contains("pizza"));
		// On the home screen the saved term becomes row 1, a footer whose strKey is the term.
		Store saved = home.favoritesDealsParam.get(1);
		assertTrue(saved.bIsFooter);
		assertEquals("pizza", saved.strKey);

		row(home.m_favorites_adapter, 1).findViewById(R.id.Footer_Cell_LinerLayout).performClick();
		final SearchActivity again = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitUntil(() -> again.m_search_adapter != null);
		// Reopened from the saved row, the search shows its star already checked.
		assertEquals(R.drawable.fav_search_checked, CouponScreensTest.shownResource(again, R.id.Search_Fav_ImageView));

		// A second click removes the term from DealsManager's favorite searches.
		again.findViewById(R.id.Search_Fav_ImageView).performClick();
		waitUntil(() -> "Pitched Fave.".equals(text(again.getWindow().getDecorView(), R.id.Search_Add_Favorite)));
		assertFalse(DealsManager.getInstance().favoriteSearches.contains("pizza"));
	}

	@Test
	public void filterNarrowsTheSearchToTheCheckedTypes() throws Exception {
		final SearchActivity search = openSearch();
		((EditText) search.findViewById(R.id.Search_Input_EditText)).setText("off");
		View filter = search.findViewById(R.id.Search_Filter_ImageView);

		// The first tap opens the filter panel and turns the icon into the apply image.
		tap(filter);
		assertEquals(View.VISIBLE, search.findViewById(R.id.Filter_Cell_LinearLayout).getVisibility());
		assertEquals(R.drawable.apply, CouponScreensTest.shownResource(search, R.id.Search_Filter_ImageView));
		ListView where = (ListView) search.findViewById(R.id.Filter_Where_ListView);
		ListView what = (ListView) search.findViewById(R.id.Filter_What_ListView);
		assertEquals(6, where.getAdapter().getCount());
		// Row 0 is skipped; each later type row must be checked exactly when it is Online or
		// Printable, so those two start checked.
		for (int i = 1; i < what.getAdapter().getCount(); i++) {
			String type = text(row(what.getAdapter(), i), R.id.Filter_What_Cond_TextView);
			assertEquals(type.equals("Online") || type.equals("Printable"), DealsManager.getInstance().dealTypeParam.get(i).bChecked);
		}
		View restaurants = row(where.getAdapter(), 1);
		assertEquals("Restaurants", text(restaurants, R.id.Filter_Cond_TextView));
		// Clicking the Restaurants cell checks place type 1.
		restaurants.findViewById(R.id.Filter_Cond_LinerLayout).performClick();
		assertTrue(DealsManager.getInstance().placeTypeParam.get(1).bChecked);

		// The second tap applies the filter and reruns the search for the typed term.
		tap(filter);
		waitUntil(() -> search.m_search_adapter != null && search.findViewById(R.id.Search_Scissor).getVisibility() == View.GONE);
		assertEquals(R.drawable.filtered, CouponScreensTest.shownResource(search, R.id.Search_Filter_ImageView));
		assertEquals(View.VISIBLE, search.findViewById(R.id.Search_Result_Filtered_Layout).getVisibility());
		int found = 0;
		for (Store store : search.totalDealsParam) {
			if (!store.bIsHeader && !store.bIsFooter) {
				// In the replacement server's data the restaurants are the stores whose chain id
				// is a multiple of 5.
				assertEquals(0, Integer.parseInt(store.getChainID()) % 5);
				found++;
			}
		}
		// At least one store must match, so the loop above is not vacuous.
		assertTrue(found > 0);

		// A third tap clears the filter, restoring the icon and hiding the filtered banner.
		tap(filter);
		assertEquals(R.drawable.filter, CouponScreensTest.shownResource(search, R.id.Search_Filter_ImageView));
		assertEquals(View.GONE, search.findViewById(R.id.Search_Result_Filtered_Layout).getVisibility());
	}

	@Test
	public void savedTermSearchesAtOnceAndRowsReturnHome() throws Exception {
		home = DealsActivityTest.launch();
		// A non-empty Key makes the screen search at once, with no typing or submit.
		Intent intent = new Intent(home, SearchActivity.class).putExtra("Key", "off");
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		waitUntil(() -> search.m_search_adapter != null);
		assertEquals(View.VISIBLE, search.findViewById(R.id.Search_Result_LinearLayout).getVisibility());
		assertTrue(search.totalDealsParam.size() > 4);

		// Tapping Latest finishes the search with iShowMode 2 in its result intent.
		tap(search.findViewById(R.id.Search_Latest_LinerLayout));
		assertTrue(search.isFinishing());
		assertEquals(2, shadowOf(search).getResultIntent().getIntExtra("iShowMode", -1));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the network gone, typing a letter raises the no-internet alert, and submitting
		// leaves the scissor hidden.
		shadowOf(cm).setActiveNetworkInfo(null);
		SearchActivity offline = Robolectric.buildActivity(SearchActivity.class, new Intent(home, SearchActivity.class).putExtra("Key", "")).setup().get();
		((EditText) offline.findViewById(R.id.Search_Input_EditText)).setText("o");
		assertEquals(offline.getString(R.string.txt_no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) offline.findViewById(R.id.Search_Input_EditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.GONE, offline.findViewById(R.id.Search_Scissor).getVisibility());
	}
}
