/*
 * Shows the current store's deals as swipeable full-screen coupon pages that start at the page
 * index passed in the intent, with a header bar that slides away on its own and returns on touch.
 * onCreate wires the views and the adapter, then starts a background thread that downloads each
 * deal image into the shared mCouponImages map and asks the adapter to redraw as each download
 * finishes. A single Timer runs HideTimerTask, which hides the header 3 s after it is shown. Tap,
 * double tap and long press show the header again and restart that countdown. The rotate button
 * turns the cached bitmap of the visible page in place.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.anim.TouchImageView;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.Utils;
import com.nortafen.extra2.model.Deal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class LatestDoubleTapsActivity extends Activity {
	
	private LinearLayout 				_linearHide = null;
	private ImageView 					_imgHideButton = null;
	private TextView 					_txtComName = null;
	private ImageView 					_imgRotateButton = null;
	private ViewFlow 					TapsViewFlow = null;
	
	private Typeface 					Bold = null;
	
	private ArrayList<Deal>				dealParam = new ArrayList<Deal>();
	
	/**
	 * Page to select first, parsed from the "Position" extra.
	 */
	private int							iPosition = -1;
	private String						strCompName = null;
	
	private Timer 						viewTimer = null;
	/**
	 * True while the header bar is visible. The gesture callbacks set it on the UI thread, and
	 * HideTimerTask reads it on the timer thread to decide whether to hide the bar or stop its
	 * timer.
	 */
	private boolean 					bShown = true;
	
	private CouponImageAdapter			_couponAdapter = null;
	
	// Filled by the download thread while getView and setRotate use it on the UI thread.
	public Map<String, Bitmap>			mCouponImages = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	private GestureDetector 			mGestureDetector;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.latest_double_tap_items);
        
        // Tap, double tap and long press bring the hidden header bar back        
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
            	if (!bShown) {
            		bShown = true;
					// RELATIVE_TO_SELF Y from -1.0 to 0.0 slides the bar down from one bar height
					// above into place over 300 ms.
					Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(300);
					_linearHide.setAnimation(animation);
					_linearHide.setVisibility(View.VISIBLE);
					
					// Cancelling any existing timer first keeps one hide task pending and restarts
					// the 3 s countdown from this touch.
					if (viewTimer != null) {
						viewTimer.cancel();
						viewTimer = null;
					}
					viewTimer = new Timer();
					viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
            	}
                // Returning true from onDown makes onTouchEvent claim the down event, so the view
                // keeps sending the rest of the gesture that double-tap and long-press detection
                // need.
                return true;
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	if (!bShown) {
            		bShown = true;
					Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(300);
					_linearHide.setAnimation(animation);
					_linearHide.setVisibility(View.VISIBLE);
					
					if (viewTimer != null) {
						viewTimer.cancel();
						viewTimer = null;
					}
					viewTimer = new Timer();
					viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
            	}
                return true;
            }
             
            @Override
            public void onLongPress(MotionEvent e) {
            	if (!bShown) {
            		bShown = true;
					Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(300);
					_linearHide.setAnimation(animation);
					_linearHide.setVisibility(View.VISIBLE);
					
					if (viewTimer != null) {
						viewTimer.cancel();
						viewTimer = null;
					}
					viewTimer = new Timer();
					viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
            	}
            }
        });
        mGestureDetector.setIsLongpressEnabled(true);
        
        Intent receiveIntent = this.getIntent();
        
        // The extra must be decimal text; parseInt throws on null or non-numeric input, so the
        // screen cannot open without it.
        iPosition = Integer.parseInt(receiveIntent.getStringExtra("Position"));
        strCompName = receiveIntent.getStringExtra("CompName");
        
        Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
        
        // The adapter and the download thread both receive this same list, so page positions and
        // download order follow it.
        dealParam = DealsManager.getInstance().currentStore.getDeal();
        
        _linearHide = (LinearLayout) findViewById(R.id.Latest_Double_Taps_Close_LinearLayout);
        _imgHideButton = (ImageView) findViewById(R.id.Latest_Double_Taps_Hide_Button);
        _imgHideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
        
        _txtComName = (TextView) findViewById(R.id.Latest_Double_Taps_Comp_Name);
        _txtComName.setTypeface(Bold);
        if (strCompName != null) {
        	_txtComName.setText(strCompName);
        }
        else {
        	_txtComName.setText("");
        }
        
        _imgRotateButton = (ImageView) findViewById(R.id.Latest_Double_Taps_Rotate_Button);
        _imgRotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Acts on whichever page the flow currently shows.
				setRotate(TapsViewFlow.getSelectedItemPosition());
			}
		});
        
        TapsViewFlow = (ViewFlow) findViewById(R.id.Latest_Double_Taps_Viewflow);
        TapsViewFlow.setEventHandler(handler);
        
        _couponAdapter = new CouponImageAdapter(this, dealParam, mGestureDetector);
        TapsViewFlow.setAdapter(_couponAdapter, 5);
        TapsViewFlow.setSelection(iPosition);
        
        _couponAdapter.notifyDataSetChanged();
        
        CouponImageDownloadThread latestThread = new CouponImageDownloadThread(dealParam);
        latestThread.start();
        
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.Latest_Double_Taps_Viewflowindic);
        TapsViewFlow.setFlowIndicator(indic);
        
        TapsViewFlow.setOnTouchListener(new View.OnTouchListener() {
            public boolean  onTouch(View arg0, MotionEvent event) {
            	// Every touch on the flow goes through the detector, which returns the listener's
            	// result.
            	return mGestureDetector.onTouchEvent(event);
            }        	
        });
        
        // onResume runs after onCreate and sees this timer as non-null, so the screen starts with
        // a single hide task.
        if (viewTimer == null) {
			viewTimer = new Timer();
			viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
        }
    }
    
    public void onBackPressed() {
		finish();
	}
    
	/**
	 * Cancelling on pause stops hide tasks from posting to a paused screen; onResume schedules
	 * the hide again.
	 */
	protected void onPause() {
		super.onPause();
		if (viewTimer != null) {
			viewTimer.cancel();
			viewTimer = null;
		}
	}
	
	protected void onResume() {
		super.onResume();
		// onPause nulls the timer, so each return to the screen schedules a fresh hide 3 s out.
		if (viewTimer == null) {
			viewTimer = new Timer();
			viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
		}
	}
    
	public void onRefreshRotate(boolean aLeft) {
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                	// msg.obj is read through its string form, so only text equal to "true",
                	// ignoring case, gives true.
                	Boolean bLeft = Boolean.parseBoolean(msg.obj.toString());
                	LatestDoubleTapsActivity.this.onRefreshRotate(bLeft);
                        break;
                }
        }
	};
	
	public class CouponImageAdapter extends BaseAdapter {
		private LayoutInflater				mInflater;
		private ArrayList<Deal> 			mDealParam = new ArrayList<Deal>();
		private GestureDetector				mGestureDetector = null;

		public CouponImageAdapter(Context context, ArrayList<Deal> deal, GestureDetector gestureDetector) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDealParam = deal;
			mGestureDetector = gestureDetector;
		}

		public int getCount() 
		{
			return mDealParam.size();
		}

		public Object getItem(int position) 
		{
			// Returns the position itself rather than the Deal; callers that need the deal index
			// dealParam directly.
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{		
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.latest_coupon_item, null);

			Deal dealItem = null;
							
			// Out-of-range positions leave the inflated view unfilled instead of throwing.
			if ((mDealParam.size() > position) && (position >= 0))
				dealItem = mDealParam.get(position);

			if (dealItem != null) {
				TouchImageView imgCoupon = (TouchImageView) convertView.findViewById(R.id.Coupon_ImageView);
				imgCoupon.setDoubleTouchGesture(mGestureDetector);
				
				String strImageUrl = dealItem.getImageUrl();
				Bitmap mBmp = mCouponImages.get(strImageUrl);
				
				// Clearing the drawable when no bitmap is cached yet stops a recycled view from
				// showing the previous page's image until the download arrives.
				if (mBmp == null)
					imgCoupon.setImageDrawable(null);
				else 
					imgCoupon.setImageBitmap(mBmp, 1);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Rotates the cached bitmap of the page at iCurrent by 90 degrees, or by -90 while the deal's
	 * image status is false, then sets the status true. Does nothing until that page's own image
	 * is cached.
	 */
	private void setRotate(int iCurrent) {

		if (mCouponImages.get(dealParam.get(iCurrent).getImageUrl()) != null) {
			Deal dealItem = dealParam.get(iCurrent);
			
			String imageUrl = dealItem.getImageUrl();
			int degrees = 90;
			if (!dealItem.getImageStatus())
				degrees = -90;
			
			// The rotated bitmap replaces the cache entry, so turns add up. The first tap on a
			// page whose status is false turns it -90; the status is then true, so each later tap
			// turns it +90.
			Bitmap bmp = Utils.onRotate(mCouponImages.get(imageUrl), degrees, false);
			mCouponImages.put(imageUrl, bmp);
			
			dealItem.setImageStatus(true);
			_imgRotateButton.setBackgroundResource(R.drawable.rotateright);
			// The redraw makes getView load the replaced bitmap from the map.
			_couponAdapter.notifyDataSetChanged();
		}
		return;
	}
	
	public class CouponImageDownloadThread extends Thread {

		ArrayList<Deal>		mList;
		public CouponImageDownloadThread(ArrayList<Deal> aList)
		{
			mList = aList;
		}
		
		public void run()
		{
			super.run();
			
			Iterator<Deal> mIter = mList.iterator();
			while (mIter.hasNext())
			{
				Deal eachItem = mIter.next();
				String imageURL = eachItem.getImageUrl();
				
				Bitmap mTmpBitmap = mCouponImages.get(imageURL);
				// URLs already in the map are skipped, so a URL repeated in the list is fetched
				// once.
				if (mTmpBitmap == null)
				{
					mTmpBitmap = Utils.getBitmap(imageURL);
					// A failed download stores nothing, so that page stays blank and the rotate
					// button does nothing for it.
					if (mTmpBitmap != null)
						mCouponImages.put(imageURL, mTmpBitmap);
					
					// notifyDataSetChanged must run on the UI thread. Posting it after each fetch
					// attempt lets pages fill in one by one instead of after the whole list.
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							_couponAdapter.notifyDataSetChanged();
						}
					});
				}
			}
			
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
				}
			});
		}
	}
	
	public class HideTimerTask extends TimerTask  {
		public void run() {
			// With scheduleAtFixedRate(task, 3000, 100000), the first run hides the bar after 3 s.
			// The next run, 100 s later, finds bShown false unless a touch has shown the bar, and
			// cancels the timer.
			if (bShown) {
				runOnUiThread(new Runnable() {
	    			public void run() {
	    				bShown = false;
						Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
						animation.setDuration(300);
						_linearHide.setAnimation(animation);
						// The view becomes GONE immediately while the attached animation slides it
						// up by its own height. The listener sets GONE again when the slide ends.
						_linearHide.setVisibility(View.GONE);
	
						animation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation arg0) {
								_linearHide.setVisibility(View.GONE);
							}
	
							public void onAnimationRepeat(Animation arg0) {
							}
	
							public void onAnimationStart(Animation arg0) {
							}
							
						});
	    			}
				});
			}
			else {
				if (viewTimer != null) {
					viewTimer.cancel();
					viewTimer = null;
				}
			}
		}
	}
}
