/*
 * A single shared instance holds the app's deal state: favorite stores and searches, printable
 * coupons, the current store and aisle, and the current location. It also keeps parts of that
 * state in step with the server. Each network call runs on a new background thread that builds a
 * JSON body around the stored player_uuid and posts it through ServerApi. Replies are parsed back
 * into the public fields, and favorite changes are announced by a local broadcast and, optionally,
 * a Handler message. Printable coupons are refetched after a day and can be turned into an HTML
 * mail body listing the checked ones.
 */
package com.nortafen.extra2.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.model.Aisle;
import com.nortafen.extra2.model.DealType;
import com.nortafen.extra2.model.PlaceType;
import com.nortafen.extra2.model.Printable;
import com.nortafen.extra2.model.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsManager {

	/**
	 * Created lazily on the first getInstance call and then reused, so every caller shares the
	 * same lists and fields.
	 */
	private static DealsManager _instance = null;
	private Context _context = null;
	private ServerApi _apis = null;

	public ArrayList<Aisle> aislesParam = new ArrayList<Aisle>();
	
	public ArrayList<PlaceType> placeTypeParam = new ArrayList<PlaceType>();
	/**
	 * Looked up by coupon ID in getPrintable; updatePrintableCache swaps in a whole new map rather
	 * than editing this one.
	 */
	public HashMap<String, Printable> printableParam = new HashMap<String, Printable>();
	public ArrayList<DealType> dealTypeParam = new ArrayList<DealType>();
	
	/**
	 * parseFavorites assigns a new list here, so a caller holding the old reference keeps stale
	 * stores; favoriteSearches below is cleared and refilled in place instead.
	 */
	public ArrayList<Store> favoriteStores = new ArrayList<Store>();
	public ArrayList<String> favoriteSearches = new ArrayList<String>();
	
	public Store currentStore = null;
	public Aisle currentAisle = null;

	public int autoSuggestDelay = 300;
	public double currentLatitude = 0.0;
	public double currentLongitude = 0.0;
	
	/**
	 * Sets the context and the API client on the new instance. Every method that reads settings or
	 * calls the server depends on both.
	 */
	public static DealsManager getInstance()
	{
		if(_instance == null) 
		{
			_instance = new DealsManager();
			_instance._context = DealsApp.getAppContext();
			_instance._apis = new ServerApi();
		}
		
		return _instance;
	}
	
	/**
	 * A null ID is stored and sent as an empty string. The ID is saved locally at once, while the
	 * upload runs on its own thread. The method returns true whatever the upload's outcome, and
	 * upload failures are only logged.
	 */
	public boolean saveGCMRegistrationId( String regId ) {
		
		if( regId == null )
			regId = "";
		
		// regId is reassigned above, so this final copy is what the anonymous Runnable captures.
		final String reg = regId;
		
		Log.d("DEALS", "Received GCMRegistrationId: " + regId);
		SessionStore.save(_context, "gcm_registration_id", regId);
		
		new Thread(new Runnable(){

			public void run() {
				
				try
				{
					String strUrl = Constants.getApiHost() + "app/device-info";
	                
		            JSONObject jObjectRoot = new JSONObject();
					JSONObject jObjectDevice = new JSONObject();
					jObjectDevice.put("model", "Android");
					jObjectDevice.put("token_type", "adhoc");
					jObjectDevice.put("token", reg );
					jObjectDevice.put("hash", Utils.getAndroidID(_context));
					
					JSONObject jObjectPlayer = new JSONObject();
					jObjectPlayer.put("player_uuid", SessionStore.restoreString(_context, "player_uuid"));
					
				    jObjectRoot.put("device", jObjectDevice);
					jObjectRoot.put("player", jObjectPlayer);
					jObjectRoot.put("relsno", "111");
					
					String strPostData = jObjectRoot.toString(); 
					
					_apis.callServer(strUrl, strPostData);
				}
				catch(Exception ex)
				{
					Log.d("DEALS", ex.getMessage());
				}
				
			}}).start();
		
		return true;
	}
	
	/**
	 * The ad interval starts at 300 seconds, drops 5 seconds per whole day since install, and
	 * never goes below 120 seconds; the result is in milliseconds. For example, 10 days gives 300
	 * - 50 = 250, returned as 250000, and 36 days or more gives 120000.
	 */
	public int getMopubInterval()
	{
		int iMax = 300;
	    int iMin = 120;
	    int iStep = 5;
	    
	    long iInstalled = getAppInstalledDate();
	    long iCurrent = System.currentTimeMillis();

	    int iDiff = 0;
	    // Under one day iDiff stays 0. The division drops partial days, so 1.9 days counts as 1.
	    // If the install date is 0, the difference runs from the epoch and the floor applies.
	    if( (iCurrent - iInstalled) > (24 * 60 * 60 * 1000) ) 
	    {
	    	iDiff = (int)((iCurrent - iInstalled) / (24 * 60 * 60 * 1000));
	    }
	       
	    int iToday = iMax - iDiff * iStep;
	    int iInterval = (iToday > iMin)? iToday : iMin ; 
	    
	    return iInterval*1000;
	}
	
	/**
	 * The install time is taken from the package file's last-modified time, which changes on
	 * updates too. If the package lookup fails, 0 is returned.
	 */
	public long getAppInstalledDate() {
	    long iAppInstalledDate = 0;
	    
	    try {
	        PackageManager pm = _context.getPackageManager();
	        ApplicationInfo appInfo = pm.getApplicationInfo(_context.getPackageName(),0);
	        String appFile = appInfo.sourceDir;
	        iAppInstalledDate = new File(appFile).lastModified();
	    } catch (PackageManager.NameNotFoundException e) {
	       //do nothing
	    }
	    return iAppInstalledDate;
	}
	
	/**
	 * The broadcast is sent even when the reply is null, so listeners hear after every fetch
	 * attempt, not only after a successful one.
	 */
	public void requestFavoritesAsync()
	{
		new Thread(new Runnable(){

			public void run() {
				
				String strFavoritesUrl = Constants.getApiHost() + "favorite/fetch"; 
				// This is null when no player_uuid is stored, and that null body is passed to
				// callServer as it stands.
				String strFavoritesData = buildFavoritesPostData();
				
				String strFavoritesDealsData = _apis.callServer(strFavoritesUrl, strFavoritesData );
				
				if(strFavoritesDealsData != null)
		        {
					parseFavorites(strFavoritesDealsData);
				}
				
				broadcastFavoritesChanged();
				
			}
			
		}).start();
	}

	private void broadcastFavoritesChanged()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("favorites_changed_action");
		LocalBroadcastManager.getInstance(_context).sendBroadcast(broadcastIntent);
	}
	
	private String buildFavoritesPostData()
	{
		String strPlayerUDID = SessionStore.restoreString(_context, "player_uuid");
		String strPostData = null;
		
		// An empty player_uuid skips building the body, so the caller gets null.
		if(strPlayerUDID.equals("") == false) {
	               
            try {
            	
                JSONObject jObjectRoot = new JSONObject();
                JSONObject jObjectPlayer = new JSONObject();
                jObjectPlayer.put("player_uuid", strPlayerUDID);
                
                jObjectRoot.put("player", jObjectPlayer);
                strPostData = jObjectRoot.toString();
            
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
		}
		
		return strPostData;
	}
	
	/**
	 * makeFavorite picks the add or the remove endpoint. The reply is parsed as the full favorites
	 * lists, then the Handler gets "AddFavorite" or "RemoveFavorite" as obj, and then the
	 * broadcast goes out. On a null reply, or on any exception, neither the Handler nor the
	 * listeners hear anything.
	 */
	public void setFavoriteStore( final String chainId, final boolean makeFavorite, final Handler result_handler )
	{
		new Thread(){

			public void run() {
				
				String strUrl;
				if(makeFavorite)
					strUrl = Constants.getApiHost() + "favorite/add"; 
				else
					strUrl = Constants.getApiHost() + "favorite/remove";
				
				String strPlayerUDID = SessionStore.restoreString(_context, "player_uuid");
			    
	            try
	            {
	                JSONObject jObjectRoot = new JSONObject();
	                JSONObject jObjectPlayer = new JSONObject();
	                
	                jObjectPlayer.put("player_uuid", strPlayerUDID);
	                
	                JSONObject jObjectLocation = new JSONObject();
	                jObjectLocation.put("chain_id", chainId);
	                
	                jObjectRoot.put("player", jObjectPlayer);
	                jObjectRoot.put("location", jObjectLocation);
	                String strPostData = jObjectRoot.toString();
	            
	                String response = _apis.callServer(strUrl, strPostData );
	                if(response != null)
	                {
	                	parseFavorites(response);
	                	
	                	//return the data
	                	if(result_handler != null)
	                	{
		                	// The Handler message is sent before the broadcast, but the Handler
		                	// runs it on its own looper, so the two can be seen in either order.
		                	Message loadMessage = new Message();
		                	if(makeFavorite)
		                		loadMessage.obj = "AddFavorite";
		                	else
		                		loadMessage.obj = "RemoveFavorite";
		                	result_handler.sendMessage(loadMessage);
	                	}

	                	broadcastFavoritesChanged();
	                		
	                }
	                
	            }
	            catch(Exception ex)
	            {
	            	
	            }
				
			}
			
		}.start();
	}
	
	/**
	 * Works the same way as setFavoriteStore, but sends search_text under "search" to the
	 * favorite-search endpoints; the reply still updates both favorite lists.
	 */
	public void setFavoriteSearch( final String searchTerm, final boolean makeFavorite, final Handler result_handler )
	{
		new Thread(){

			public void run() {
				
				String strUrl;
				if(makeFavorite)
					strUrl = Constants.getApiHost() + "favorite-search/add"; 
				else
					strUrl = Constants.getApiHost() + "favorite-search/remove";
				
				String strPlayerUDID = SessionStore.restoreString(_context, "player_uuid");
			    
	            try
	            {
	                JSONObject jObjectRoot = new JSONObject();
	                JSONObject jObjectPlayer = new JSONObject();
	                
	                jObjectPlayer.put("player_uuid", strPlayerUDID);
	                
	                JSONObject jObjectSearch = new JSONObject();
	                jObjectSearch.put("search_text", searchTerm);
	                
	                jObjectRoot.put("player", jObjectPlayer);
	                jObjectRoot.put("search", jObjectSearch);
	                String strPostData = jObjectRoot.toString();
	            
	                String response = _apis.callServer(strUrl, strPostData);
	                if(response != null)
	                {
	                	parseFavorites(response);
	                	
	                	//return the data
	                	if(result_handler != null)
	                	{
		                	Message loadMessage = new Message();
		                	if(makeFavorite)
		                		loadMessage.obj = "AddFavorite";
		                	else
		                		loadMessage.obj = "RemoveFavorite";
		                	result_handler.sendMessage(loadMessage);
	                	}

	                	broadcastFavoritesChanged();
	                		
	                }
	                
	            }
	            catch(Exception ex)
	            {
	            	
	            }
				
			}
			
		}.start();
	}
	
	/**
	 * Stores are replaced before the searches are read. If "favorite_search" is missing, the
	 * stores are updated but the searches stay as they were. If "favorites" is missing, nothing
	 * changes. Replies parsed on two threads at once take turns, so the lists never mix.
	 */
	private synchronized void parseFavorites(String strBasic){
		
		try
		{
			JSONObject jObject = new JSONObject(strBasic);
			
			//Parse the favorites array
			JSONObject jFavoritesObject = jObject.getJSONObject("favorites");
			JSONArray jFavoritesArray = jFavoritesObject.getJSONArray("deals");
			favoriteStores = Utils.parseStores(jFavoritesArray, "cat_favorite");
			
			//Parse the favorite_search array
			JSONArray jArraySearches = jObject.getJSONArray("favorite_search");
			String searchterm;
			// The clear comes only after "favorite_search" has been read, which is why a reply
			// without that key leaves the old searches in place.
			favoriteSearches.clear();
			for (int i = 0; i < jArraySearches.length(); i++) {
				searchterm = jArraySearches.getString(i);
				
				favoriteSearches.add(searchterm);
	        }
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * A refresh starts when the map is empty, no fetch time has been saved (stored as -1 or less),
	 * or at least one whole day has passed. For example, 30 hours gives 30 / 24 = 1 and triggers a
	 * refresh, while 23 hours gives 0 and keeps the cache.
	 */
	public void updatePrintableCache(){
		
		long lastCached = SessionStore.restoreLong(_context, "printable_cache_dtime");
		if (printableParam.size() <= 0
			|| lastCached <= -1
			|| ((System.currentTimeMillis() - lastCached)/(1000L*60*60*24)) >= 1) { //cache is older than 1 days
			
			new Thread(new Runnable(){

				public void run() {
					
					String strUrl = Constants.getApiHost() + "coupons/all";
					String strData = _apis.callServer(strUrl, "");
					
					try
					{
						JSONObject jSaved = new JSONObject(strData);
						JSONObject jCoupons = jSaved.getJSONObject("coupons");
						
						printableParam = Utils.parsePrintableCoupons(jCoupons);
						
						// The time is saved only after parsing succeeds, so a failed or empty
						// reply leaves the cache due and it is retried on the next call.
						SessionStore.save(_context, "printable_cache_dtime", System.currentTimeMillis());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
				}}).start();
		}
	}
	
	/**
	 * Unchecks every coupon in the current map; the entries themselves are kept.
	 */
	public void clearSelectedPrintables(){
		if (printableParam != null) {
			Iterator<String> iter = printableParam.keySet().iterator();
			while (iter.hasNext()) {
				String couponId = iter.next();
				Printable printable = printableParam.get(couponId);
				printable.bChecked = false;
			}
		}
	}
	
	public Printable getPrintable(String couponId) {
		return printableParam.get(couponId);
	}
	
	public String getPrintableMailSubject(){
		return "Printable Coupons sent from Extra!Extra!";
	}

	/**
	 * Returns null when no coupon is checked. Checked coupons marked multi-print "Y" are grouped
	 * by provider into one link made of the mail address followed by their IDs joined with commas.
	 * For example, IDs 11 and 12 from one provider give address + "11,12". Every other checked
	 * coupon gets a link of its own.
	 */
	public String getPrintableMailContents(){
		String body = null;
		if (printableParam != null) {
			HashMap<String, String> groupedMap = new HashMap<String, String>();
			ArrayList<Printable> ungroupedArray = new ArrayList<Printable>();
			Iterator<String> iter = printableParam.keySet().iterator();
			while (iter.hasNext()) {
				String couponId = iter.next();
				Printable printable = printableParam.get(couponId);
				if (printable.bChecked == true) {
					if (printable.getMultiPrint().equals("Y")) {
						String link = groupedMap.get(printable.getProviderName());
						if (link != null) {
							link += "," + printable.getCouponID(); 
						} else {
							link = Constants.COUPON_MAIL_ADDRESS + printable.getCouponID();
						}
						groupedMap.put(printable.getProviderName(), link);
					} else {
						ungroupedArray.add(printable);
					}
				}
			}
			
			if (groupedMap.size() == 0 && ungroupedArray.size() == 0) {
				return body;
			}
			body = "<html><body>" +
					"Coupons I have selected to print on my computer:<br/><br/>";			
			
			// Provider sections follow HashMap order, so their order in the mail is not fixed.
			iter = groupedMap.keySet().iterator();
			while (iter.hasNext()) {
				String providerName = iter.next();
				String link = groupedMap.get(providerName);
				// Each link is written twice, once as an anchor and once as plain text, so it can
				// still be copied where HTML isn't rendered.
				body += "<a href='" + link + "'>Coupons from " + providerName + "</a><br/>" +
						link + "<br/><br/>";
			}
			
			Iterator<Printable> printables = ungroupedArray.iterator();
			while (printables.hasNext()) {
				Printable printable = printables.next();
				String link = Constants.COUPON_MAIL_ADDRESS + printable.getCouponID();
				// Ungrouped coupons use their description as the link text instead of the provider
				// name.
				body += "<a href='" + link + "'>" + printable.getDescription() + "</a><br/>" +
						link + "<br/><br/>";
			}
			
			body += "</body></html>";
		}
		return body;
	}
}
