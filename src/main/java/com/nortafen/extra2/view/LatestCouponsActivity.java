/*
 * Shows the deals of the current store as a swipeable pager of coupon images, with favorite,
 * thumbs up/down, email, Facebook share and rotate actions. onCreate reads the store from the
 * DealsManager singleton and wires every control. When the opening position fits the deal list, it
 * attaches CouponImageAdapter to the ViewFlow and starts CouponImageDownloadThread. That thread
 * fills the shared mCouponImages map, keyed by image URL, and asks the adapter to redraw while the
 * scissor timer animates. Background threads and timers hand all view work back through
 * runOnUiThread or the handler. Votes and favorites change the local model first and then call the
 * server.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.facebook.AsyncFacebookRunner;
import com.facebook.FacebookActivity;
import com.facebook.FacebookError;
import com.facebook.FacebookSession;
import com.nortafen.extra2.anim.TouchImageView;
import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.common.Constants;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.common.Utils;
import com.nortafen.extra2.image.ImageController;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Store;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlow.ViewSwitchListener;

public class LatestCouponsActivity extends Activity{
	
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
	public ImageView _imgRotate = null;
	private ImageView _imgScissor = null;
	private ViewFlow viewFlow = null;
	
	private LinearLayout _linearNotification = null;
	private TextView _txtNotification = null;
	
	private RelativeLayout _relativeFacebook = null;
	private ImageView _imgFpClose = null;
	private ImageView _imgFpCancel = null;
	private ImageView _imgFpShare = null;
	private EditText _edtFpComment = null;
	private ImageView _imgFpLogo = null;
	private TextView _txtFpDescription = null;
	private TextView _txtFpName = null;
	private TextView _txtFpLabel = null;
	
	private Typeface Bold = null;
	private Typeface Regular = null;
	private Store store = null;
	
	/**
	 * Holds the store's own deal list (the same reference, not a copy) once the pager is set up;
	 * the adapter and the download thread iterate this list.
	 */
	private ArrayList<Deal> dealParam = new ArrayList<Deal>();
	/**
	 * Index of the deal opened from the "Position" extra; stays -1 when the extra is absent.
	 */
	private int iPosition = -1;
	private String strImageUrl = null;
	private String strCompName = null;
	private String strCompAddr = null;
	private String strExpDate = null;
	private String strChainID = null;
	private String strHeadLine = null;
	private String strDealID = null;
	
	private Thread fetchThread = null;
	private ImageController imageController = null;
	/**
	 * Current favorite state as shown by the icon; each tap flips it, and it decides which way the
	 * next tap goes.
	 */
	private boolean bFavChecked = false;
	private boolean bParentFavChecked = false;
	private GestureDetector mGestureDetector;
	private CouponImageAdapter _couponAdapter = null;
	
	private Dialog mSpinner = null;
	// Filled by the download thread while getView and setRotate use it on the UI thread.
	public Map<String, Bitmap> mCouponImages = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	private Timer scissorTimer = null;
	/**
	 * Frame counter for the scissor animation, cycled 4, 1, 2, 3, 4 by ScissorTimerTask; starting
	 * at 4 makes the first tick show scissors1.
	 */
	private int iScissor = 4;
	
	/**
	 * Last response from the thumb call; a null means the call failed and no redraw is requested.
	 */
	private String strCouponsData = null;
	private ServerApi _apis = null;
	/**
	 * Pending hide timer for the notification banner; onNotification cancels any earlier one, so
	 * only the newest notice controls hiding.
	 */
	private Timer viewTimer = null;
	/**
	 * Vote state of the deal on screen: 1 for up, -1 for down, 0 for none.
	 */
	private int iThumbUp = 0;
	
	public int iBackCode = -3;
	
	/**
	 * Text the user typed in the share panel; getParam sends it as the post message.
	 */
	private String strCustomDescription = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.latest_double_coupon_item);
		
		imageController = new ImageController();
		_apis = new ServerApi();
		// One detector serves both the pager's touch listener and each page's TouchImageView, so a
		// double tap anywhere on a coupon opens the detail page.
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		             @Override
		             public boolean onDown(MotionEvent e) {
		                 return true; // if onDown return true, onFling can detect events. 
		             }

		             @Override
		             // Double tap on a deal opens its detail page
		             public boolean onDoubleTap(MotionEvent e) {
		                 	Intent intent = new Intent(LatestCouponsActivity.this, LatestDoubleTapsActivity.class);
		            		// The page index is sent as a decimal string, the same form this
		            		// activity parses from its own "Position" extra.
		            		intent.putExtra("Position",Integer.toString(viewFlow.getSelectedItemPosition()));
		            		intent.putExtra("CompName",strCompName);
		            		startActivity(intent);
		                 return true;
		             }

		             @Override
		             public void onLongPress(MotionEvent e) {
		              
		             }
		 });
        mGestureDetector.setIsLongpressEnabled(true);
        
		
		Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
		Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");
		_imgScissor = (ImageView) findViewById(R.id.Latest_Double_Scissor);
		
		// currentStore must be set before this activity starts; it is dereferenced without a null
		// check.
		store = DealsManager.getInstance().currentStore;
		
		// A non-numeric extra throws NumberFormatException in parseInt, and an index outside the
		// deal list throws in get.
		String strPosition = getIntent().getStringExtra("Position");
		if(strPosition != null){
			iPosition = Integer.parseInt(strPosition);
			Deal d = store.getDeal().get(iPosition);
			strHeadLine = d.getHeadLine();
			strDealID = d.getDealID();
		}
		
		strChainID = store.getChainID();
		strCompName = store.getCompName();
		strCompAddr = store.getAddr();
		// The favorite flag is the string "1" when set; any other value counts as not favorite.
		bParentFavChecked = store.strFavorite.equals("1");
		
		_imgRotate = (ImageView) findViewById(R.id.Latest_Coupon_Item_Rotate_ImageView);
		_imgRotate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Rotation always applies to the page currently shown.
				int iCurrent = viewFlow.getSelectedItemPosition();
				setRotate(iCurrent);
			}
		});
		
		mSpinner = new Dialog(LatestCouponsActivity.this, R.style.NewDialog);
		mSpinner.addContentView(new ProgressBar(LatestCouponsActivity.this),
				new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Back hides the spinner; returning false still lets the dialog run its default key
		// handling.
		mSpinner.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onHideDialog();
				}
				return false;
			}
		});
		
		_imgBack = (ImageView) findViewById(R.id.Latest_Coupon_Back_ImageView);
		_imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		_imgFavorite = (ImageView) findViewById(R.id.Latest_Coupon_Item_Fav_ImageView);
		
		if(bParentFavChecked){
			_imgFavorite.setImageResource(R.drawable.fav_checked);
			bFavChecked = true;
		}else{
			_imgFavorite.setImageResource(R.drawable.fav);
			bFavChecked = false;
		}
		
		_imgFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(bFavChecked){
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
		_imgThumbsUp = (ImageView) findViewById(R.id.Latest_Coupon_Item_ThumbsUp_ImageView);
		// Up from a down vote only clears it back to 0 and does not jump to 1; from 0 it goes to
		// 1; at 1 nothing happens. So a down-voted deal needs two taps on up to end up up-voted.
		_imgThumbsUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(iThumbUp == -1){
					_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
					iThumbUp = 0;
					onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
				}else{
					if(iThumbUp != 1){
						if(iThumbUp == 0){
							_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
							iThumbUp = 1;
							onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
						}
					}
				}
			}
		});
		_imgThumbsDown = (ImageView) findViewById(R.id.Latest_Coupon_Item_ThumbsDown_ImageView);
		// Mirror of the up button: from 1 it clears to 0, from 0 it goes to -1, and at -1 nothing
		// happens.
		_imgThumbsDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(iThumbUp != -1){
					if(iThumbUp == 1){
						_imgThumbsUp.setImageResource(R.drawable.thumbsup);
						iThumbUp = 0;
						onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
					}else{
						if(iThumbUp == 0){
							_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
							iThumbUp = -1;
							onSetThumb(iThumbUp, viewFlow.getSelectedItemPosition());
						}
					}
				}
			}
		});
		
		// iThumbUp still holds 0 from its declaration here, so neither icon changes; per-deal
		// icons are set by the view-switch listener.
		if(iThumbUp == 1){
			_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
		}else if(iThumbUp == -1){
			_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
		}
		
		_imgFShare = (ImageView) findViewById(R.id.Latest_Coupon_Item_Share_ImageView);
		_imgFShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 0 starts the Facebook login step; onActivityResult opens the
				// in-page share panel when it returns RESULT_OK.
				Intent intent = new Intent(getApplicationContext(), FacebookActivity.class);
		        Bundle bundle = new Bundle();
		        bundle.putInt("request_kind", 0);
		        bundle.putString("ActivityName", "LatestCouponsActivity");
		        intent.putExtras(bundle);
		        startActivityForResult(intent, 0);
			}
		});
		
		_imgEmail = (ImageView) findViewById(R.id.Latest_Coupon_Item_Email_ImageView);
		_imgEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onMail();
			}
		});
		
		_imgCouponLogo = (ImageView) findViewById(R.id.Latest_Coupon_Item_Logo);
		_txtComName = (TextView) findViewById(R.id.Latest_Coupon_Item_Company_Name);
		_txtComName.setTypeface(Bold);
		_txtComAddr = (TextView) findViewById(R.id.Latest_Coupon_Item_Address);
		_txtComAddr.setTypeface(Regular);
		_txtExpDate = (TextView) findViewById(R.id.Latest_Coupon_Item_ExpDate);
		_txtExpDate.setTypeface(Regular);
		_txtFixed = (TextView) findViewById(R.id.Latest_Coupon_Item_Fix);
		_txtFixed.setTypeface(Regular);
		
		_linearNotification = (LinearLayout) findViewById(R.id.Latest_Coupon_Add_Favorite_LinearLayout);
		_txtNotification = (TextView) findViewById(R.id.Latest_Coupon_Add_Favorite);
		_txtNotification.setTypeface(Bold);
		
		if(strCompName != null){
			_txtComName.setText(strCompName);
		}else{
			_txtComName.setText("");
		}
		// The address is also blanked when it holds the literal text "null".
		if(strCompAddr != null && !strCompAddr.equals("null")){
			_txtComAddr.setText(strCompAddr);
		}else{
			_txtComAddr.setText("");
		}
		if(strExpDate != null){
			_txtExpDate.setText(strExpDate);
		}else{
			_txtExpDate.setText("");
		}
		
		_relativeFacebook = (RelativeLayout) findViewById(R.id.Facebook_Linerlayout);
		_imgFpClose = (ImageView) findViewById(R.id.Fp_Close);
		_imgFpClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_relativeFacebook.setVisibility(View.GONE);
			}
		});
		_imgFpCancel = (ImageView) findViewById(R.id.Fp_Cancel);
		_imgFpCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_relativeFacebook.setVisibility(View.GONE);
			}
		});
		_imgFpShare = (ImageView) findViewById(R.id.Fp_Share);
		_imgFpShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The comment must be read before getParam runs, because getParam puts
				// strCustomDescription into the post.
				strCustomDescription = _edtFpComment.getText().toString();
				_relativeFacebook.setVisibility(View.GONE);
				onNotification("Publishing to Facebook...");
				final Bundle param = getParam(); 			
		        // The post to "me/feed" is asynchronous. onComplete runs off the UI thread, so
		        // notices are posted back with runOnUiThread. The error callbacks are empty, so
		        // after a failed request only the hide timer clears the "Publishing" banner.
		        FacebookSession.mAsyncRunner.request("me/feed", param, "POST", new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
					}
					@Override
					public void onIOException(IOException e, Object state) {
					}
					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
					}
					@Override
					public void onFacebookError(FacebookError e, Object state) {
					}
					
					@Override
					public void onComplete(final String response, Object state) {
						// Success is judged by substring: any response containing "error", or a
						// null response, is shown as the notice text itself.
						if(response != null && !response.contains("error")){
							 runOnUiThread(new Runnable() {				 
							       @Override
							       public void run() {								       
							    	   onNotification("Extra! Extra! You've been published!");
							       }
							 });
						}else{
							final String strResponse = response;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onNotification(strResponse);
								}
							});
						}
					}
		        }, null);		        
			}
		});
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
		
		
		// With iPosition at -1 this test holds for any list, including an empty one.
		if(store.getDeal().size() > iPosition){
			dealParam = store.getDeal();
			
			viewFlow = (ViewFlow) findViewById(R.id.Latest_Viewflow);
			// The pager shares the activity handler. In handleMessage, what 1 goes to
			// onRefreshRotate and any other message is read as a string command.
			viewFlow.setEventHandler(handler);
			
			CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.Latest_Viewflowindic);
	
			viewFlow.setFlowIndicator(indic);
			// Feeding pager touches to the detector is what lets onDoubleTap open the detail page.
			viewFlow.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
			
			viewFlow.setOnViewSwitchListener(new ViewSwitchListener() {
				@Override
				public void onSwitched(View view, int position) {
					// Updates the headline and ID that email and share use. The stored thumb
					// string is parsed with parseInt, which throws on a non-numeric value.
					Deal dealItem = store.getDeal().get(position);
					strHeadLine = dealItem.getHeadLine();
					strDealID = dealItem.getDealID();
					iThumbUp = Integer.parseInt(dealItem.getThumbUp());
					if(iThumbUp == -1){
						_imgThumbsDown.setImageResource(R.drawable.thumbsdown_disabled);
						_imgThumbsUp.setImageResource(R.drawable.thumbsup);
					}else if(iThumbUp == 1){
						_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
						_imgThumbsUp.setImageResource(R.drawable.thumbsup_disabled);
					}else if(iThumbUp == 0){
						_imgThumbsUp.setImageResource(R.drawable.thumbsup);
						_imgThumbsDown.setImageResource(R.drawable.thumbsdown);
					}
				}
			});
			
			_couponAdapter = new CouponImageAdapter(this, dealParam, mGestureDetector);
			// The adapter wraps the same list as dealParam, so later changes to store deals show
			// after notifyDataSetChanged.
			viewFlow.setAdapter(_couponAdapter, iPosition);
			viewFlow.setSelection(iPosition);
			_couponAdapter.notifyDataSetChanged();
			
			// The scissor animation starts before the download thread, and the thread hides it
			// again once its loop ends.
			onShowScissor();
			CouponImageDownloadThread imageThread = new CouponImageDownloadThread(dealParam);
			imageThread.start();
			
		}
		
		// A new Message has what 0, so this "Nearby" message falls to the default branch. The logo
		// load then runs on the handler's thread, and only when strImageUrl is non-empty.
		fetchThread = new Thread() {
			public void run() {
				Message loadMessage = new Message();
				loadMessage.obj = "Nearby";
				handler.sendMessage(loadMessage);
			}
		};
		
		fetchThread.start();
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// msg.obj is expected to be "true" or "false"; parseBoolean reads any other
					// text as false.
					Boolean bLeft = Boolean.parseBoolean(msg.obj.toString());
					onRefreshRotate(bLeft);
					break;
				default:
					String result = (String)msg.obj;
					if(result.equals("Nearby")){
						if(strImageUrl != null && !strImageUrl.equals("")){
							Drawable drawable = imageController.LoadImageFromWebOperations(strImageUrl);
							if(drawable != null){
								_imgCouponLogo.setBackgroundDrawable(drawable);
							}
						}
					}else if(result.equals("AddFavorite")){
						onNotification("Fave Saved.");
					}else if(result.equals("RemoveFavorite")){
						onNotification("Un-Faved.");
					}
					break;
			}
		}
	};

	@Override
    public boolean onSearchRequested() {
          Intent intent = new Intent(LatestCouponsActivity.this, SearchActivity.class);
          intent.putExtra("Key", "");
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          return super.onSearchRequested();
    }
	
	/**
	 * Fills the share panel from the current headline and company name. The logo Runnable is
	 * posted back with runOnUiThread, so the image load itself runs on the UI thread.
	 */
	private void onShowFpDialog(){
		_relativeFacebook.setVisibility(View.VISIBLE);
		
		_txtFpDescription.setText(strHeadLine);
		_txtFpName.setText(strCompName);
		fetchThread = new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {				 
			       @Override
			       public void run() {								       
			    	   if(strImageUrl != null && !strImageUrl.equals("")){
			    		   Drawable drawable = imageController.LoadImageFromWebOperations(strImageUrl);
			    		   if(drawable != null){
			    			   _imgFpLogo.setBackgroundDrawable(drawable);
			    		   }
			    	   }
			       }
				});
			}
		};
		
		fetchThread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, the Facebook step, is handled; other codes are ignored.
		if(requestCode == 0 && resultCode == RESULT_OK) {
			onShowFpDialog();
		}
		else if(requestCode == 0 && resultCode == RESULT_CANCELED) {
			Log.d("DEALS", "Facebook Post Cancelled");
		}
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// A notice's hide timer could still be pending; it is not left running after the screen.
		if(viewTimer != null){
			viewTimer.cancel();
			viewTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The first rotation of an image turns it -90 degrees and marks its status true, and later
	 * taps turn +90. For example, two taps give -90 then +90 and restore the original orientation.
	 * The rotated bitmap replaces the cached one under the same URL, so deals that share that URL
	 * also show it rotated.
	 */
	private void setRotate(int iCurrent){
		// Only a page whose own image is cached turns.
		if(mCouponImages.get(dealParam.get(iCurrent).getImageUrl()) != null){
			Deal dealItem = dealParam.get(iCurrent);
			String imageUrl = dealItem.getImageUrl();
			int degrees = 90;
			if(!dealItem.getImageStatus()){
				degrees = -90;
			}
			Bitmap bmp = Utils.onRotate(mCouponImages.get(imageUrl), degrees, false);
			mCouponImages.put(imageUrl, bmp);
			dealItem.setImageStatus(true);
			_imgRotate.setBackgroundResource(R.drawable.rotateright);
			_couponAdapter.notifyDataSetChanged();
		}
	}
	
	public void onRefreshRotate(boolean aLeft){
		
	}
	
	public void onShowDialog() {
		// Both show and hide check isShowing, so repeated calls are harmless.
		if(!mSpinner.isShowing()) {
			mSpinner.show();
		}
	}

	public void onHideDialog() {
		if(mSpinner.isShowing()) {
			mSpinner.cancel();
		}
	}
	
	/**
	 * Ticks every 100 ms after a 100 ms delay; the ScissorTimerTask constructor makes the icon
	 * visible on the calling thread.
	 */
	public void onShowScissor(){
		scissorTimer = new Timer();
		scissorTimer.scheduleAtFixedRate(new ScissorTimerTask(), 100, 100);
	}
	
	/**
	 * Hiding is posted to the UI thread so this can be called from any thread; cancelling the
	 * timer stops further frame changes.
	 */
	public void onHideScissor(){
		runOnUiThread(new Runnable() {				 
	       @Override
	       public void run() {								       
	    	   _imgScissor.setVisibility(View.GONE);
	       }
		});			
		if(scissorTimer != null){
			scissorTimer.cancel();
			scissorTimer = null;
		}
		
	}
	
	private void onAddFavorite(){
		// Passes the activity handler, whose "AddFavorite" and "RemoveFavorite" cases show the
		// confirmation notices.
		DealsManager.getInstance().setFavoriteStore(strChainID, true, handler);	
	}
	
	private void onRemoveFavorite(){
		DealsManager.getInstance().setFavoriteStore(strChainID, false, handler);
	}
	
	private void onNotification(String strNotification){
		
		_txtNotification.setText(strNotification);
		// Slides the banner up from one full height below its own spot to its place over 500 ms.
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        		TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        		TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
        		TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(500);
        _linearNotification.setAnimation(animation);
        _linearNotification.setVisibility(View.VISIBLE);
        
        if(viewTimer != null){
			viewTimer.cancel();
			viewTimer = null;
		}
        
        viewTimer = new Timer();
		// The first run comes after 3000 ms. The 100000 ms period only matters if nothing cancels
		// the timer, and HideTimerTask cancels it when its animation ends.
		viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
	}
	
	private void onSetThumb(final int iThumb, final int iCurrent){
		// The vote is stored on the deal before the server call, so switching pages shows it even
		// if the call later fails; the local value is not rolled back.
		final Deal dealItem = dealParam.get(iCurrent);
		dealItem.setThumbUp(Integer.toString(iThumb));
		fetchThread = new Thread() {
			public void run() {
				String strUrl = Constants.getApiHost() + "thumb/set-thumb";
				String strData = buildThumbPostData(iThumb, dealItem.getDealID());
				strCouponsData = _apis.callServer(strUrl, strData);
				if(strCouponsData != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_couponAdapter.notifyDataSetChanged();
						}
					});	
				}
			}
		};
		
		fetchThread.start();
	}
	
	/**
	 * Builds a body of the shape {"deal":{"deal":id,"thumb":"1"},"player":{"player_uuid":uuid}},
	 * with the thumb sent as a string. A JSON exception yields null, which is passed to the server
	 * call as is.
	 */
	private String buildThumbPostData(int iThumb, String dealID) {	
		String strPostData = null;
		String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
		try {
			JSONObject jObjectRoot = new JSONObject();
			JSONObject jObjectDeal = new JSONObject();
			JSONObject jObjectPlayer = new JSONObject();
			
			jObjectPlayer.put("player_uuid", strPlayerUDID);
			
			jObjectDeal.put("deal", dealID);
			jObjectDeal.put("thumb", Integer.toString(iThumb));
			
			
			jObjectRoot.put("deal",  jObjectDeal);
			jObjectRoot.put("player",  jObjectPlayer);
			
			strPostData  = jObjectRoot.toString();
		} 
		catch (Exception e) { strPostData = null; }
			
		return strPostData;
	}
	
	private void onMail() {
		String strSubject = "Check out this great Deal with Extra! Extra!";
		
		String strContent = "<p>I'm using Extra! Extra!</p>" 
				+"<p>A great app to find amazing deals near you all the time. I found this one and "
				+"thought you might like it. Check it out below.<Deal Title> at <Location> "
				+"- View Deal details here.</p>"
				+"<p><a href='http://www.deals.example/deal/?dealid=<deal_id>'>http://deals.example/deal/?dealid=<deal_id></a></p>"
				+"<p>With Extra! Extra! you can even choose your favorite locations so that those deals are easy to find. If you "
				+"like specific things you can easily search through the many deals they have. The best part is that we can rate "
				+"deals up or down so it's easy to find the most popular deals. With Extra! Extra!, finding the best local deals is "
				+"as easy as opening the app. Check it out using the link below."
				+"</p>"
				+"<p><a href='http://www.deals.example/deal/?dealid=<deal_id>'>http://deals.example/deal/?dealid=<deal_id></a></p>";
	
		// String.replace changes every occurrence, so both links get the deal ID. It throws
		// NullPointerException if the headline, company name or deal ID is null.
		strContent = strContent.replace("<Deal Title>", strHeadLine);
		strContent = strContent.replace("<Location>", strCompName);  
		strContent = strContent.replace("<deal_id>", strDealID);
		
		Intent it = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email apps; Html.fromHtml turns the HTML
		// template into styled text for the body.
		it.setType("message/rfc822");
		it.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strContent));
		startActivity(Intent.createChooser(it, "Choose Email Client"));
	}
	
	public Bundle getParam() {
		Bundle params = new Bundle();
		// The name and link come from the page shown at share time, not from strHeadLine.
		params.putString("name", dealParam.get(viewFlow.getSelectedItemPosition()).getHeadLine());
		params.putString("caption", strCompName);
		params.putString("message", strCustomDescription + "\n");
		params.putString("picture", strImageUrl);
		params.putString("link", dealParam.get(viewFlow.getSelectedItemPosition()).getDealUrl());
		return params;
	}
	
	/**
	 * getItem returns the position rather than the Deal; views look deals up directly from the
	 * shared list.
	 */
	public class CouponImageAdapter extends BaseAdapter{
		private ArrayList<Deal> mDealParam = new ArrayList<Deal>();
		private LayoutInflater mInflater;
		private GestureDetector mGestureDetector = null;
		
		public CouponImageAdapter(Context context, ArrayList<Deal> deal, GestureDetector gestureDetector){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDealParam = deal;
			mGestureDetector = gestureDetector;
		}
		@Override
		public int getCount() {
			return mDealParam.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView and inflates a page layout only when none is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.latest_coupon_item, null);
			}
			Deal dealItem = null;
			// A position outside the list returns the page without touching its image.
			if(mDealParam.size() > position && position >= 0){
				dealItem = mDealParam.get(position);
			}
			
			if(dealItem != null){
				TouchImageView imgCoupon = (TouchImageView) convertView.findViewById(R.id.Coupon_ImageView);
				imgCoupon.setDoubleTouchGesture(mGestureDetector);
				
				String strImageUrl = dealItem.getImageUrl();
				Bitmap mBmp = mCouponImages.get(strImageUrl);
				
				// A page whose bitmap has not arrived shows nothing; the download thread's later
				// notifyDataSetChanged fills it in.
				if(mBmp == null){
					imgCoupon.setImageDrawable(null);
				}else{	
					imgCoupon.setImageBitmap(mBmp, 1);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Clears the cache, then fetches each URL not yet in the map and asks for a redraw after every
	 * attempt, failed ones included. For deals A, B and C where B shares A's URL and A's download
	 * succeeded, that is two downloads and two redraws. A failed URL is retried if a later deal
	 * uses it.
	 */
	public class CouponImageDownloadThread extends Thread {
		ArrayList<Deal> mList;
		
		public CouponImageDownloadThread(ArrayList<Deal> aList){
			mList = aList;
		}
		public void run() {
			super.run();
			mCouponImages.clear();
			for(final Deal eachItem : mList){
				String imageURL = eachItem.getImageUrl();
				if(mCouponImages.get(imageURL) == null){
					Bitmap bmp = Utils.getBitmap(imageURL);
					if(bmp != null){
						mCouponImages.put(imageURL, bmp);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_couponAdapter.notifyDataSetChanged();
						}
					});
				}
			}
			// Runs once after the whole list, so the scissor hides only when every download
			// attempt is done.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onHideScissor();
				}
			});
		}
	}
	
	/**
	 * Maps counter values 4, 1, 2, 3 to frames scissors1 to scissors4 and advances one step per
	 * tick. The counter is changed on the timer thread, and only the image updates go to the UI
	 * thread.
	 */
	public class ScissorTimerTask extends TimerTask{
		public ScissorTimerTask(){
			_imgScissor.setVisibility(View.VISIBLE);
		}
		@Override
		public void run() {
			if(iScissor == 1){
				runOnUiThread(new Runnable() {				 
			       @Override
			       public void run() {								       
			    	   _imgScissor.setImageResource(R.drawable.scissors2);
			       }
				});	
				iScissor = 2;
			}else if(iScissor == 2){
				runOnUiThread(new Runnable() {				 
			       @Override
			       public void run() {								       
			    	   _imgScissor.setImageResource(R.drawable.scissors3);
			       }
				});	
				iScissor = 3;
			}else if(iScissor == 3){
				runOnUiThread(new Runnable() {				 
			       @Override
			       public void run() {								       
			    	   _imgScissor.setImageResource(R.drawable.scissors4);
			       }
				});	
				iScissor = 4;
			}else if(iScissor == 4){
				runOnUiThread(new Runnable() {				 
			       @Override
			       public void run() {								       
			    	   _imgScissor.setImageResource(R.drawable.scissors1);
			       }
				});	
				iScissor = 1;
			}
		}
	}
	
	/**
	 * Slides the banner down by its own height over 500 ms and marks it GONE right away. When the
	 * animation ends it sets GONE again and cancels viewTimer, so the long repeat period never
	 * fires.
	 */
	public class HideTimerTask extends TimerTask {
		@Override
		 public void run() {
			runOnUiThread(new Runnable() {				 
		       @Override
		       public void run() {								       
		    	   Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
		           		TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
		           		TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
		           		TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		           animation.setDuration(500);
		           _linearNotification.setAnimation(animation);
		           _linearNotification.setVisibility(View.GONE);
		           
		           animation.setAnimationListener(new Animation.AnimationListener() {
		         	    
		         	   public void onAnimationStart(Animation arg0) {
		         	   }
		         	   public void onAnimationRepeat(Animation arg0) {
		         	   }
		         	   public void onAnimationEnd(Animation arg0) {
		         		   _linearNotification.setVisibility(View.GONE);
		         		   if(viewTimer != null){
		         			   viewTimer.cancel();
		         			   viewTimer = null;
		         		   }
		         	   }
		         	});
				}
			});	
		 }
	}

}
