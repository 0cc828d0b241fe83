/*
 * Gathers the app's Android helpers: a loading spinner tied to one Activity, bitmap download,
 * rotation and downsampled decoding, soft keyboard control, storage paths and recursive deletion,
 * a device id cached in SessionStore, and parsers that turn server JSON into Printable, Store and
 * Deal objects. Most members are static and need no instance. The instance members share the
 * Activity and dialogs set by the Activity constructor. The static _this field holds whichever
 * instance was built last, and getInstance returns it.
 */
package com.nortafen.extra2.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.bradeza.deals.R;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Printable;
import com.nortafen.extra2.model.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Set by every constructor, so a later Utils overwrites an earlier one; getInstance only
	 * creates a new Utils when nothing has been built yet.
	 */
	static Utils _this = null;
	
	/**
	 * Context for the dialogs and for isNetWorking; it stays null when the no-argument constructor
	 * is used.
	 */
	private Activity _currentView = null;
	/**
	 * Built only by the Activity constructor, so onShowDialog and onHideDialog need an instance
	 * made that way.
	 */
	private Dialog mSpinner = null;
	private ProgressDialog LoadingDialog = null;
	
	/**
	 * Both constructors set _this, so getInstance returns the instance an activity built last.
	 */
	public Utils() { _this = this;	}
	
	public Utils(Activity current) {
		super();
		_this = this;
		_currentView = current;
		
		// A bare dialog in the NewDialog style whose only content is a wrap-sized ProgressBar,
		// used as the spinner.
		mSpinner = new Dialog(_currentView, R.style.NewDialog);
		mSpinner.addContentView(new ProgressBar(_currentView), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back hides the spinner; returning false lets the dialog's default back handling
				// run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onHideDialog();
				}
				return false;
			}
		});
		
		if(LoadingDialog == null){
			LoadingDialog = new ProgressDialog(_currentView); 
    	}
		LoadingDialog.setMessage("Loading...");
		// Back on this dialog cancels the spinner, not this dialog; the dialog's own default
		// handling still runs because false is returned.
		LoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onHideDialog();
				}
				return false;
			}
		});
	}
	
	/**
	 * Lazily creates an instance with no Activity when none exists; that instance has no dialogs
	 * and no context for isNetWorking.
	 */
	public static Utils getInstance(){
		if(_this == null) {
			_this = new Utils();
		}
		
		return _this;
	}
	
	/**
	 * The isShowing checks keep repeated show or hide calls from stacking or failing on a dialog
	 * already in that state.
	 */
	public void onShowDialog(){
		if(!mSpinner.isShowing()){
			mSpinner.show();
		}
	}
	public void onHideDialog(){
		if(mSpinner.isShowing()){
			mSpinner.cancel();
		}
	}
	
	
	/**
	 * Blocking network read, so it must run off the UI thread; any failure, including a bad URL or
	 * an undecodable stream, yields null.
	 */
	public static Bitmap getBitmap(String aBmpUrl)
    {
    	Bitmap aBmp = null;
        try
        {
            URL aURL = new URL(aBmpUrl);
            URLConnection aConn = aURL.openConnection();
            InputStream aInStream = aConn.getInputStream();
            // decodeStream returns null when the bytes are not an image, and that null is returned
            // as is.
            aBmp = BitmapFactory.decodeStream(aInStream);
            aInStream.close();
        }
        catch(Throwable t){}
    	return aBmp;
    }
	/**
	 * Check the Network and Return Boolean Type
	 * @return true if the active network is connected
	 */
	public Boolean isNetWorking()
	{
		Boolean result = false;
		try{
			ConnectivityManager ConnectionManager = (ConnectivityManager) _currentView.getSystemService(Context.CONNECTIVITY_SERVICE); 
			// With no active network getActiveNetworkInfo returns null; the resulting exception,
			// like a null _currentView, falls to the catch and gives false.
			if( ConnectionManager.getActiveNetworkInfo().isConnected()){
				result = true;
			}else{
				result = false;
			}
		}catch(Exception e)
		{
			result = false;
		
		}
		return result;
	}
	
	
	/**
	 * This method returns a new Bitmap object. The original Bitmap object is not changed after with this method.
	 * We've better to use rotate() method instead of this because the rotate() method can free the original Bitmap for saving memory.
	 * @param b : Original Bitmap
	 * @param degrees : Rotation Degree
	 * @param shouldFreeOrgBitmap : not used by this method
	 * @return A Bitmap rotated with parameter degrees, or null
	 */
	public static Bitmap onRotate(Bitmap b, int degrees, boolean shouldFreeOrgBitmap)
	{
		// Unlike rotate, zero degrees or a null bitmap give null here rather than the input.
		if(degrees == 0 || null == b)
    	{
     		return null;
    	}
				
		Matrix m = new Matrix();
		// Rotates about the centre. createBitmap sizes the result to the rotated bounds, so a
		// 100x50 bitmap turned 90 degrees comes back as 50x100.
		m.setRotate(degrees, (float) b.getWidth() /2, (float) b.getHeight()/2);
		
		try
		{
			// Passing true filters the pixels while transforming; an OutOfMemoryError below makes
			// the method return null.
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
		catch(OutOfMemoryError e)
		{
			
		}
		return null;
	}
	public static Bitmap rotate(Bitmap b, int degrees, boolean shouldFreeOrgBitmap)
    {
    	// Zero degrees or a null bitmap return the input unchanged, so callers can always use the
    	// result in place of the original.
    	if(degrees == 0 || null == b)
    	{
     		return b;
    	}
				
		Matrix m = new Matrix();
		m.setRotate(degrees, (float) b.getWidth() /2, (float) b.getHeight()/2);
		try
		{
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			// createBitmap may hand back the source itself; recycling is done only when a distinct
			// bitmap was made, otherwise the returned bitmap would be the recycled one.
			if(b != b2)
			{
				if(shouldFreeOrgBitmap)
					b.recycle();
				
				b = b2;
			}
		}
		catch(OutOfMemoryError e)
		{
			
		}
    	return b;
    }
	/**
	 * @param activity
	 * @param view
	 * @param isShow : if set true, soft input keyboard will be shown.
	 */
	public static void showSoftInput(Activity activity, View view, boolean isShow)
	{
		// A null view makes the call do nothing, because the hide path needs the view's window
		// token.
		if(view != null)
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(isShow)
			{
				// The window's soft input mode is set as well as the direct request, so the
				// keyboard state also holds when the window next gains focus.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
			else
			{
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	/**
	 * Returns the bitmap of a BitmapDrawable, or null if it isn't one.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable)
	{
		Bitmap mBitmap = null;
		try
		{
			// A drawable that is not a BitmapDrawable throws ClassCastException. A null drawable
			// fails on getBitmap. Both are caught and give null.
			BitmapDrawable mBitmapDrawable = (BitmapDrawable)drawable;
			mBitmap = mBitmapDrawable.getBitmap();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mBitmap;
	}
	/**
	 * Creates the directory for the given app path if it doesn't exist.
	 * @param context
	 * @param path
	 */
	public static void ensureDir(Context context, String path)
	{
		String filePath = getFilePath(context, path);
		File file = new File(filePath);
		if (!file.exists())
		{
			// mkdirs also creates missing parent folders; a false result is only logged, and
			// callers are not told.
			boolean result = file.mkdirs();
			if (!result) 
				Log.e("Storage Error", "There is no storage to cache app data");
		}
	}
	/**
	 * Builds the path under external storage, or under the app data directory when no storage is mounted.
	 * @param context
	 * @param path
	 * @return the full path
	 */
	public static String getFilePath(Context context, String path)
	{
		String fullPath;
		String packageName = context.getApplicationContext().getPackageName();
		// For package "p" and path "cache", this gives "<external storage>/p/cache" when storage
		// is mounted, else "/data/data/p/cache".
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			fullPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
			fullPath += "/" + packageName + "/" + path;
		}
		else
			fullPath = "/data/data/" + packageName + "/" + path;
		
		return fullPath;
	}
	/**
	 * Reads only the bounds of the image file.
	 * @param pathName
	 * @return options holding the image size
	 */
	public static BitmapFactory.Options getBitmapInfo(String pathName)
	{	
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding allocates no pixels and fills outWidth and outHeight from the file
		// header.
		options.inJustDecodeBounds = true;
		// Zeroed first so makeThumb can treat a non-positive size as a file that could not be
		// decoded.
		options.outWidth = 0;
		options.outHeight = 0;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(pathName, options);	
		return options;
	}
	/**
	 * Decodes the image file downsampled by a power of two to fit the given size.
	 * @param pathName
	 * @param iWidth
	 * @param iHeight
	 * @return the decoded bitmap, or null
	 */
	public static Bitmap makeThumb(String pathName, int iWidth, int iHeight)
	{
		Bitmap ret = null;		
		try
		{
			File fileImg = new File(pathName);
			if(fileImg.exists() == true)
			{
				BitmapFactory.Options option = getBitmapInfo(pathName);
				if(option.outWidth > 0 && option.outHeight > 0)
				{
					// Ceiling division of source size by target size; iWidth and iHeight must be
					// positive, since zero throws an ArithmeticException that only an
					// OutOfMemoryError catch does not stop. A 1000x800 image into 300x300 gives dw
					// 4 and dh 3.
					int dw = (option.outWidth + iWidth - 1) / iWidth;
					int dh = (option.outHeight + iHeight -1) / iHeight;
					// The smaller factor is taken, 3 in the example above, before it is rounded to
					// a power of two.
					int j = Math.min(dw ,dh);
					
					// round up to the next power of two
					if(j > 1)
					{	
						// j & (j - 1) is zero only for powers of two, so 1, 2, 4 and 8 keep their
						// value.
						if((j - 1 & j) != 0)
						{
							while((j - 1 & j) != 0)
							{
								// Each pass clears the lowest set bit until only the highest
								// remains: 3 becomes 2, and 6 becomes 4.
								j = j & j - 1;
							}
							// Doubling the highest bit rounds up, so 3 becomes 4. The 1000x800
							// example then decodes at 250x200.
							j = j << 1;
						}
					}
					option.inSampleSize = j;			
					// Must be switched off, or decodeFile would again return only the bounds.
					option.inJustDecodeBounds = false;

					Bitmap imageBitmap = BitmapFactory.decodeFile(pathName, option); 
					
					BitmapDrawable drawable = new BitmapDrawable(imageBitmap);
					if(iHeight < iWidth)
						drawable.setGravity(Gravity.FILL_HORIZONTAL);
					else
						drawable.setGravity(Gravity.FILL_VERTICAL);
					drawable.setBounds(0, 0, iWidth, iHeight);
					// getBitmap returns the bitmap decoded above, so the result's size is set by
					// inSampleSize.
					ret = drawable.getBitmap();
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			// Only OutOfMemoryError is caught; ret stays null in that case.
			Log.e("utils", e.getMessage());
		}
		
		return ret;
	}
	/**
	 * Deletes a directory and everything in it.
	 * @param fileOrDirectory
	 */
	public static void DeleteRecursive(File fileOrDirectory) 
	{ 
		Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath()); 

		// Only directories are handled; a plain file passed in directly is left in place.
		if (fileOrDirectory.isDirectory())
		{
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++)
			{
				// Subdirectories recurse first, so each is emptied before its own delete; a failed
				// file delete is logged and the loop goes on.
				File temp = new File(fileOrDirectory, children[i]);
			    if(temp.isDirectory())
			    {
			        Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
			        DeleteRecursive(temp);
			    }
			    else
			    {
			        Log.d("DeleteRecursive", "Delete File" + temp.getPath());
			        boolean b = temp.delete();
			        if(b == false)
			        {
			            Log.d("DeleteRecursive", "DELETE FAIL");

			        }
			    }
			}
			// Runs after the children are removed, since a directory that still holds anything
			// cannot be deleted; its result is not checked.
			fileOrDirectory.delete();
		}
	}
	/**
	 * remove <p>, </p> tag in html text
	 * @param strContent
	 */
	public static String ChangeText(String strContent)
	{
		// Null passes through unchanged. Every occurrence of each tag is removed, while other tags
		// stay.
		if(strContent != null)
		{
			strContent = strContent.replace("<p>", "");
			strContent = strContent.replace("</p>", "");
		}
		
		return strContent;
	}
	
	/**
	 * Copies until read returns -1. A read or write error is thrown to the caller, so a cut-off
	 * copy is never taken for a whole one. Neither stream is closed here; the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
        	final int buffer_size=1024;
        	byte[] bytes=new byte[buffer_size];
        	for(;;)
        	{
        		// read may return fewer than 1024 bytes, so only count bytes are written. A
        		// 2500-byte stream read in full buffers is written as 1024, 1024 and 452 bytes.
        		int count=is.read(bytes, 0, buffer_size);
        		if(count==-1)
        			break;
        		os.write(bytes, 0, count);
        	}
    }
	static public String getAndroidID(Context ctx)
	{
		String strDevicePrefix = "a~";
	    String strDeviceID = "";
	    // When the value stored under "hash" is empty, ANDROID_ID is read, prefixed with "a~" and
	    // saved. Later calls return the saved string without querying Settings.
	    if (SessionStore.restoreString(ctx, "hash").equals(""))
	    {
	    	strDeviceID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	    	strDeviceID = strDevicePrefix + strDeviceID;
	    	SessionStore.save(ctx, "hash", strDeviceID);
	    }
	    else
	    {
	    	strDeviceID = SessionStore.restoreString(ctx, "hash");
	    }
	    
	    return strDeviceID;
	}
	public static HashMap<String, Printable> parsePrintableCoupons(JSONObject jObject)
	{		
		HashMap<String, Printable> printables = new HashMap<String, Printable>();
		 
		// Each top-level key becomes the map key for its coupon, so the map mirrors the object's
		// keys.
		Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            Printable printable = null;
            
            try
            {
								
				// Values that are not JSON objects are skipped, leaving no entry for that key.
				if ( jObject.get(key) instanceof JSONObject){	              
				    
					JSONObject jCouponsItem = (JSONObject) jObject.get(key);
					
					// optString returns an empty string for a missing field, so an object with
					// absent fields still yields a Printable.
					String strCouponerID = jCouponsItem.optString("COUPON_ID");
					String strCouponerRetailerName = jCouponsItem.optString("RETAILER_NAME");
					String strCouponerStartDate = jCouponsItem.optString("START_DATE");
					String strCouponerEndDate = jCouponsItem.optString("END_DATE");
					String strCouponerName = jCouponsItem.optString("NAME");
					String strCouponerValue = jCouponsItem.optString("VALUE");
					String strCouponerUrl = jCouponsItem.optString("COUPON_URL");
					String strCouponerDescription = jCouponsItem.optString("DESCRIPTION");
					String strCouponerThumbUrl = jCouponsItem.optString("THUMB_URL");
					String strCouponerType = jCouponsItem.optString("TYPE");
					String strCouponerTerms = jCouponsItem.optString("TERMS");
					String strCouponerProviderCouponID = jCouponsItem.optString("PROVIDER_COUPON_ID");
					String strCouponerProviderName = jCouponsItem.optString("PROVIDER_NAME");
					String strCouponerAisleName = jCouponsItem.optString("AISLE_NAME");
					String strCouponerMultiPrint = jCouponsItem.optString("MULTIPRINT");

	            	printable = new Printable(strCouponerID, 
							  				  strCouponerRetailerName, 
							  				  strCouponerStartDate,
							  				  strCouponerEndDate,
							  				  strCouponerName,
							  				  strCouponerValue,
							  				  strCouponerUrl,
							  				  strCouponerDescription,
							  				  strCouponerThumbUrl,
							  				  strCouponerType,
							  				  strCouponerTerms,
							  				  strCouponerProviderCouponID,
							  				  strCouponerProviderName,
							  				  strCouponerAisleName,
							  				  strCouponerMultiPrint);

	            	printables.put(key, printable);
	            	
				}


					
			} catch (JSONException e) {}
        }
        
        return printables;
	}
	
	
	
	
	public static ArrayList<Store> parseStores(JSONArray jArrayStores, String category)
	{
		ArrayList<Store> stores = new ArrayList<Store>();
		
		for(int i = 0; i < jArrayStores.length(); i++){
		
			// Elements that are not JSON objects are skipped without error.
			JSONObject jStore = jArrayStores.optJSONObject(i);
			
			if(jStore != null){
				
				String strChainID = jStore.optString("CHAIN_ID");
				String strSImageUrl = jStore.optString("CHAIN_IMG");
				String strAddr = jStore.optString("ADDR");
				String strCity = jStore.optString("CITY");
				String strCompName = jStore.optString("COMP_NAME");
				String strSCompUrl = jStore.optString("COMP_URL");
				String strLatitude = jStore.optString("LATITUDE");
				String strLongitude = jStore.optString("LONGITUDE");
				String strState = jStore.optString("STATE");
				String strZip = jStore.optString("ZIP");
				String strPhone = jStore.optString("PHONE");
				String strFavorite = jStore.optString("IS_FAVORITE");
				
				ArrayList<Deal> deals = new ArrayList<Deal>();
				
				// A Store is built only inside this branch, so a store without a "deals" array is
				// left out of the result entirely.
				JSONArray jArrayDeals = jStore.optJSONArray("deals");
				if(jArrayDeals != null){
					
					for(int j = 0; j < jArrayDeals.length(); j++){		
						
						JSONObject jDeal = jArrayDeals.optJSONObject(j);
						
		
						// Deal entries that are not objects are skipped; missing fields become
						// empty strings through optString.
						if(jDeal != null){
																
							String strProviderIcon = jDeal.optString("PROVIDER_ICON");
							String strLandingPage = jDeal.optString("LANDING_PAGE");
							String strDealUrl = jDeal.optString("DEAL_URL");
							String strThumbUrl = jDeal.optString("THUMB_URL");
							String strExpDate = jDeal.optString("EXP_DATE");
							String strDCompUrl = jDeal.optString("COMP_URL");
							String strDealID = jDeal.optString("DEAL_ID");
							String strDescription = jDeal.optString("DESCRIPTION");
							String strHeadLine = jDeal.optString("HEADLINE");
							String strProviderDealID = jDeal.optString("PROVIDER_DEAL_ID");
							String strProviderID = jDeal.optString("PROVIDER_ID");
							String strThumbUp = jDeal.optString("THUMB_UP");
							String strDImageUrl = jDeal.optString("IMAGE_URL");
							String strFBObjId = jDeal.optString("FBOBJECTID");
							
							Deal deal = new Deal(strDealID, 
												 strLandingPage, 
												 strDealUrl, 
												 strProviderID, 
												 strProviderIcon, 
												 strProviderDealID, 
												 strThumbUrl, 
												 strHeadLine, 
												 strDescription, 
												 strFBObjId, 
												 strDCompUrl,
												 strExpDate, 
												 strThumbUp, 
												 strDImageUrl);
							
							deals.add(deal);
						}
					}
					
					// Stays null when the store has no "coupons" array, but becomes an empty list
					// when that array is empty.
					ArrayList<String> printableIds = null;
					JSONArray jArrayCoupons = jStore.optJSONArray("coupons");
					if(jArrayCoupons != null){
						
						printableIds = new ArrayList<String>();
						
						for(int j = 0; j < jArrayCoupons.length(); j++){		
							// Each entry is kept as a string id, presumably a key into the map
							// from parsePrintableCoupons; non-string values are converted by
							// optString.
							printableIds.add(jArrayCoupons.optString(j));
						}
					}
					
					// The category argument is stored on every store produced by this call.
					Store store = new Store(category,
							  strChainID, 
							  strAddr, 
							  strCity, 
							  strCompName, 
							  strSCompUrl, 
							  strLatitude, 
							  strLongitude, 
							  strState, 
							  strZip, 
							  strPhone, 
							  strSImageUrl,
							  strFavorite,
							  deals,
							  printableIds);
					
					stores.add(store);
				}
			}
		}
		
		return stores;
	}
}
