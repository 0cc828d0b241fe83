/*
 * Working replacement of the app's JSON-over-HTTP API server, which can't be had here. It answers
 * the paths the app posts to, from the stores, deals and printable coupons in data.json beside
 * it, and keeps players, favorites, votes and device tokens in memory. Images are served from
 * img/. Run it with "java apiserver.ApiServer [port]" or start it in-process with start(port).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	private static final String[] SECTIONS = { "nearby", "latest", "popular", "favorites" };

	private final HttpServer server;
	private final JSONObject data;
	private final List<JSONObject> stores = new ArrayList<JSONObject>();
	private final Map<String, String> players = new HashMap<String, String>();
	private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> favoriteSearches = new HashMap<String, Set<String>>();
	private final Map<String, Map<String, Integer>> thumbs = new HashMap<String, Map<String, Integer>>();
	/** The push token each player's device sent to app/device-info. */
	public final Map<String, String> deviceTokens = new HashMap<String, String>();

	private ApiServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(read(ApiServer.class.getResourceAsStream("data.json")), "UTF-8"));
		JSONArray jStores = data.getJSONArray("stores");
		for (int i = 0; i < jStores.length(); i++)
			stores.add(jStores.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server with fresh state on 127.0.0.1; port 0 takes any free port. */
	public static ApiServer start(int port) throws IOException, JSONException {
		return new ApiServer(port);
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API server on " + server.getBaseUrl());
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] reply = null;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("img/")) {
				InputStream is = ApiServer.class.getResourceAsStream(path);
				reply = is == null ? null : read(is);
				type = "image/png";
			} else {
				String body = new String(read(exchange.getRequestBody()), "UTF-8").trim();
				String answer;
				synchronized (this) {
					answer = answer(path, body.length() == 0 ? new JSONObject() : new JSONObject(body));
				}
				reply = answer == null ? null : answer.getBytes("UTF-8");
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		}
		exchange.close();
	}

	private String answer(String path, JSONObject req) throws JSONException {
		String player = req.optJSONObject("player") == null ? "" : req.getJSONObject("player").optString("player_uuid");
		JSONObject reply = new JSONObject();
		if (path.equals("app/init")) {
			return init(req.getJSONObject("device").getString("hash")).toString();
		} else if (path.equals("app/device-info")) {
			deviceTokens.put(player, req.getJSONObject("device").optString("token"));
			reply.put("status", "ok");
		} else if (path.startsWith("deals/")) {
			String section = path.substring("deals/".length());
			reply.put("deals", page(ordered(section, player, req, matching(req)), player, req, 1, 20));
		} else if (path.startsWith("favorite")) {
			Map<String, Set<String>> lists = path.startsWith("favorite-search/") ? favoriteSearches : favorites;
			String item = path.startsWith("favorite-search/") ? req.getJSONObject("search").getString("search_text")
					: path.equals("favorite/fetch") ? null : req.getJSONObject("location").getString("chain_id");
			if (path.endsWith("/add"))
				listOf(lists, player).add(item);
			else if (path.endsWith("/remove"))
				listOf(lists, player).remove(item);
			return favoritesReply(player).toString();
		} else if (path.equals("coupons/all")) {
			reply.put("coupons", withUrls(data.getJSONObject("coupons")));
		} else if (path.equals("thumb/set-thumb")) {
			JSONObject deal = req.getJSONObject("deal");
			int thumb = Integer.parseInt(deal.getString("thumb"));
			if (thumb < -1 || thumb > 1)
				return null;
			listOfThumbs(player).put(deal.getString("deal"), thumb);
			reply.put("deal", deal.getString("deal"));
			reply.put("thumb", String.valueOf(thumb));
		} else if (path.equals("search/suggestions")) {
			reply.put("suggestions", suggestions(req.optString("search_term"), req.getJSONObject("page_details")));
		} else if (path.equals("search/all")) {
			for (String section : SECTIONS)
				reply.put(section, searchSection(section, player, req, 1, 5));
		} else if (path.startsWith("search/") && Arrays.asList(SECTIONS).contains(path.substring("search/".length()))) {
			String section = path.substring("search/".length());
			reply.put(section, searchSection(section, player, req, 1, 10));
		} else {
			return null;
		}
		return reply.toString();
	}

	private JSONObject init(String hash) throws JSONException {
		String player = players.get(hash);
		if (player == null) {
			player = UUID.randomUUID().toString();
			players.put(hash, player);
		}
		JSONObject reply = new JSONObject();
		reply.put("player", new JSONObject().put("player_uuid", player));
		reply.put("email", new JSONObject().put("mod_dtime", "2026-12-01 00:00:00"));
		JSONObject agencies = new JSONObject();
		agencies.put("mopub", new JSONObject().put("frequency", "1").put("duration", "30"));
		agencies.put("inmarket", new JSONObject().put("frequency", "0").put("duration", "0"));
		reply.put("ad", new JSONObject().put("agencies", agencies)
				.put("delay", new JSONObject().put("max", "300").put("min", "120").put("step", "5")));
		reply.put("config", new JSONObject().put("comments_to_display", "5").put("auto_suggest_delay", 300));

		Map<String, Integer> aisles = new java.util.TreeMap<String, Integer>();
		JSONObject coupons = data.getJSONObject("coupons");
		for (Iterator<String> keys = coupons.keys(); keys.hasNext();) {
			String aisle = coupons.getJSONObject(keys.next()).getString("AISLE_NAME");
			aisles.put(aisle, aisles.containsKey(aisle) ? aisles.get(aisle) + 1 : 1);
		}
		JSONArray jAisles = new JSONArray();
		int id = 1;
		for (Map.Entry<String, Integer> aisle : aisles.entrySet())
			jAisles.put(new JSONObject().put("ID", String.valueOf(id++)).put("TITLE", aisle.getKey())
					.put("COUPON_COUNT", String.valueOf(aisle.getValue())));
		reply.put("coupon_aisles", jAisles);
		reply.put("place_types", data.getJSONArray("place_types"));
		reply.put("deal_types", data.getJSONArray("deal_types"));
		return reply;
	}

	private JSONObject favoritesReply(String player) throws JSONException {
		List<JSONObject> favs = new ArrayList<JSONObject>();
		for (String chainId : listOf(favorites, player))
			favs.add(findStore(chainId));
		JSONObject reply = new JSONObject();
		reply.put("favorites", new JSONObject().put("deals", toJson(favs, player)));
		reply.put("favorite_search", new JSONArray(listOf(favoriteSearches, player)));
		return reply;
	}

	private JSONObject searchSection(String section, String player, JSONObject req, int start, int size) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		String term = req.optString("search_term").toLowerCase(Locale.US);
		for (JSONObject store : matching(req)) {
			if (store.getString("COMP_NAME").toLowerCase(Locale.US).contains(term) || dealsContain(store, term))
				found.add(store);
		}
		List<JSONObject> sorted = ordered(section, player, req, found);
		JSONObject reply = new JSONObject();
		reply.put("deals", page(sorted, player, req, start, size));
		reply.put("size", String.valueOf(sorted.size()));
		return reply;
	}

	/** The stores that pass the request's place_types and deal_types, when it sends them. */
	private List<JSONObject> matching(JSONObject req) throws JSONException {
		JSONArray placeTypes = req.optJSONArray("place_types");
		JSONArray dealTypes = req.optJSONArray("deal_types");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : stores) {
			if (placeTypes != null && !contains(placeTypes, store.getString("SIC_CODE")))
				continue;
			if (dealTypes != null) {
				boolean any = false;
				JSONArray deals = store.getJSONArray("deals");
				for (int i = 0; i < deals.length(); i++)
					any |= contains(dealTypes, deals.getJSONObject(i).getString("DEAL_TYPE"));
				if (!any)
					continue;
			}
			found.add(store);
		}
		return found;
	}

	/**
	 * The stores ordered for the section: nearest first, newest deal first, most votes first, or
	 * those of them that are the player's favorites, in the order they were added.
	 */
	private List<JSONObject> ordered(String section, String player, JSONObject req, List<JSONObject> found) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(found);
		if (section.equals("nearby")) {
			JSONObject location = req.getJSONObject("location");
			final double lat = Double.parseDouble(location.getString("lat"));
			final double lon = Double.parseDouble(location.getString("lon"));
			Collections.sort(sorted, Comparator.comparingDouble(s -> distance(s, lat, lon)));
		} else if (section.equals("latest")) {
			Collections.sort(sorted, Comparator.comparing(ApiServer::newestDate).reversed());
		} else if (section.equals("popular")) {
			Collections.sort(sorted, Comparator.comparingInt((JSONObject s) -> votes(s)).reversed());
		} else if (section.equals("favorites")) {
			sorted.clear();
			for (String chainId : listOf(favorites, player)) {
				JSONObject store = findStore(chainId);
				if (found.contains(store))
					sorted.add(store);
			}
		} else {
			throw new JSONException("no section " + section);
		}
		return sorted;
	}

	/** One page of the sorted stores; page_details' start counts from 1. */
	private JSONArray page(List<JSONObject> sorted, String player, JSONObject req, int start, int size) throws JSONException {
		JSONObject page = req.optJSONObject("page_details");
		if (page != null) {
			start = Math.max(1, Integer.parseInt(page.getString("start")));
			size = Integer.parseInt(page.getString("size"));
		}
		int from = Math.min(start - 1, sorted.size());
		return toJson(sorted.subList(from, Math.min(sorted.size(), from + size)), player);
	}

	private JSONArray suggestions(String term, JSONObject page) throws JSONException {
		Set<String> words = new TreeSet<String>();
		String prefix = term.toLowerCase(Locale.US);
		for (JSONObject store : stores) {
			StringBuilder text = new StringBuilder(store.getString("COMP_NAME"));
			JSONArray deals = store.getJSONArray("deals");
			for (int i = 0; i < deals.length(); i++)
				text.append(' ').append(deals.getJSONObject(i).getString("HEADLINE"));
			for (String word : text.toString().toLowerCase(Locale.US).split("[^a-z0-9']+")) {
				if (prefix.length() > 0 && word.startsWith(prefix))
					words.add(word);
			}
		}
		List<String> list = new ArrayList<String>(words);
		return new JSONArray(list.subList(0, Math.min(list.size(), Integer.parseInt(page.getString("size")))));
	}

	private JSONArray toJson(List<JSONObject> list, String player) throws JSONException {
		JSONArray out = new JSONArray();
		Set<String> favs = listOf(favorites, player);
		Map<String, Integer> votes = listOfThumbs(player);
		for (JSONObject store : list) {
			JSONObject copy = withUrls(store);
			copy.put("IS_FAVORITE", favs.contains(store.getString("CHAIN_ID")) ? "1" : "0");
			JSONArray deals = copy.getJSONArray("deals");
			for (int i = 0; i < deals.length(); i++) {
				JSONObject deal = deals.getJSONObject(i);
				Integer vote = votes.get(deal.getString("DEAL_ID"));
				deal.put("THUMB_UP", String.valueOf(vote == null ? 0 : vote));
			}
			out.put(copy);
		}
		return out;
	}

	/** A deep copy in which every "img/..." value points at this server. */
	private JSONObject withUrls(JSONObject object) throws JSONException {
		JSONObject copy = new JSONObject(object.toString());
		fixUrls(copy);
		return copy;
	}

	private void fixUrls(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				Object child = object.get(key);
				if (child instanceof String && ((String) child).startsWith("img/"))
					object.put(key, getBaseUrl() + child);
				else
					fixUrls(child);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
				fixUrls(array.get(i));
		}
	}

	private boolean dealsContain(JSONObject store, String term) throws JSONException {
		JSONArray deals = store.getJSONArray("deals");
		for (int i = 0; i < deals.length(); i++) {
			JSONObject deal = deals.getJSONObject(i);
			if ((deal.getString("HEADLINE") + " " + deal.getString("DESCRIPTION")).toLowerCase(Locale.US).contains(term))
				return true;
		}
		return false;
	}

	private int votes(JSONObject store) {
		int total = 0;
		JSONArray deals = store.optJSONArray("deals");
		for (int i = 0; i < deals.length(); i++) {
			JSONObject deal = deals.optJSONObject(i);
			total += deal.optInt("VOTES");
			for (Map<String, Integer> playerThumbs : thumbs.values()) {
				Integer vote = playerThumbs.get(deal.optString("DEAL_ID"));
				total += vote == null ? 0 : vote;
			}
		}
		return total;
	}

	private static String newestDate(JSONObject store) {
		String newest = "";
		JSONArray deals = store.optJSONArray("deals");
		for (int i = 0; i < deals.length(); i++) {
			String date = deals.optJSONObject(i).optString("DATE");
			if (date.compareTo(newest) > 0)
				newest = date;
		}
		return newest;
	}

	private static double distance(JSONObject store, double lat, double lon) {
		double dLat = Double.parseDouble(store.optString("LATITUDE")) - lat;
		double dLon = (Double.parseDouble(store.optString("LONGITUDE")) - lon) * Math.cos(Math.toRadians(lat));
		return dLat * dLat + dLon * dLon;
	}

	private JSONObject findStore(String chainId) throws JSONException {
		for (JSONObject store : stores) {
			if (store.getString("CHAIN_ID").equals(chainId))
				return store;
		}
		throw new JSONException("no store " + chainId);
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value))
				return true;
		}
		return false;
	}

	private static Set<String> listOf(Map<String, Set<String>> lists, String player) {
		if (!lists.containsKey(player))
			lists.put(player, new LinkedHashSet<String>());
		return lists.get(player);
	}

	private Map<String, Integer> listOfThumbs(String player) {
		if (!thumbs.containsKey(player))
			thumbs.put(player, new HashMap<String, Integer>());
		return thumbs.get(player);
	}

	private static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;)
			bos.write(buffer, 0, n);
		is.close();
		return bos.toByteArray();
	}
}
