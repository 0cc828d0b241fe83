/*
 * Tests the coupon screens end to end against the ApiServer: voting, paging, mail, favourites,
 * sharing, getting the deal and the full-screen images. openDeal reaches a screen as a user does,
 * from the home screen's Latest list and through the store screen when one opens, and leaves the
 * chosen store and deal index in fields that deal() and the assertions read. swipe, shownResource
 * and shownBitmap drive and read views, and serverVote asks the server for a deal's current vote,
 * so stored votes are checked and not only icons.
 */
package com.nortafen.extra2.view;

import static com.nortafen.extra2.view.DealsActivityTest.row;
import static com.nortafen.extra2.view.DealsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradeza.deals.R;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSession;
import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.common.Constants;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Store;

import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CouponScreensTest extends AppTestCase {

	/**
	 * Launched once per test and kept, so a later openDeal in the same test starts from the same
	 * home screen and sees the same store objects, including changes made on earlier screens.
	 */
	private DealsActivity home;
	private Store store;
	/**
	 * Index of the chosen deal in store's deal list; pages are in that order, so it also names the
	 * opened page.
	 */
	private int position;

	/**
	 * Opens, as a user does from the home screen's Latest list (and the store screen where the
	 * store has more), the coupon screen of the first deal for which wanted(store, index) holds.
	 */
	private Activity openDeal(BiPredicate<Store, Integer> wanted) throws Exception {
		if (home == null)
			home = DealsActivityTest.launch();
		store = null;
		for (Store each : home.latestDealsParam) {
			// The first match wins: once store is set the inner loops stop testing.
			for (int i = 0; store == null && i < each.getDeal().size(); i++) {
				if (wanted.test(each, i)) {
					store = each;
					position = i;
				}
			}
		}
		// Clicking the store's row starts either the store screen or a coupon screen, and the
		// started intent tells which.
		row(home.m_latest_adapter, home.latestDealsParam.indexOf(store)).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// On the store screen the deal is clicked at the same position in its list.
		if (intent.getComponent().getClassName().equals(StoreActivity.class.getName())) {
			StoreActivity storeScreen = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
			row(((ListView) storeScreen.findViewById(R.id.First_Nearby_Deals_ListView)).getAdapter(), position).performClick();
			intent = shadowOf(storeScreen).getNextStartedActivity();
		}
		// Cleared so the next openDeal reads its own started intent and not one left from this
		// call.
		shadowOf(home).clearNextStartedActivities();
		// The screen class is whatever the final intent names, so the same helper opens both text
		// and image coupon screens.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static boolean textDeal(Store store, int i) {
		// Text and image deals are told apart only by an empty image url; their screens use
		// different view ids.
		return store.getDeal().get(i).getImageUrl().equals("");
	}

	private static boolean imageDeal(Store store, int i) {
		return !textDeal(store, i);
	}

	/**
	 * Counts the store's deals that have an image; tests use it to pick a deal whose index is at
	 * least that count.
	 */
	private static long images(Store store) {
		return store.getDeal().stream().filter(d -> !d.getImageUrl().equals("")).count();
	}

	private Deal deal() {
		return store.getDeal().get(position);
	}

	/**
	 * Sends a horizontal drag at y 100 as touch events, four moves 10 ms apart: towards the next
	 * page from x 260 to 40, so the moves reach 205, 150, 95 and 40, and back the other way.
	 */
	static void swipe(View flow, boolean toNext) {
		long t = SystemClock.uptimeMillis();
		float from = toNext ? 260 : 40;
		float to = toNext ? 40 : 260;
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 4; i++)
			flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 100, 0));
	}

	static int shownResource(Activity activity, int id) {
		// Reads which drawable resource the image view was last given, which is how enabled and
		// disabled vote icons are told apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static Bitmap shownBitmap(View page) {
		ImageView image = (ImageView) page.findViewById(R.id.Coupon_ImageView);
		// Null while the view holds no BitmapDrawable.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** The player's vote on the deal as the server now gives it. */
	private String serverVote(String dealId) throws Exception {
		// Asks deals/popular for up to 100 deals as this player, identified by the uuid the app
		// saved, and scans every store's deals for the id.
		JSONObject body = new JSONObject().put("player", new JSONObject().put("player_uuid", SessionStore.restoreString(home, "player_uuid")))
				.put("page_details", new JSONObject().put("start", "1").put("size", "100"));
		JSONArray stores = new JSONObject(new ServerApi().callServer(Constants.getApiHost() + "deals/popular", body.toString())).getJSONArray("deals");
		for (int i = 0; i < stores.length(); i++) {
			JSONArray deals = stores.getJSONObject(i).getJSONArray("deals");
			for (int j = 0; j < deals.length(); j++) {
				if (deals.getJSONObject(j).getString("DEAL_ID").equals(dealId))
					return deals.getJSONObject(j).getString("THUMB_UP");
			}
		}
		// Null when the deal is not among the returned deals.
		return null;
	}

	@Test
	public void textDealsPageThroughTheStoresDeals() throws Exception {
		final Activity screen = openDeal((s, i) -> textDeal(s, i) && i + 1 < s.getDeal().size());
		View flow = screen.findViewById(R.id.viewflow);
		Deal next = store.getDeal().get(position + 1);
		// Setting the next deal's vote to 1 before the swipe shows that the screen takes the vote
		// from the deal on display.
		next.setThumbUp("1");

		// Pages are children of the flow in deal order, so the opened deal's page is child number
		// position.
		assertEquals(deal().getHeadLine(), text(((android.view.ViewGroup) flow).getChildAt(position), R.id.Coupon_Item_HeadLine));
		assertEquals(deal().getDescription(), text(((android.view.ViewGroup) flow).getChildAt(position), R.id.Coupon_Item_Description));
		// Company, address and expiry are found from the root view, outside the pages, and follow
		// the current deal.
		assertEquals(store.getCompName(), text(flow.getRootView(), R.id.Coupon_Item_Company_Name));
		assertEquals(store.getAddr(), text(flow.getRootView(), R.id.Coupon_Item_Address));
		assertEquals("Exp " + deal().getExpDate() + " |", text(flow.getRootView(), R.id.Coupon_Item_ExpDate));

		swipe(flow, true);
		// The flow settles on its new page through the main looper, so the test waits for the
		// selected position instead of checking at once.
		waitUntil(() -> ((org.taptwo.android.widget.ViewFlow) screen.findViewById(R.id.viewflow)).getSelectedItemPosition() == position + 1);
		assertEquals("Exp " + next.getExpDate() + " |", text(flow.getRootView(), R.id.Coupon_Item_ExpDate));
		// The up icon is disabled because the shown deal's vote is now 1.
		assertEquals(R.drawable.thumbsup_disabled, shownResource(screen, R.id.Coupon_Item_ThumbsUp_ImageView));

		// The vote now starts from the shown deal's: down from 1 goes to 0.
		screen.findViewById(R.id.Coupon_Item_ThumbsDown_ImageView).performClick();
		assertEquals("0", next.getThumbUp());
		assertEquals(R.drawable.thumbsup, shownResource(screen, R.id.Coupon_Item_ThumbsUp_ImageView));
	}

	@Test
	public void afterASwipeTheVoteAndMailFollowTheShownTextDeal() throws Exception {
		final Activity screen = openDeal((s, i) -> textDeal(s, i) && i + 1 < s.getDeal().size());
		final String firstId = deal().getDealID();
		final Deal next = store.getDeal().get(position + 1);
		final org.taptwo.android.widget.ViewFlow flow = (org.taptwo.android.widget.ViewFlow) screen.findViewById(R.id.viewflow);
		screen.findViewById(R.id.Coupon_Item_ThumbsUp_ImageView).performClick();
		// Waits until the server has stored the first deal's up vote, so the later check of
		// firstId does not race this request.
		waitUntil(() -> "1".equals(serverVote(firstId)));

		swipe(flow, true);
		waitUntil(() -> flow.getSelectedItemPosition() == position + 1);
		screen.findViewById(R.id.Coupon_Item_ThumbsDown_ImageView).performClick();
		waitUntil(() -> "-1".equals(serverVote(next.getDealID())));
		// The down vote went to the shown deal only; the first deal keeps its 1.
		assertEquals("1", serverVote(firstId));

		screen.findViewById(R.id.Coupon_Item_Email_ImageView).performClick();
		// The mail intent arrives wrapped in a chooser, with the real intent in EXTRA_INTENT.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body names the deal now shown, not the one the screen opened with.
		assertTrue(body.contains(next.getHeadLine() + " at " + store.getCompName()));
		assertTrue(body.contains("dealid=" + next.getDealID()));
	}

	@Test
	public void imageDealsDownloadRotateAndShowTheirVotes() throws Exception {
		// A deal placed after more deals than the store has images still turns once its own is in.
		final Activity screen = openDeal((s, i) -> i + 1 < s.getDeal().size() && imageDeal(s, i) && images(s) <= i);
		final org.taptwo.android.widget.ViewFlow flow = (org.taptwo.android.widget.ViewFlow) screen.findViewById(R.id.Latest_Viewflow);
		final View page = flow.getChildAt(position);
		// A down vote on the next deal, read back as icon states after the swipe.
		store.getDeal().get(position + 1).setThumbUp("-1");

		// The image loads after the screen appears, so the assertions wait until the scissor view
		// is gone and the opened page holds a bitmap.
		waitUntil(() -> screen.findViewById(R.id.Latest_Double_Scissor).getVisibility() == View.GONE && shownBitmap(page) != null);
		// The loaded bitmap is 80 wide; after the rotate button the page's bitmap is 48 wide and
		// 80 tall.
		assertEquals(80, shownBitmap(page).getWidth());
		screen.findViewById(R.id.Latest_Coupon_Item_Rotate_ImageView).performClick();
		assertEquals(48, shownBitmap(page).getWidth());
		assertEquals(80, shownBitmap(page).getHeight());

		swipe(flow, true);
		waitUntil(() -> flow.getSelectedItemPosition() == position + 1);
		// With the next deal's vote at -1, down is disabled and up enabled.
		assertEquals(R.drawable.thumbsdown_disabled, shownResource(screen, R.id.Latest_Coupon_Item_ThumbsDown_ImageView));
		assertEquals(R.drawable.thumbsup, shownResource(screen, R.id.Latest_Coupon_Item_ThumbsUp_ImageView));
	}

	@Test
	public void votesFollowTheRulesAndAreKept() throws Exception {
		Activity screen = openDeal(CouponScreensTest::textDeal);
		final String dealId = deal().getDealID();
		View up = screen.findViewById(R.id.Coupon_Item_ThumbsUp_ImageView);
		View down = screen.findViewById(R.id.Coupon_Item_ThumbsDown_ImageView);

		// A second up click leaves the vote at 1, as the later step from 1 down to 0 shows, and
		// the up icon stays disabled.
		up.performClick();
		up.performClick();
		assertEquals(R.drawable.thumbsup_disabled, shownResource(screen, R.id.Coupon_Item_ThumbsUp_ImageView));
		waitUntil(() -> "1".equals(serverVote(dealId)));
		// Down from 1 gives 0 and a second down gives -1, where down is disabled and up enabled
		// again.
		down.performClick();
		waitUntil(() -> "0".equals(serverVote(dealId)));
		down.performClick();
		assertEquals(R.drawable.thumbsdown_disabled, shownResource(screen, R.id.Coupon_Item_ThumbsDown_ImageView));
		assertEquals(R.drawable.thumbsup, shownResource(screen, R.id.Coupon_Item_ThumbsUp_ImageView));
		waitUntil(() -> "-1".equals(serverVote(dealId)));

		// Reopening the same deal from the home screen shows the kept vote.
		Activity again = openDeal((s, i) -> s.getDeal().get(i).getDealID().equals(dealId));
		assertEquals(R.drawable.thumbsdown_disabled, shownResource(again, R.id.Coupon_Item_ThumbsDown_ImageView));

		// The same holds on the image screen, whose vote icons have their own ids.
		Activity image = openDeal(CouponScreensTest::imageDeal);
		final String imageId = deal().getDealID();
		image.findViewById(R.id.Latest_Coupon_Item_ThumbsUp_ImageView).performClick();
		waitUntil(() -> "1".equals(serverVote(imageId)));
		Activity imageAgain = openDeal((s, i) -> s.getDeal().get(i).getDealID().equals(imageId));
		assertEquals(R.drawable.thumbsup_disabled, shownResource(imageAgain, R.id.Latest_Coupon_Item_ThumbsUp_ImageView));
	}

	@Test
	public void starFavoritesTheStore() throws Exception {
		final Activity screen = openDeal(CouponScreensTest::textDeal);

		screen.findViewById(R.id.Coupon_Item_Fav_ImageView).performClick();
		// The result text appears after the server answers, so the test waits for it; the store
		// object shared with the home screen also changes its favourite flag.
		waitUntil(() -> "Fave Saved.".equals(text(screen.getWindow().getDecorView(), R.id.Coupon_Item_Add_Favorite)));
		assertEquals("1", store.getFavorite());
		// A second click on the star removes the favourite again.
		screen.findViewById(R.id.Coupon_Item_Fav_ImageView).performClick();
		waitUntil(() -> "Un-Faved.".equals(text(screen.getWindow().getDecorView(), R.id.Coupon_Item_Add_Favorite)));
		assertEquals("0", store.getFavorite());
	}

	@Test
	public void mailIconOpensEmailAboutTheDeal() throws Exception {
		Activity screen = openDeal(CouponScreensTest::imageDeal);

		screen.findViewById(R.id.Latest_Coupon_Item_Email_ImageView).performClick();

		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains(deal().getHeadLine() + " at " + store.getCompName()));
		assertTrue(body.contains("dealid=" + deal().getDealID()));
	}

	@Test
	public void shareGoesThroughSignInAndPostsTheDeal() throws Exception {
		final Activity screen = openDeal(CouponScreensTest::textDeal);
		View panel = screen.findViewById(R.id.Facebook_Linerlayout);

		screen.findViewById(R.id.Coupon_Item_Share_ImageView).performClick();
		// Sharing needs sign-in first: the click starts the sign-in activity for a result, and the
		// test runs that activity and hands its result back by hand.
		ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
		Activity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn.intent).setup().get();
		shadowOf(screen).receiveResult(signIn.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		// After sign-in the share panel opens, filled with the deal's headline and company.
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(deal().getHeadLine(), text(panel, R.id.Fp_Description));
		assertEquals(store.getCompName(), text(panel, R.id.Fp_Name));

		((EditText) screen.findViewById(R.id.Fp_Message)).setText("Worth it");
		screen.findViewById(R.id.Fp_Share).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		waitUntil(() -> "Extra! Extra! You've been published!".equals(text(screen.getWindow().getDecorView(), R.id.Coupon_Item_Add_Favorite)));
		// posts keeps each request sent; the last is this share.
		Bundle post = FacebookSession.mAsyncRunner.posts.get(FacebookSession.mAsyncRunner.posts.size() - 1);
		// The typed text is posted with a newline after it.
		assertEquals("Worth it\n", post.getString("message"));
		assertEquals(deal().getHeadLine(), post.getString("name"));

		// Close and Cancel each hide the panel too; it is made visible again before each so they
		// are tested apart.
		panel.setVisibility(View.VISIBLE);
		screen.findViewById(R.id.Fp_Close).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		panel.setVisibility(View.VISIBLE);
		screen.findViewById(R.id.Fp_Cancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void getDealFollowsTheProvider() throws Exception {
		// Where Get Deal leads depends on the deal's provider id: for 22 the deal's landing page,
		// for 51 the company url.
		Activity screen = openDeal((s, i) -> textDeal(s, i) && s.getDeal().get(i).getProviderID().equals("22"));
		screen.findViewById(R.id.Coupon_GetDeal_Button).performClick();
		assertEquals(deal().getLandingPage(), shadowOf(screen).getNextStartedActivity().getDataString());

		screen = openDeal((s, i) -> textDeal(s, i) && s.getDeal().get(i).getProviderID().equals("51"));
		screen.findViewById(R.id.Coupon_GetDeal_Button).performClick();
		assertEquals(deal().getCompUrl(), shadowOf(screen).getNextStartedActivity().getDataString());

		screen = openDeal((s, i) -> textDeal(s, i) && s.getDeal().get(i).getProviderID().equals("54"));
		// Deals of provider 54 show no expiry text.
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.Coupon_Item_ExpDate));
		screen.findViewById(R.id.Coupon_GetDeal_Button).performClick();
		// With no matching app installed, Get Deal opens a download page; once a package with a
		// launcher activity is registered, the same click starts that app.
		assertEquals("http://downloads.rewardsapp.example/download/app/", shadowOf(screen).getNextStartedActivity().getDataString());
		PackageInfo rewards = new PackageInfo();
		rewards.packageName = "com.bradeza.app";
		shadowOf(screen.getPackageManager()).installPackage(rewards);
		ComponentName launcher = new ComponentName("com.bradeza.app", "com.bradeza.app.Main");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(launcher, main);
		screen.findViewById(R.id.Coupon_GetDeal_Button).performClick();
		assertEquals("com.bradeza.app", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

		screen = openDeal((s, i) -> textDeal(s, i) && s.getDeal().get(i).getProviderID().equals("12"));
		// Deals of provider 12 have no Get Deal button at all.
		assertEquals(View.GONE, screen.findViewById(R.id.Coupon_GetDeal_Button).getVisibility());
	}

	@Test
	public void doubleTapOpensTheFullScreenImages() throws Exception {
		// Picks an image deal whose index is at least the store's image count, as in the rotate
		// test.
		Activity screen = openDeal((s, i) -> imageDeal(s, i) && images(s) <= i);
		final Activity coupons = screen;
		waitUntil(() -> coupons.findViewById(R.id.Latest_Double_Scissor).getVisibility() == View.GONE);
		View flow = screen.findViewById(R.id.Latest_Viewflow);
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the same point make a double tap.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));

		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(LatestDoubleTapsActivity.class.getName(), intent.getComponent().getClassName());
		// The position travels as a string extra.
		assertEquals(String.valueOf(position), intent.getStringExtra("Position"));
		final LatestDoubleTapsActivity taps = Robolectric.buildActivity(LatestDoubleTapsActivity.class, intent).setup().get();
		final View header = taps.findViewById(R.id.Latest_Double_Taps_Close_LinearLayout);
		final org.taptwo.android.widget.ViewFlow pager = (org.taptwo.android.widget.ViewFlow) taps.findViewById(R.id.Latest_Double_Taps_Viewflow);
		assertEquals(store.getCompName(), text(header, R.id.Latest_Double_Taps_Comp_Name));
		// The header shows at first and hides itself after a while; the test waits for that, and a
		// touch on the pager brings it back.
		assertEquals(View.VISIBLE, header.getVisibility());

		waitUntil(() -> header.getVisibility() == View.GONE);
		t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, header.getVisibility());

		waitUntil(() -> shownBitmap(pager.getChildAt(position)) != null);
		// Rotate here acts on the page as on the coupon screen: the bitmap becomes 48 wide.
		taps.findViewById(R.id.Latest_Double_Taps_Rotate_Button).performClick();
		assertEquals(48, shownBitmap(pager.getChildAt(position)).getWidth());
		taps.findViewById(R.id.Latest_Double_Taps_Hide_Button).performClick();
		// Hide finishes the full-screen activity.
		assertTrue(taps.isFinishing());
	}
}
