/*
 * Shows the deals of the store held by DealsManager as a swipeable pager that opens at the index
 * passed in the "Position" extra, together with the store's name, address and expiry, a favorite
 * toggle, thumb votes, Facebook sharing and mail. onCreate reads the store and the current deal,
 * wires every view and starts background loads of the deal and provider images. Worker threads
 * hand results back through the handler or runOnUiThread, because views are only changed on the UI
 * thread. Swipes that the ViewFlow reports to the handler call onRefreshRotate, which moves the
 * current headline, deal id and vote to the neighbouring deal. Votes are posted by onSetThumb;
 * sharing runs FacebookActivity first and then shows a compose panel whose Share button posts to
 * the feed.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradeza.deals.R;
import com.facebook.AsyncFacebookRunner;
import com.facebook.FacebookActivity;
import com.facebook.FacebookError;
import com.facebook.FacebookSession;
import com.nortafen.extra2.anim.Rotate3dAnimation;
import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.common.Constants;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.image.ImageController;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Store;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class NearbyCouponsActivity extends Activity {
	
	private ImageView _imgBack = null;
	private ImageView _imgCouponLogo = null;
	private ImageView _imgFavorite = null;
	
	private TextView _txtComName = null;
	private TextView _txtComAddr = null;
	private TextView _txtExpDate = null;
	private TextView _txtFixed = null;
	
	private ImageView _imgThumbsUp = null;
	private ImageView _imgThumbsDown = null;
	private ImageView _imgFShare = null;
	private ImageView _imgEmail = null;
    private ViewFlow viewFlow = null;
	
	private GestureDetector mGestureDetector;
	private LinearLayout _linearNotification = null;
	private TextView _txtNotification = null;
	private Typeface Bold = null;
	private Typeface Regular = null;
	
	Rotate3dAnimation rotation;
	
	private Store store = null;
	/**
	 * The store's deal list; the adapter holds the same list, and the pager's selected index is
	 * used to look deals up in it.
	 */
	private ArrayList<Deal> dealParam = new ArrayList<Deal>();
	/**
	 * Index from the "Position" extra; it stays -1 when the extra is absent.
	 */
	private int iPosition = -1;
	private String strImageUrl = null;
	private String strCompName = null;
	private String strCompAddr = null;
	private String strExpDate = null;
	private String strChainID = null;
	private String strHeadLine = null;
	/**
	 * The current deal's vote as text; it is parsed into iThumbUp.
	 */
	private String isThumbUp = null;
	private String strDealID = null;
	private String strProviderIcon = null;
	private String strProviderId = null;
	private String strLandingPage = null;
	private String strCompUrl = null;
	/**
	 * Reused for every background job; each start replaces the reference, and earlier threads keep
	 * running to their end.
	 */
	private Thread fetchThread = null;
    private ImageController imageController = null;
    private Drawable logoDrawable = null;
    private ServerApi _apis = null;
	
    /**
     * The star as shown and toggled, while bParentFavChecked is the store's flag at creation ("1"
     * means favorite).
     */
    private boolean bFavChecked = false;
    private boolean bParentFavChecked = false;
    /**
     * Last reply to a vote post; a null reply means no adapter refresh.
     */
    private String strCouponsData = null;
    
    /**
     * Hides the notice bar; onNotification replaces it, and both the hide animation's end and
     * onDestroy cancel it.
     */
    private Timer viewTimer = null;
    /**
     * The current deal's vote: 1 is up, -1 is down, 0 is none. The thumb buttons move it one step
     * toward the other end.
     */
    private int iThumbUp = 0;
    public int iBackCode = -3;
    
    private CouponAdapter _couponAdapter = null;
    
	//Facebook 
	private RelativeLayout _relativeFacebook = null;
	private ImageView _imgFpClose = null;
	private ImageView _imgFpCancel = null;
	private ImageView _imgFpShare = null;
	private EditText _edtFpComment = null;
	private ImageView _imgFpLogo = null;
	private TextView _txtFpDescription = null;
	private TextView _txtFpName = null;
	private TextView _txtFpLabel = null;
	
	/**
	 * Text typed in the compose panel, sent as the post's message.
	 */
	private String strCustomDescription = null;
	
	private ImageView _imgProviderLogo = null;
	private ImageView _imgGetDeal = null;
	
	private PackageManager mPackageManager = null;
	
	/**
	 * Created while the activity is constructed on the UI thread, so its messages, from the
	 * ViewFlow and from worker threads alike, run there.
	 */
	private Handler handler = new Handler()
	 {
	  public void handleMessage(Message msg)
	  {
		  
		  // what 1 is a swipe; every other message must carry a String tag in obj.
		  switch(msg.what)
		  {
		  case 1:
			  // Only the text "true" (any case) gives left; anything else gives false.
			  Boolean bLeft = Boolean.parseBoolean(msg.obj.toString());
			  onRefreshRotate(bLeft);
			  break;
		   case 0:
		   default :
		    String result = (String) msg.obj;
		    if(result.equals("Nearby"))
		    {
			     // fetchThread loaded the logo off the UI thread before posting this tag.
			     if(logoDrawable != null)
			     {
			      _imgCouponLogo.setBackgroundDrawable(logoDrawable);
			     }
		    } else if(result.equals("AddFavorite"))
		    {
		    	onNotification("Fave Saved.");
		    } else if(result.equals("RemoveFavorite"))
		    {
		    	onNotification("Un-Faved.");
		    }
		    
		    break;
		  }
	  }
	 };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.double_coupon_item);
        
        imageController = new ImageController();
        _apis = new ServerApi();

		Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
		Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");
		
		store = DealsManager.getInstance().currentStore;
		
        String strPosition = this.getIntent().getStringExtra("Position");
        if(strPosition != null)
        {
        	iPosition = Integer.parseInt(strPosition);
        }
        
        dealParam = store.getDeal();
        
    	// The expiry is read once before the size check and then read again from the same deal
    	// below.
    	strExpDate = dealParam.get(iPosition).getExpDate();
    	strExpDate = "Exp " + strExpDate + " |";
    	
    	// Only the exact value "1" counts as favorite.
    	bParentFavChecked = store.strFavorite.equals("1");
    	
    	viewFlow = (ViewFlow) findViewById(R.id.viewflow);
    	viewFlow.setEventHandler(handler);
    	_couponAdapter = new CouponAdapter(this, dealParam, Bold, Regular);
    	viewFlow.setAdapter(_couponAdapter, 5);
    	viewFlow.setSelection(iPosition);
    	
        // This guards only against an index past the end of the list.
        if(dealParam.size() > iPosition)
        {
        	Deal deal = dealParam.get(iPosition);
        	
        	strHeadLine = deal.getHeadLine();
        	strImageUrl = deal.getImageUrl();
        	strExpDate = deal.getExpDate();
        	strExpDate = "Exp " + strExpDate + " |";
        	strProviderIcon = deal.getProviderIcon();
        	strProviderId = deal.getProviderID();
        	strLandingPage = deal.getLandingPage();
        	strCompUrl = deal.getCompUrl();
        	isThumbUp = deal.getThumbUp();
        	strDealID = deal.getDealID();
        	
        	// The vote text must be a decimal integer, or parseInt throws.
        	if(isThumbUp != null)
        	{
        		iThumbUp = Integer.parseInt(isThumbUp);
        	}
        }
        
        strChainID = store.getChainID();
        strCompName = store.getCompName();
        strCompAddr = store.getAddr();
        
        Log.d("PROVIDER", "strProviderIcon: " + strProviderIcon);
        Log.d("PROVIDER", "strProviderId: " + strProviderId);
        
        _imgProviderLogo = (ImageView) findViewById(R.id.Coupon_Provider_Logo_ImageView); 
        // The provider icon is fetched on its own thread; any failure is printed and the icon is
        // left empty.
        if(strProviderIcon != null) {
        	new Thread(new Runnable() {
            	
            	public void run() { 
            		
            		try {
            		    URL url = new URL(strProviderIcon);
            		    InputStream is = url.openConnection().getInputStream();
            		    final Bitmap bmp = BitmapFactory.decodeStream(is);
            		    is.close();

            		    // decodeStream returns null for data it cannot decode, in which case the
            		    // view is given no bitmap.
            		    runOnUiThread(new Runnable() {
            				public void run() {
            					_imgProviderLogo.setImageBitmap(bmp);
            				}
            		    });
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            		
            	}
        	}).start(); 
        }
        
        _imgGetDeal = (ImageView) findViewById(R.id.Coupon_GetDeal_Button);
        
        // The Get Deal button depends on the provider id: 22 or 23 opens the landing page, 54
        // opens the installed app or a download page, 51 opens the company URL, and any other id
        // hides it. A null id leaves the button as laid out, and a non-numeric id makes parseInt
        // throw.
        if(strProviderId != null) {
        	
        	int iProviderId = Integer.parseInt(strProviderId);
        	if(iProviderId == 22 || iProviderId == 23 ) { //Foursquare
        		_imgGetDeal.setVisibility(View.VISIBLE);
        		_imgGetDeal.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View arg0) {
        				
        				Log.d("DEALS", "TODO: Intent to take user to web or launch Foursquare app.");
        				
        				// With no landing page the click does nothing.
        				if(strLandingPage != null) {
        					Intent iWeb = new Intent(Intent.ACTION_VIEW);
            				iWeb.setData(Uri.parse(strLandingPage));
            				startActivity(iWeb); 
        				}
        			}
        		});
        		
        	} else if(iProviderId == 54) { //CheckPoints
        		_imgGetDeal.setVisibility(View.VISIBLE);
        		_imgGetDeal.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View arg0) {
        				// Chooses between the installed app and the download page on each click,
        				// so an app installed later is picked up.
        				if(getInstalledApp() == true) {
        					runInstalledApp();
        				} else {
        					runInstalledWeb();
        				}
        			}
        		});
        		
        	} else if(iProviderId == 51) {
        		_imgGetDeal.setVisibility(View.VISIBLE);
        		_imgGetDeal.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View arg0) {
        				if(strCompUrl != null) {
        					Intent iWeb = new Intent(Intent.ACTION_VIEW);
            				iWeb.setData(Uri.parse(strCompUrl));
            				startActivity(iWeb);
        				}
        			}
        		});
        		
        	} else {
        		_imgGetDeal.setVisibility(View.GONE);
        	}
        	
        }
        
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        
        // Touches go to mGestureDetector, which is assigned just below; onCreate finishes before
        // any touch can arrive.
        viewFlow.setOnTouchListener(new OnTouchListener() {
        	
        	public boolean onTouch(View arg0, MotionEvent event) 
        	{
        		return mGestureDetector.onTouchEvent(event);
        	}
        });
        
		mGestureDetector = new GestureDetector(new SimpleOnGestureListener()
		{
			public void onLongPress(MotionEvent e)
			{
				Log.d("", "Long Press event");
			}

			public boolean onDoubleTap(MotionEvent e)
			{
				return (true);
			}

			// Returning true from onDown tells the detector to keep following the gesture.
			public boolean onDown(MotionEvent e)
			{
				return (true);
			}
		});
		mGestureDetector.setIsLongpressEnabled(true);

        _imgBack = (ImageView) findViewById(R.id.Coupon_Back_ImageView);
        _imgBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
        
        _imgFavorite = (ImageView) findViewById(R.id.Coupon_Item_Fav_ImageView);
        // The star starts from the store's flag.
        if(bParentFavChecked)
        {
        	_imgFavorite.setImageResource(R.drawable.fav_checked);
        	bFavChecked = true;
        }else{
        	_imgFavorite.setImageResource(R.drawable.fav);
        	bFavChecked = false;
        }
        
        _imgFavorite.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// Each tap flips the star and the store's flag between "1" and "0", then asks
				// DealsManager to record the change, with the handler passed along for the reply.
				if(bFavChecked)
				{
					_imgFavorite.setImageResource(R.drawable.fav);
		        	store.setFavorite("0");
		        	bFavChecked = false;
		        	onRemoveFavorite();
				}else{
					_imgFavorite.setImageResource(R.drawable.fav_checked);
		        	store.setFavorite("1");
		        	bFavChecked = true;
		        	onAddFavorite();
				}
			}
		});
        
        _imgThumbsUp = (ImageView) findViewById(R.id.Coupon_Item_ThumbsUp_ImageView);
        _imgThumbsUp.setOnClickListener(new OnClickListener() {
        	
        	public void onClick(View arg0) {
        		
        		// From -1 a tap clears the vote to 0, from 0 it sets 1, and at 1 it does nothing.
        		// For example, on a down-voted deal one tap makes it neutral and a second tap
        		// makes it up. Each change is posted for the pager's selected position.
        		if(iThumbUp == -1)
        		{
            		_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
            		iThumbUp = 0;
            		onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
        		}else if(iThumbUp == 1)
        		{
        		}else if(iThumbUp == 0)
        		{
            		_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
            		iThumbUp = 1;
            		onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
        		}
        	}
        });
        
        _imgThumbsDown = (ImageView) findViewById(R.id.Coupon_Item_ThumbsDown_ImageView);
        _imgThumbsDown.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// This mirrors the up button: from 1 a tap clears the vote to 0, from 0 it sets
				// -1, and at -1 it does nothing.
				if(iThumbUp == -1)
    			{
        			
            	}else if(iThumbUp == 1)
        		{
        			_imgThumbsUp.setImageResource(R.drawable.thumbsup);
        			iThumbUp = 0;
        			onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
        		}else if(iThumbUp == 0)
        		{
        			_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
        			iThumbUp = -1;
        			onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
        		}
			}
		});
        
		// A vote of 0 keeps the layout's default icons.
		if(iThumbUp == 1)
        {
			_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
		}else if(iThumbUp == -1)
		{
			_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
		}
		
		_imgFShare = (ImageView) findViewById(R.id.Coupon_Item_Share_ImageView);
        _imgFShare.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// Request code 0 is what onActivityResult checks before it opens the compose
				// panel.
				Intent intent = new Intent(getApplicationContext(), FacebookActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("request_kind", 0);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
        
        _imgEmail = (ImageView) findViewById(R.id.Coupon_Item_Email_ImageView);
        _imgEmail.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				onMail();
			}
		});
        
        _imgCouponLogo = (ImageView) findViewById(R.id.Coupon_Item_Logo);  
        
        _txtComName = (TextView) findViewById(R.id.Coupon_Item_Company_Name);
        _txtComName.setTypeface(Bold);
        _txtComAddr = (TextView) findViewById(R.id.Coupon_Item_Address);
        _txtComAddr.setTypeface(Regular);
        _txtExpDate = (TextView) findViewById(R.id.Coupon_Item_ExpDate);
        _txtExpDate.setTypeface(Regular);
        
        _txtFixed = (TextView) findViewById(R.id.Coupon_Item_Fix);
        _txtFixed.setTypeface(Regular);
        
        _linearNotification = (LinearLayout) findViewById(R.id.Coupon_Item_Add_Favorite_LinearLayout);
        _txtNotification = (TextView) findViewById(R.id.Coupon_Item_Add_Favorite);
        _txtNotification.setTypeface(Bold);
        
        // Null fields are shown as empty text.
        if(strCompName != null)
        {
        	_txtComName.setText(strCompName);
        }else{
        	_txtComName.setText("");
        }
        
        // An address holding the text "null" is treated as missing.
        if(strCompAddr != null && !strCompAddr.equals("null"))
        {
        	_txtComAddr.setText(strCompAddr);
        }else{
        	_txtComAddr.setText("");
        }
        
        if(strExpDate != null)
        {
        	_txtExpDate.setText(strExpDate);
        }else{
        	_txtExpDate.setText("");
        }
        
        // For provider 54 the expiry and the fixed label are blanked.
        if(strProviderId != null) {
        	int iProviderId = Integer.parseInt(strProviderId);
        	if(iProviderId == 54) {
        		_txtExpDate.setText("");
        		_txtFixed.setText("");
        	}
        }
        
        _relativeFacebook = (RelativeLayout) findViewById(R.id.Facebook_Linerlayout);
        _imgFpClose = (ImageView) findViewById(R.id.Fp_Close);
        _imgFpClose.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				_relativeFacebook.setVisibility(View.GONE);
			}
		});
        
        _imgFpCancel = (ImageView) findViewById(R.id.Fp_Cancel);
        _imgFpCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				_relativeFacebook.setVisibility(View.GONE);
				
			}
		});
        
        _imgFpShare = (ImageView) findViewById(R.id.Fp_Share);
        _imgFpShare.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				// The notice appears before the request starts; the request's failure callbacks
				// below are empty, so on failure that notice stays until its timer hides it.
				onNotification("Publishing to Facebook...");
				
				strCustomDescription = _edtFpComment.getText().toString();
				_relativeFacebook.setVisibility(View.GONE);
				
		    	// The post describes the pager's selected deal.
		    	Bundle params = getParam();
		    	FacebookSession.mAsyncRunner.request("me/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {
									
		    		public void onMalformedURLException(MalformedURLException e,Object state) { }
		    		public void onIOException(IOException e, Object state) { }
		    		public void onFileNotFoundException(FileNotFoundException e, Object state) { }
		    		public void onFacebookError(FacebookError e, Object state) { }
		    		public void onComplete(String response, Object state) 
		    		{
		    			// A null reply, or one containing "error", is shown as the notice text
		    			// itself.
		    			if(response == null || response.contains("error")){
		    		    	System.out.println(response);
		    		    	final String  strResponse = response;
		    		    	// The view is only touched through runOnUiThread, since this callback
		    		    	// is not assumed to run on the UI thread.
		    		    	runOnUiThread(new Runnable() {
								public void run() {
									onNotification(strResponse);
								}
		    		    	});
		    		    } else {
		    		    	System.out.println(response);
		    		    	runOnUiThread(new Runnable() {
								public void run() {
									onNotification("Extra! Extra! You've been published!");
								}
		    		    	});
		    		    }
						
					}
					
				}, null);
			}
		});
        
        // The share listener above reads this field only when it is clicked, after onCreate has
        // assigned it.
        _edtFpComment = (EditText) findViewById(R.id.Fp_Message);
        _edtFpComment.setTypeface(Regular);
        _edtFpComment.requestFocus();
        
        _txtFpDescription = (TextView) findViewById(R.id.Fp_Description);
        _txtFpDescription.setTypeface(Bold);
        
        _txtFpName = (TextView) findViewById(R.id.Fp_Name);
        _txtFpName.setTypeface(Regular);
        
        _txtFpLabel = (TextView) findViewById(R.id.Fp_Label);
        _txtFpLabel.setTypeface(Regular);
        
        _imgFpLogo = (ImageView) findViewById(R.id.Fp_Logo);
        
        // The thread loads the deal's image, a blocking network read, and then posts the "Nearby"
        // tag; handleMessage only sets the image on the thread that owns the handler.
        fetchThread = new Thread()
	    {
	        @Override
	        public void run() 
	        {
	        	// With no URL the tag is still posted; the handler then sees a null drawable and
	        	// leaves the logo as it is.
	        	if(strImageUrl != null && !strImageUrl.equals(""))
	        	{
	        		logoDrawable = imageController.LoadImageFromWebOperations(strImageUrl);
	        	}
	        	Message loadMessage = new Message();
	        	loadMessage.obj = "Nearby";
				handler.sendMessage(loadMessage);  
	        }
	    };
	    fetchThread.start();
    }
	
	@Override
	protected void onDestroy()
	{
		// A notice's hide timer could still be pending; it is not left running after the screen.
		if(viewTimer != null)
		{
			viewTimer.cancel();
			viewTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Opens search with an empty key. CLEAR_TOP together with SINGLE_TOP reuses a SearchActivity
	 * already on the stack instead of adding a new one.
	 */
	public boolean onSearchRequested()
	{
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("Key", "");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		return super.onSearchRequested();
	}
	
	/**
	 * Fills the compose panel from strHeadLine, which follows swipes, and loads the deal image
	 * from strImageUrl, which is set only in onCreate.
	 */
	private void onShowFpDialog()
	{
		_relativeFacebook.setVisibility(View.VISIBLE);
		_txtFpDescription.setText(strHeadLine);
		_txtFpName.setText(strCompName);
		
		fetchThread = new Thread()
	    {
	        @Override
	        public void run() 
	        {
	        	// The image is read on this thread; only setting it is handed to the UI thread.
	        	final Drawable drawable = (strImageUrl != null && !strImageUrl.equals(""))
	        			? imageController.LoadImageFromWebOperations(strImageUrl) : null;
	        	runOnUiThread(new Runnable() 
        		{
					public void run() 
					{
					        if(drawable != null)
					        {
					        	 _imgFpLogo.setBackgroundDrawable(drawable);
					        }
					}
				});
	        }
	    };
	    fetchThread.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Only request code 0, the share login, is handled.
	    if(requestCode == 0 && resultCode == Activity.RESULT_OK)
	    {
	    	onShowFpDialog();
	    }else if(requestCode == 0 && resultCode == Activity.RESULT_CANCELED)
	    {
	    	Log.d("DEALS", "Facebook Post Cancelled");
	    }
	}
	
	/**
	 * One page per deal. It holds the activity's deal list itself, so votes written by onSetThumb
	 * show up after notifyDataSetChanged.
	 */
	public class CouponAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Deal> nearbyDealParam = new ArrayList<Deal>();
		private TextView _txtHeadLine = null;
		private TextView _txtDescription = null;
		private Typeface Bold = null;
		private Typeface Regular = null;
		
		public CouponAdapter(Context context, ArrayList<Deal> deal, Typeface bold, Typeface regular) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.nearbyDealParam = deal;
			this.Bold = bold;
			this.Regular = regular;
		}
	
		public int getCount() {
			return nearbyDealParam.size();
		}
		
		/**
		 * The item is the position itself, not the deal.
		 */
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused and their text overwritten.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.double_item, null);
			}
			
			Deal dealItem = nearbyDealParam.get(position);
			// A null entry leaves a recycled view's earlier text in place.
			if(dealItem != null)
			{
				_txtHeadLine = (TextView) convertView.findViewById(R.id.Coupon_Item_HeadLine);
		        _txtHeadLine.setTypeface(Bold);
		        _txtDescription = (TextView) convertView.findViewById(R.id.Coupon_Item_Description);
		        _txtDescription.setTypeface(Regular);
		        
		        String strHeadLine = dealItem.getHeadLine();
		        String strDescription = dealItem.getDescription();
		        
		        if(strHeadLine != null)
		        {
		        	_txtHeadLine.setText(strHeadLine);
		        }else{
		        	_txtHeadLine.setText("");
		        }
		        
		        if(strDescription != null)
		        {
		        	_txtDescription.setText(strDescription);
		        }else{
		        	_txtDescription.setText("");
		        }
			}
			return convertView;
		}
	}
	
	/**
	 * Reads the neighbour of the pager's selected index at the time the message is handled: aLeft
	 * true takes the next index and false takes the previous one. For example, with 2 selected,
	 * true reads deal 3 and false reads deal 1.
	 */
	public void onRefreshRotate(boolean aLeft)
	{
    	Deal dealItem = null;
		if(aLeft)
		{
			dealItem = dealParam.get(viewFlow.getSelectedItemPosition() + 1);
		} else {
			dealItem = dealParam.get(viewFlow.getSelectedItemPosition() - 1);
		}
		// getThumbUp must hold a decimal integer, or parseInt throws. The fields iThumbUp,
		// strHeadLine and strDealID follow the new deal, so the votes, mail and share name it.
		iThumbUp = Integer.parseInt(dealItem.getThumbUp());
		strHeadLine = dealItem.getHeadLine();
		strDealID = dealItem.getDealID();
		// The icon pair is reset for all three states, so the previous deal's icons never remain.
		if(iThumbUp == 1)
		{
			_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
			_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
		}else if(iThumbUp == -1)
		{
			_imgThumbsUp.setImageResource(R.drawable.thumbsup);
			_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
		}else if(iThumbUp == 0)
		{
			_imgThumbsUp.setImageResource(R.drawable.thumbsup);
			_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
		}
		
		// This local shadows the field; only the label changes.
		String strExpDate = dealItem.getExpDate();
		strExpDate = "Exp " + strExpDate + " |";
		_txtExpDate.setText(strExpDate);
	}
    
    private void onAddFavorite()
    {
    	// The favorite is keyed by the store's chain id, not by the deal.
    	DealsManager.getInstance().setFavoriteStore(strChainID, true, handler);
    }
    
    private void onRemoveFavorite()
    {
    	DealsManager.getInstance().setFavoriteStore(strChainID, false, handler);
    }
    
    /**
     * Slides the bar up from one bar height below its place to its place over 500 ms, and
     * schedules a hide after 3000 ms. The period of 100000 ms is only reached if the hide never
     * cancels the timer.
     */
    private void onNotification(String strNotification)
    {
    	_txtNotification.setText(strNotification);
    	Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	animation.setDuration(500);
    	_linearNotification.setAnimation(animation);
    	_linearNotification.setVisibility(View.VISIBLE);
    	
    	// Replacing the old timer gives a newer notice its full 3 s before it is hidden.
    	if(viewTimer != null)
    	{
    		viewTimer.cancel();
    		viewTimer = null;
    	}
    	viewTimer = new Timer();
    	viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
		
    }
    
    /**
     * Runs on the Timer's thread and posts the hide to the UI thread; the bar slides down by its
     * own height.
     */
    public class HideTimerTask extends TimerTask
    {
    	@Override
    	public void run() {
    			
			runOnUiThread(new Runnable() {
    				
    				public void run() 
    				{
    					Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, 
    			    			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    					animation.setDuration(500);
    					_linearNotification.setAnimation(animation);
    					// GONE is set at once; the listener repeats it and cancels the timer so it
    					// does not fire again at its period.
    					_linearNotification.setVisibility(View.GONE);
    					animation.setAnimationListener(new AnimationListener()
    					{
							public void onAnimationStart(Animation arg0) {	}
							public void onAnimationRepeat(Animation arg0) {	}
							public void onAnimationEnd(Animation arg0) {
								_linearNotification.setVisibility(View.GONE);
								
								if(viewTimer != null)
								{
									viewTimer.cancel();
									viewTimer = null;
								}
							}
    					});
    				}
    		});
    	}
    }
    
    /**
     * Writes the vote into the deal at iCurrent first, so the list already holds it, then posts it
     * on a background thread; a non-null reply refreshes the adapter on the UI thread.
     */
    private void onSetThumb(final int iThumb, final int iCurrent)
    {
    	Deal dealItem = dealParam.get(iCurrent);
    	dealItem.setThumbUp(Integer.toString(iThumb));
    	
    	fetchThread = new Thread()
		{
		  @Override
		  public void run() 
		  {
			  String strUrl = Constants.getApiHost() + "thumb/set-thumb";
			  // The body is built on the worker thread, so it carries the value strDealID has when
			  // the thread runs.
			  String strData = buildThumbPostData(iThumb);
			  strCouponsData = _apis.callServer(strUrl, strData);
			  
			  if(strCouponsData != null)
			  {
				  runOnUiThread(new Runnable() {

		              public void run() 
		              {
		            	  _couponAdapter.notifyDataSetChanged();
		              }
			  		});
			  }
		  }
		};
		fetchThread.start();
    }
    
    /**
     * Builds {"deal":{"deal":id,"thumb":"-1"},"player":{"player_uuid":uuid}} for a down vote, with
     * the thumb value sent as text. If building the JSON throws, the trace is printed and null is
     * returned.
     */
    private String buildThumbPostData(final int iThumb) {

        String strPostData = null;
        // The player id is the string stored under "player_uuid" by SessionStore.
        String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
        try {
                
        	JSONObject jObjectRoot = new JSONObject();
            JSONObject jObjectDeal = new JSONObject();
            JSONObject jObjectPlayer = new JSONObject();
                
            jObjectPlayer.put("player_uuid", strPlayerUDID);
            
            jObjectDeal.put("deal", strDealID);
            jObjectDeal.put("thumb", Integer.toString(iThumb));
            
            jObjectRoot.put("deal", jObjectDeal);
            jObjectRoot.put("player", jObjectPlayer);
                
            strPostData = jObjectRoot.toString();
                
        } catch(Exception e) {
                e.printStackTrace();
        }
        
        return strPostData;
    }
    
    private void onMail()
    {
    	String strSubject = "Check out this great Deal with Extra! Extra!";
    	String strContent = "<p>I'm using Extra! Extra!</p>" +
    			"<p>A great app to find amazing deals near you all the time. I found this one and thought you might like it. " +
    			"Check it out below.<Deal Title> at <Location> - View Deal details here.</p>" +
    			"<p><a href='http://www.dealsite.example/deal/?dealid=<deal_id>'>http://dealsite.example/deal/?dealid=<deal_id></a></p>" +
    			"<p>With Extra! Extra! you can even choose your favorite locations so that those deals are easy to find. " +
    			"If you like specific things you can easily search through the many deals they have. The best part is that " +
    			"we can rate deals up or down so it's easy to find the most popular deals. With Extra! Extra!, finding the " +
    			"best local deals is as easy as opening the app. Check it out using the link below.</p>" +
    			"<p><a href='http://www.dealsite.example/deal/?dealid=<deal_id>'>http://dealsite.example/deal/?dealid=<deal_id></a></p>";
    	
    	// The angle-bracket placeholders are replaced before Html.fromHtml parses the text;
    	// String.replace changes every occurrence, so all four deal-id spots get the current
    	// strDealID.
    	strContent = strContent.replace("<Deal Title>", strHeadLine);
    	strContent = strContent.replace("<Location>", strCompName);
    	strContent = strContent.replace("<deal_id>", strDealID);

		Intent it = new Intent(Intent.ACTION_SEND);

		// The message/rfc822 type limits the chooser to apps that handle mail.
		it.setType("message/rfc822");
		it.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strContent));
		startActivity(Intent.createChooser(it, "Choose Email Client"));
    }
    
	/**
	 * The name, picture and link come from the pager's selected deal, the caption is the store
	 * name, and the message is the typed text followed by a newline.
	 */
	public Bundle getParam() {
			
		Bundle params = new Bundle();
		params.putString("name", dealParam.get(viewFlow.getSelectedItemPosition()).getHeadLine());// name
		params.putString("caption", strCompName);//caption
		params.putString("message", strCustomDescription + "\n");// Message
		params.putString("picture", dealParam.get(viewFlow.getSelectedItemPosition()).getThumbUrl()); // Picture
		params.putString("link", dealParam.get(viewFlow.getSelectedItemPosition()).getDealUrl());// Link
			
		return params;
	}
	
	/**
	 * Scans every installed application for the one package name below and stops at the first
	 * match.
	 */
	private boolean getInstalledApp() {
		boolean isInstalled = false;

		mPackageManager = getPackageManager();
		List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo packageInfo : packages) {
		    if(packageInfo.packageName.equals("com.bradeza.app")) {
		        isInstalled = true;
		        break;
		    }
		}
		
		return isInstalled;
	}
	
	/**
	 * A null launch intent does nothing; an ActivityNotFoundException shows a short toast.
	 */
	private void runInstalledApp() {
		Intent mIntent = getPackageManager().getLaunchIntentForPackage("com.bradeza.app");
		
		if (mIntent != null) {
		    try {
		        startActivity(mIntent);
		    } catch (ActivityNotFoundException err) {
		        Toast t = Toast.makeText(getApplicationContext(), "Application not found!", Toast.LENGTH_SHORT);
		        t.show();
		    }
		}
	}
	
	/**
	 * Opens the download page with whatever app handles ACTION_VIEW for that URL.
	 */
	private void runInstalledWeb() {
		Intent iWeb = new Intent(Intent.ACTION_VIEW);
		iWeb.setData(Uri.parse("http://downloads.rewardsapp.example/download/app/"));
		startActivity(iWeb);
	}
}
