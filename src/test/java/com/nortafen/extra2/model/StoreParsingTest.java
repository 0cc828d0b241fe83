/*
 * Tests how stores are built from JSON and how a store groups its printable coupons into aisles.
 * The first test feeds Utils.parseStores a mix of usable and unusable entries; the second fills
 * DealsManager's printable map directly and asks a store for its aisles.
 */
package com.nortafen.extra2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortafen.extra2.AppTestCase;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StoreParsingTest extends AppTestCase {

	/**
	 * Builds a multi-print coupon with only its id, name, provider and aisle set and the rest
	 * empty.
	 */
	private static Printable printable(String id, String aisle) {
		return new Printable(id, "", "", "", "name " + id, "", "", "", "", "", "", "", "Coupon Hub", aisle, "Y");
	}

	@Test
	public void storesNeedADealListAndKeepTheirCouponIds() throws Exception {
		// Of the four entries only the first and fourth become stores: the second has no deals
		// list and the third is not an object, while an empty deals list still counts.
		JSONArray json = new JSONArray("[{\"CHAIN_ID\":\"1\",\"deals\":[{\"DEAL_ID\":\"9\",\"HEADLINE\":\"h\"}],\"coupons\":[\"7\",\"8\"]},"
				+ "{\"CHAIN_ID\":\"2\"}, \"text\", {\"CHAIN_ID\":\"3\",\"deals\":[]}]");

		ArrayList<Store> stores = Utils.parseStores(json, "cat_latest");

		assertEquals(2, stores.size());
		assertEquals("1", stores.get(0).getChainID());
		assertEquals("h", stores.get(0).getDeal().get(0).getHeadLine());
		assertEquals("[7, 8]", stores.get(0).getPrintableIds().toString());
		assertEquals("cat_latest", stores.get(0).getCategory());
		// The fourth store has no coupons key, so its id list is null rather than empty.
		assertNull(stores.get(1).getPrintableIds());
	}

	@Test
	public void aislesGroupKnownCouponsSortedByTitle() {
		// Writing the map directly needs no server; the manager is new for this test, so only
		// these three coupons are known.
		DealsManager.getInstance().printableParam.put("1", printable("1", "snacks"));
		DealsManager.getInstance().printableParam.put("2", printable("2", "Dairy"));
		DealsManager.getInstance().printableParam.put("3", printable("3", "snacks"));
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("1");
		ids.add("2");
		ids.add("3");
		// An id missing from the map is left out of every aisle.
		ids.add("404");
		Store store = new Store("cat_latest", "1", "", "", "", "", "", "", "", "", "", "", "0", new ArrayList<Deal>(), ids);

		ArrayList<Aisle> aisles = store.getAisles();

		assertEquals(2, aisles.size());
		// Aisles come sorted by title, so Dairy comes first although the first id is a snack.
		assertEquals("Dairy", aisles.get(0).getTitle());
		assertEquals("1", aisles.get(0).getCount());
		assertEquals("snacks", aisles.get(1).getTitle());
		assertEquals("2", aisles.get(1).getCount());
		// Without coupon ids the store has no aisles: null, not an empty list.
		assertNull(new Store("cat_latest", "2", "", "", "", "", "", "", "", "", "", "", "0", new ArrayList<Deal>(), null).getAisles());
	}
}
