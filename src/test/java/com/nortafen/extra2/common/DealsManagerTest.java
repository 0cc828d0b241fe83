/*
 * Tests DealsManager's printable coupon cache and the mail body built from checked coupons.
 * loadPrintables starts a cache update and waits until the map holds 30 coupons. The tests then
 * check coupons and read the mail body, or move the saved refresh time back to see when the cache
 * reloads and what survives a failed reload.
 */
package com.nortafen.extra2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.model.Printable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DealsManagerTest extends AppTestCase {

	private HashMap<String, Printable> loadPrintables() throws Exception {
		final DealsManager manager = DealsManager.getInstance();
		manager.updatePrintableCache();
		// The update finishes in the background; waitUntil idles the looper between checks in case
		// its result is delivered there.
		waitUntil(() -> manager.printableParam.size() == 30);
		return manager.printableParam;
	}

	@Test
	public void mailBodyGroupsMultiPrintCouponsByProvider() throws Exception {
		HashMap<String, Printable> printables = loadPrintables();
		DealsManager manager = DealsManager.getInstance();
		// With nothing checked there is no mail body at all.
		assertNull(manager.getPrintableMailContents());

		List<Printable> grouped = new ArrayList<Printable>();
		Printable single = null;
		// Takes the first two multi-print coupons of one provider and the first single-print
		// coupon in HashMap order, so which coupons and in what order can vary.
		for (Printable p : printables.values()) {
			if (p.getMultiPrint().equals("Y") && p.getProviderName().equals("Coupon Hub") && grouped.size() < 2)
				grouped.add(p);
			if (p.getMultiPrint().equals("N") && single == null)
				single = p;
		}
		for (Printable p : grouped)
			p.bChecked = true;
		single.bChecked = true;

		String body = manager.getPrintableMailContents();
		String ids = grouped.get(0).getCouponID() + "," + grouped.get(1).getCouponID();
		String reversed = grouped.get(1).getCouponID() + "," + grouped.get(0).getCouponID();
		// Multi-print coupons of one provider share one link with their ids joined by a comma;
		// either order is accepted because map order decides it.
		assertTrue(body.contains(Constants.COUPON_MAIL_ADDRESS + ids + "'") || body.contains(Constants.COUPON_MAIL_ADDRESS + reversed + "'"));
		assertTrue(body.contains(">Coupons from Coupon Hub</a>"));
		assertTrue(body.contains("<a href='" + Constants.COUPON_MAIL_ADDRESS + single.getCouponID() + "'>" + single.getDescription() + "</a>"));
		// Splitting on the link start gives one more piece than there are links, so 3 pieces mean
		// 2 links: the provider group and the single coupon.
		assertEquals(2, body.split("<a href=").length - 1);

		manager.clearSelectedPrintables();
		assertNull(manager.getPrintableMailContents());
	}

	@Test
	public void printableCacheRefreshesOnlyWhenADayOldAndKeepsItOnFailure() throws Exception {
		HashMap<String, Printable> first = loadPrintables();
		final DealsManager manager = DealsManager.getInstance();

		manager.updatePrintableCache();
		// Gives any reload started by the second update time to finish, and waitUntil(() -> true)
		// idles the looper once so a delivered result would be applied; the map must still be the
		// same object.
		Thread.sleep(300);
		waitUntil(() -> true);
		assertSame(first, manager.printableParam);

		// A refresh time 25 hours back is over a day old, so this update must replace the map.
		SessionStore.save(RuntimeEnvironment.getApplication(), "printable_cache_dtime", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		manager.updatePrintableCache();
		waitUntil(() -> manager.printableParam != first);
		assertNotSame(first, manager.printableParam);

		long old = System.currentTimeMillis() - 48L * 60 * 60 * 1000;
		SessionStore.save(RuntimeEnvironment.getApplication(), "printable_cache_dtime", old);
		HashMap<String, Printable> second = manager.printableParam;
		// With the server stopped the reload fails, and both the old map and the old refresh time
		// must stay.
		server.stop();
		manager.updatePrintableCache();
		Thread.sleep(300);
		assertSame(second, manager.printableParam);
		assertEquals(old, SessionStore.restoreLong(RuntimeEnvironment.getApplication(), "printable_cache_dtime"));
	}
}
