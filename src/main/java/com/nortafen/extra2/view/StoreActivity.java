/*
 * Shows one store's deals, taken from DealsManager's current store, as a list under a header with
 * the store's name, address, logo and favorite star. onCreate first calls getNeedArg to copy the
 * store's fields and build the row list, where aisle footer rows follow the deals when the store
 * has printable IDs, then binds the views and a DealAdapter over that list. Row clicks go through
 * onDataListItemClick to the coupon or printable screens, and a tab touch ends the activity with a
 * show-mode result. Favorite toggles go to DealsManager along with the shared handler, whose
 * replies pop up a notification bar that a Timer later hides. A back press may first offer to
 * email any checked printables.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.anim.Rotate3dAnimation;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.image.ImageLoader;
import com.nortafen.extra2.model.Aisle;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.Printable;
import com.nortafen.extra2.model.Store;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StoreActivity extends Activity {
	public DealAdapter m_adapter;
	public ImageLoader _imgLoader;
	private ImageView _imgSearch = null;
	private ImageView _imgBack	 = null;
	private ImageView _imgNearbyOff = null;
	private ImageView _imgNearbyOn = null;
	private ImageView _imgLatestOff = null;
	private ImageView _imgLatestOn = null;
	private ImageView _imgFavoritesOff = null;
	private ImageView _imgFavoritesOn = null;
	private LinearLayout _linearNearby = null;
	private LinearLayout _linearLatest = null;
	private LinearLayout _linearFavorites = null;
  private LinearLayout _linearNearbyCells = null;
	private ImageView _imgNearbyLogo = null;
	private ImageView _imgFavorite = null;
	private TextView _txtComName = null;
	private TextView _txtComAddr = null;
	private ListView _lsvDeals = null;
	private TextView _txtDeals = null;
	private TextView _txtLatestDeals = null;
	private TextView _txtFavoritesDeals = null;
	private RelativeLayout _relativeHeader = null;
	private LinearLayout _linearHeader = null;
  private LinearLayout _linearEmpty = null;
	private LinearLayout _linearNotification = null;
	private TextView _txtNotification = null;
	private LinearLayout _linearNearbyNo = null;
	
	Rotate3dAnimation rotation;
  
	private String strImageUrl = null;
	private String strCompName = null;
	private String strCompAddr = null;
	private String strChainID 	= null;
  
  /**
   * storeParam is set once in getNeedArg from DealsManager.currentStore and read by onResume and
   * the favorite toggle; dealsParam is the adapter's backing list, with deals first and aisle
   * footers after.
   */
  public Store storeParam = null;
  public ArrayList<Deal> dealsParam = null;
  /**
   * Replaced in getNeedArg by the store's printable IDs, which may be null; a null or empty list
   * makes a back press skip the email prompt.
   */
  public ArrayList<String> couponsParam = new ArrayList<String>();
  public ArrayList<Printable> printableParam = new ArrayList<Printable>();

  private Thread fetchThread = null;
	private Typeface Bold = null;
	private Typeface Regular = null;
	private int iTotalCount = 0;
	/**
	 * Mirrors storeParam's favorite flag, "1" meaning checked; onResume and the star's click
	 * listener keep the two in step.
	 */
	public boolean bFavChecked = false;
	public String strFavoritesDealsData = null;
	/**
	 * Holds the Timer that hides the notification bar; onNotification cancels any pending one, so
	 * only the latest notification's hide runs.
	 */
	private Timer viewTimer = null;
	private String sMode = null;
	/**
	 * Stays -1 throughout this class, so the printable screen receives the list position minus -1,
	 * that is, the position plus one.
	 */
	private int iNumber = -1;
		
	@Override
  protected void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.deals_items);
      
      // Loaded once here and reused by every adapter row, so getView never reloads font assets.
      Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
	  	Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");
	  
      _imgLoader = new ImageLoader(this);
      
      // Must run before the view setup below, which reads storeParam, sMode, the header strings,
      // dealsParam and couponsParam that it fills.
      getNeedArg();
      
      _imgSearch = (ImageView)findViewById(R.id.Nearby_Item_Search_ImageView);
      _imgSearch.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
  				Intent intent = new Intent(StoreActivity.this, SearchActivity.class);
  				intent.putExtra("Key", "");
  				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
  						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
  				startActivity(intent);
          }
      });
      _imgBack = (ImageView)findViewById(R.id.Nearby_Item_Back_ImageView);
      _imgBack.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
  				finish();
          }
      });
      _imgFavorite = (ImageView)findViewById(R.id.Nearby_Item_Fav_ImageView);
      _imgFavorite.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
  				// Each tap flips the icon, the store's own flag ("0" or "1") and bFavChecked
  				// together, then asks DealsManager to save the change.
  				if (bFavChecked) {
  					_imgFavorite.setImageResource(R.drawable.fav);
  					storeParam.setFavorite("0");
  					bFavChecked = false;
  					onRemoveFavorite();
  				} else {
  					_imgFavorite.setImageResource(R.drawable.fav_checked);
  					storeParam.setFavorite("1");
  					bFavChecked = true;
  					onAddFavorite();
  				}
          }
      });
      _imgNearbyLogo = (ImageView)findViewById(R.id.Nearby_Item_Logo);
      _txtComName = (TextView)findViewById(R.id.Nearby_Item_Company_Name);
      _txtComName.setTypeface(Bold);
      _txtComAddr = (TextView)findViewById(R.id.Nearby_Item_Address);
      _txtComAddr.setTypeface(Regular);
      
      _linearNearby = (LinearLayout)findViewById(R.id.First_Nearby_LinerLayout);
      // Returning true consumes the whole gesture so that ACTION_UP reaches this listener; only
      // the release triggers the tab switch, which ends the activity.
      _linearNearby.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View arg0, MotionEvent arg1) {
  				if (arg1.getAction() == MotionEvent.ACTION_UP) {
  					onNearby();
    			}
          	return true;
          }
      });
      _linearLatest = (LinearLayout)findViewById(R.id.First_Latest_LinerLayout);
      _linearLatest.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View arg0, MotionEvent arg1) {
  				if (arg1.getAction() == MotionEvent.ACTION_UP) {
  					onLatest();
    			}
          	return true;
          }
      });
      _linearFavorites = (LinearLayout)findViewById(R.id.First_Favorites_LinerLayout);
      _linearFavorites.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View arg0, MotionEvent arg1) {
  				if (arg1.getAction() == MotionEvent.ACTION_UP) {
  					onFavorites();
    			}
          	return true;
          }
      });
      _linearNearbyCells = (LinearLayout)findViewById(R.id.First_Nearby_Cell_LinearLayout);
      _linearHeader = (LinearLayout)findViewById(R.id.Deal_Header_LinearLayout);
      _relativeHeader = (RelativeLayout)findViewById(R.id.Deal_Header_RelativeLayout);
      _linearEmpty = (LinearLayout)findViewById(R.id.Empty_LinearLayout);
      _imgNearbyOff = (ImageView)findViewById(R.id.First_Nearby_ImageView);
      _imgLatestOff = (ImageView)findViewById(R.id.First_Latest_ImageView);
      _imgFavoritesOff = (ImageView)findViewById(R.id.First_Favorites_ImageView);
      _imgNearbyOn = (ImageView)findViewById(R.id.First_NearbyOn_ImageView);
      _imgLatestOn = (ImageView)findViewById(R.id.First_LatestOn_ImageView);
      _imgFavoritesOn = (ImageView)findViewById(R.id.First_FavoritesOn_ImageView);
      
      _lsvDeals = (ListView)findViewById(R.id.First_Nearby_Deals_ListView);
      _linearNearbyNo = (LinearLayout)findViewById(R.id.First_Nearby_No_Deals_LinearLayout);
      _txtDeals = (TextView)findViewById(R.id.First_Nearby_Deals_TextView);
	  _txtDeals.setTypeface(Bold);
      _txtLatestDeals = (TextView)findViewById(R.id.First_Latest_Deals_TextView);
	  _txtLatestDeals.setTypeface(Bold);
      _txtFavoritesDeals = (TextView)findViewById(R.id.First_Favorites_Deals_TextView);
	  _txtFavoritesDeals.setTypeface(Bold);
      _linearNotification = (LinearLayout)findViewById(R.id.Nearby_Item_Add_Favorite_LinearLayout);
	  _txtNotification = (TextView)findViewById(R.id.Nearby_Item_Add_Favorite);
	  _txtNotification.setTypeface(Bold);

      if (strCompName != null)
    	  _txtComName.setText(strCompName);
      else
    	  _txtComName.setText("");
      if (strCompAddr != null)
    	  _txtComAddr.setText(strCompAddr);
      else
	   	  _txtComAddr.setText("");
      
      if (storeParam != null) {
		  _relativeHeader.setVisibility(View.VISIBLE);
		  _linearHeader.setVisibility(View.VISIBLE);
		  _linearEmpty.setVisibility(View.GONE);
    	  // sMode is only ever assigned from these same string literals, which Java interns, so
    	  // identity comparison matches them; if the category matched none of the three, sMode
    	  // stays null and all three tabs show their Off image.
    	  _imgNearbyOff.setVisibility(sMode == "Nearby" ? View.GONE : View.VISIBLE);
    	  _imgNearbyOn.setVisibility(sMode == "Nearby" ? View.VISIBLE : View.GONE);
    	  _imgLatestOff.setVisibility(sMode == "Latest" ? View.GONE : View.VISIBLE);
    	  _imgLatestOn.setVisibility(sMode == "Latest" ? View.VISIBLE : View.GONE);
    	  _imgFavoritesOff.setVisibility(sMode == "Favorites" ? View.GONE : View.VISIBLE);
    	  _imgFavoritesOn.setVisibility(sMode == "Favorites" ? View.VISIBLE : View.GONE);
          _linearNearbyCells.setVisibility(View.VISIBLE);
		  m_adapter = new DealAdapter(this, R.layout.deal_item_row, dealsParam);
		  _lsvDeals.setAdapter(m_adapter);
	      m_adapter.notifyDataSetChanged();
  		  // Counts footer rows too: a store with 4 deals and 2 aisles gives 6, so the list shows;
  		  // only a store with no deals and no footers shows the no-deals layout.
  		  iTotalCount = dealsParam.size();
  		  if (iTotalCount > 0) {
  			  _lsvDeals.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    		  _lsvDeals.setVisibility(View.VISIBLE);
    		  _linearNearbyNo.setVisibility(View.GONE);
  		  } else {
    		  _lsvDeals.setVisibility(View.GONE);
    		  _linearNearbyNo.setVisibility(View.VISIBLE);
    	  }
      } else {
		  _lsvDeals.setVisibility(View.GONE);
		  _linearNearbyNo.setVisibility(View.VISIBLE);
      }
      
	    // The thread does nothing but post "Nearby" to handler, so the logo load starts from
	    // handleMessage on the main thread after onCreate returns.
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
	 * Built without a Looper argument, the Handler binds to the thread that constructs the
	 * activity, the main thread, so handleMessage may touch views; as a field initializer it
	 * exists before onCreate starts the fetch thread.
	 */
	private Handler handler = new Handler() {
	    @Override
		    public void handleMessage(Message msg) {
	        String result = (String) msg.obj;
	        if (result.equals("Nearby")) {
	          // Only the first deal's thumbnail serves as the logo; a store with no deals leaves
	          // strImageUrl null and the logo untouched.
	          if (strImageUrl != null && !strImageUrl.equals("")) {
	        	  _imgLoader.DisplayImage(strImageUrl, _imgNearbyLogo);
	          }
	        } else if (result.equals("AddFavorite")) {
	      		onNotification("Fave Saved.");
	        } else if (result.equals("RemoveFavorite")) {
	        	onNotification("Un-Faved.");
	        }
	      }
	  };

	protected void onResume() {
		super.onResume();

		// Resyncs the star on every resume, so a favorite change made elsewhere on the same Store
		// object shows here; a null flag leaves the icon and bFavChecked as they were.
		if (storeParam.getFavorite() != null) {
			if (storeParam.getFavorite().equals("1")) {
				_imgFavorite.setImageResource(R.drawable.fav_checked);
				bFavChecked = true;
			}
			else {
				_imgFavorite.setImageResource(R.drawable.fav);
				bFavChecked = false;
			}
		}
    }

	@Override
	public void onBackPressed() {
		if (couponsParam == null){
			super.onBackPressed();
		} else {
			// check if there are selected printables and prompt user to email them if necessary
			for (String couponID : couponsParam){
				// Only the first checked printable matters: it opens the dialog and returns, so at
				// most one dialog shows per back press; if none is checked, the loop falls through
				// to the normal back behavior.
				Printable p = DealsManager.getInstance().getPrintable(couponID);
				if (p.bChecked){
					AlertDialog.Builder backAlertDialog = new AlertDialog.Builder(this);
					backAlertDialog.setTitle(R.string.txt_back_email_title);
					// "Not now" is the positive button and just finishes; the Yes answer sits on
					// the negative button and opens the email chooser instead.
					backAlertDialog.setPositiveButton("Not now",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
					backAlertDialog.setNegativeButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// send an email with appropriate subject and body
							String strSubject = DealsManager.getInstance().getPrintableMailSubject();
							String body =  DealsManager.getInstance().getPrintableMailContents();

							Intent it = new Intent(Intent.ACTION_SEND);
							it.setType("message/rfc822");
							it.putExtra(Intent.EXTRA_SUBJECT, strSubject);
							it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

							// Request code 9 is the one onActivityResult watches for: when the
							// chooser returns, whatever its result code, the selected printables
							// are cleared and this screen closes.
							startActivityForResult(Intent.createChooser(it,"Choose Email Client"),9);
						}
					});

					backAlertDialog.show();

					return;
				}
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9){
			// clear the selected printables
			DealsManager.getInstance().clearSelectedPrintables();
			finish();	
		}
	}

  private void getNeedArg() {
	  storeParam = DealsManager.getInstance().currentStore;
	  
	  // Category values other than these three leave sMode null.
	  if (storeParam.getCategory().equals("cat_nearby")) {
			sMode = "Nearby";
	  } else if (storeParam.getCategory().equals("cat_latest")) {
			sMode = "Latest";
	  } else if (storeParam.getCategory().equals("cat_favorite")) {
			sMode = "Favorites";
	  }
	  strCompName = storeParam.getCompName();
	  strCompAddr = storeParam.getAddr();
	  strChainID = storeParam.getChainID();
	  // A copy, so the aisle rows below never enter the store's own deal list.
	  dealsParam = new ArrayList<Deal>(storeParam.getDeal());
	  if (dealsParam.size() > 0) {
		  strImageUrl = dealsParam.get(0).getThumbUrl();
	  }
	  couponsParam = storeParam.getPrintableIds();
	  // Footers are appended whenever there is at least one printable ID, one Deal per aisle,
	  // carrying its title, its count and the Aisle itself for onDataListItemClick.
	  if (couponsParam != null && couponsParam.size() > 0) {
		  ArrayList<Aisle> aisles = storeParam.getAisles();
		  for (Aisle a : aisles) {
			  Deal pd = new Deal();
			  pd.strKey = a.getTitle();
			  pd.strCount = a.getCount();
			  pd.bIsFooter = true;
			  pd.aisle = a;
			  // Appending into the copy means the adapter, iTotalCount and the click positions
			  // all include these footers after the deals, while the store keeps only its deals.
			  dealsParam.add(pd);
		  }
	  }
  }

  /**
   * Renders dealsParam rows: a normal deal gets a location cell with its headline, and a footer
   * row gets a coupon cell with the aisle count and title.
   */
  private class DealAdapter extends ArrayAdapter<Deal> {

        private ArrayList<Deal> items;

         public DealAdapter(Context context, int textViewResourceId, ArrayList<Deal> items) {
                 super(context, textViewResourceId, items);
                 this.items = items;
         }

         @Override
         public View getView(final int position, View convertView, ViewGroup parent) {
                 // Recycled rows from convertView keep their old listener and visibility, so every
                 // branch below sets the click listener and both cells' visibility anew.
                 View v = convertView;
                 if (v == null) {
                     LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                     v = vi.inflate(R.layout.deal_item_row, null);
                 }
                v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onDataListItemClick(position);
						}
		            });
                 Deal dealItem = items.get(position);
                 if (dealItem != null) {
            	 	 LinearLayout _linearCell = (LinearLayout)v.findViewById(R.id.Location_Cell_LinerLayout);
 	                 TextView headLine = (TextView) v.findViewById(R.id.Head_Line);
	 	             headLine.setTypeface(Bold);
            	 	 LinearLayout _linearCoupon = (LinearLayout)v.findViewById(R.id.Location_Coupon_LinerLayout);
            	 	 TextView couponLine = (TextView) v.findViewById(R.id.Coupon_Line);
	 				 couponLine.setTypeface(Bold);
 	                 TextView couponNumber = (TextView) v.findViewById(R.id.Coupon_Number);
	 				 couponNumber.setTypeface(Regular);
	 				 if (couponsParam != null) {
	 					 // Coupon cells appear only with two or more printable IDs: with exactly
	 					 // one ID, getNeedArg still appends footers, but here they draw as plain
	 					 // location cells with the "location" background, like non-footer deals.
	 					 if (couponsParam.size() > 1) {
		 					 if (dealItem.bIsFooter) {
		 						 _linearCell.setVisibility(View.GONE);
		 						 _linearCoupon.setVisibility(View.VISIBLE);
		 						 couponNumber.setText(dealItem.strCount);
		 						 // For an aisle titled "Dairy" with count "3", the row reads "3"
		 						 // beside "Dairy coupons".
		 						 couponLine.setText(dealItem.strKey + " coupons");
		 					 } else {
		 						 _linearCell.setBackgroundResource(R.drawable.deals_location_cell_yellow);
		 						 _linearCell.setVisibility(View.VISIBLE);
		 						 _linearCoupon.setVisibility(View.GONE);
		 					 }
	 					 } else {
	 						 _linearCell.setBackgroundResource(R.drawable.location);
	 						 _linearCell.setVisibility(View.VISIBLE);
	 						 _linearCoupon.setVisibility(View.GONE);
	 					 }
	 				 } else {
	 					 _linearCell.setBackgroundResource(R.drawable.location);
	 					 _linearCell.setVisibility(View.VISIBLE);
	 					 _linearCoupon.setVisibility(View.GONE);
	 				 }

                     String strDescription = dealItem.getHeadLine();
                     if (strDescription != null) {
                    	 // Collapses each blank-line pair into one line break, so "A\n\nB" shows
                    	 // as "A\nB"; "A\n\n\nB" becomes "A\n\nB" because replace works left to
                    	 // right without rescanning.
                    	 strDescription = strDescription.replace("\n\n", "\n");
                         headLine.setText(strDescription);
                     } else {
                   	  	headLine.setText("");
                     }
                 }

                 return v;
         }
 }
  
	/**
	 * Forwards list item clicks to the same onDataListItemClick that the row views call, so both
	 * paths share the same position rules.
	 */
	public class DataItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			onDataListItemClick(position);
		}
	}

  public void onDataListItemClick(int position) {
      int iPosition = position;

      // The position indexes dealsParam directly, footers included, so it must lie between 0 and
      // size minus 1, as the adapter supplies.
      Deal deal = dealsParam.get(iPosition);

      if (deal.bIsFooter) {
    	  DealsManager.getInstance().currentAisle = deal.aisle;
    	  Intent intent = new Intent(this, NearbyPrintableActivity.class);
    	  // Footer positions count from the top of the whole list: with 4 deals, the first footer
    	  // sits at position 4 and, with iNumber at -1, sends "5".
    	  intent.putExtra("Position", Integer.toString(iPosition - iNumber));
  		  startActivity(intent);
      } else {
          // Non-footer deals with a non-empty image URL open LatestCouponsActivity (request 300),
          // and the rest open NearbyCouponsActivity (request 400); onActivityResult acts only on
          // request 9.
          String imageUrl = deal.getImageUrl();
          if (imageUrl != null && !imageUrl.equals("")) {
              Intent intent = new Intent(this, LatestCouponsActivity.class);
              intent.putExtra("Position", Integer.toString(iPosition));
  			  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
  					  		  Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivityForResult(intent, 300);
          }
          // deals without an image open the nearby coupons page
          else {
        	  Intent intent = new Intent(this, NearbyCouponsActivity.class);
        	  intent.putExtra("Position", Integer.toString(iPosition));
        	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					  		  Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	  startActivityForResult(intent, 400);
          }
		
      }
  }
  
  /**
   * Each tab handler returns RESULT_OK with iShowMode 1 for Nearby, 2 for Latest or 3 for
   * Favorites and closes, leaving the calling activity to switch views.
   */
  private void onNearby() {
	    Intent result	= new Intent();
	    result.putExtra("iShowMode",1);
	    setResult(RESULT_OK,result);
	    finish();
  }
  
  private void onLatest() {
	    Intent result	= new Intent();
	    result.putExtra("iShowMode",2);
	    setResult(RESULT_OK,result);
	    finish();
  }
  
  private void onFavorites() {
	    Intent result	= new Intent();
	    result.putExtra("iShowMode",3);
	    setResult(RESULT_OK,result);
	    finish();
  }
  
  private void onAddFavorite() {
	  // The handler passed in is the one whose AddFavorite and RemoveFavorite cases show "Fave
	  // Saved." and "Un-Faved.".
	  DealsManager.getInstance().setFavoriteStore(strChainID,true,handler);
  }

  private void onRemoveFavorite() {
	  DealsManager.getInstance().setFavoriteStore(strChainID,false,handler);
  }
  
  private void onNotification(String strNotification) {
	  _txtNotification.setText(strNotification);
      // RELATIVE_TO_SELF with Y going from 1.0 to 0.0 starts the bar one of its own heights below
      // its place and slides it up over 500 ms.
      Animation animation = new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f    
      );
      animation.setDuration(500);
      _linearNotification.setAnimation(animation); 
      _linearNotification.setVisibility(View.VISIBLE);
      // Cancelling restarts the countdown: a second notification shown 2 s after the first still
      // stays a full 3 s.
      if (viewTimer != null) {
      	viewTimer.cancel();
      	viewTimer = null;
      }
      viewTimer = new Timer();
      // The first run comes after 3000 ms; HideTimerTask cancels this timer when its slide-out
      // animation ends.
      viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
  }  

	/**
	 * TimerTask.run executes on the Timer's own thread, so all view work is posted through
	 * runOnUiThread.
	 */
	public class HideTimerTask extends TimerTask {
	    public void run() {
	  		runOnUiThread(new Runnable() {
			    public void run() {
			        // This reverses the show animation: Y from 0.0 to 1.0 slides the bar down by
			        // its own height.
			        Animation animation = new TranslateAnimation(
			                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f    
			        );
			        animation.setDuration(500);
			        _linearNotification.setAnimation(animation); 
				     // The bar is hidden at once with the animation attached; the end callback
				     // repeats GONE and drops the timer, so a later onNotification starts from
				     // null.
				     _linearNotification.setVisibility(View.GONE);
			        animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
							_linearNotification.setVisibility(View.GONE);
					    	if (viewTimer != null) {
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
	 * The parameter shadows the field of the same name, so only the icon changes here; the
	 * bFavChecked field and storeParam keep their values.
	 */
	public void onRefreshFavorites(boolean bFavChecked){
		if (bFavChecked) {
			_imgFavorite.setImageResource(R.drawable.fav_checked);
		}
		else {
			_imgFavorite.setImageResource(R.drawable.fav);
		}	
	}
	
}
