/*
 * Runs the main deals screen, which switches between nearby, latest and favorites lists and fills
 * each one from the server. After onCreate wires the views, the first onResume sends an init call
 * on a worker thread. Its reply stores lookup data in DealsManager and, through initHandler on the
 * main thread, starts a location request and LoadCurrentLocationRunnable. That runnable fetches
 * the latest, nearby and popular lists on worker threads and hands each reply back to the main
 * thread, where the parse methods append to the Store lists the adapters are bound to. Scrolling
 * to the end of the nearby or latest list fetches a further page, favorites are rebuilt on resume
 * and on a local broadcast, and a banner slides in when an ad loads and is hidden by a timer or
 * the close row.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.flurry.android.FlurryAgent;
import com.nortafen.appirater.Appirater;
import com.nortafen.cookiemonster.CookieMonster;
import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.common.Constants;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.common.Utils;
import com.nortafen.extra2.image.ImageLoader;
import com.nortafen.extra2.model.Aisle;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.DealType;
import com.nortafen.extra2.model.PlaceType;
import com.nortafen.extra2.model.Printable;
import com.nortafen.extra2.model.Store;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as scroll listener for the nearby and latest lists and as the banner's load and overlay
 * listener, so paging and banner display are both driven from callbacks on this one object.
 */
public class DealsActivity extends Activity implements AbsListView.OnScrollListener, MoPubView.OnAdLoadedListener, MoPubView.OnAdPresentedOverlayListener {
  // Controls
  private ImageView _imgSearch = null;
  /**
   * Each tab has an off and an on image; onNearby, onLatest and onFavorites make exactly one image
   * of each pair visible.
   */
  private ImageView _imgNearbyOff = null;
  private ImageView _imgNearbyOn = null;
  private ImageView _imgLatestOff = null;
  private ImageView _imgLatestOn = null;
  private ImageView _imgFavoritesOff = null;
  private ImageView _imgFavoritesOn = null;
  /**
   * Touch targets for the three tabs; their listeners act only on ACTION_UP.
   */
  private ViewGroup _linearNearby = null;
  private ViewGroup _linearLatest = null;
  private ViewGroup _linearFavorites = null;
  /**
   * Containers for each tab's list; only one of the three is visible after any tab switch.
   */
  private LinearLayout _linearNearbyCells = null;
  private LinearLayout _linearLatestCells = null;
  private LinearLayout _linearFavoritesCells = null;
  /**
   * These row fields are reassigned by FavoritesAdapter.getView for whichever row it is drawing,
   * so at any moment they hold the views of the last row drawn, not of a fixed row.
   */
  private LinearLayout _linearHeader = null;
  private TextView _txtHeader = null;
  private ImageView _imgDealLogo = null;
  private TextView _txtCompName = null;
  private TextView _txtHeadLine = null;
  private TextView _txtDealNum = null;
  private ListView _lsvDeals = null;
  private TextView _txtDeals = null;
  private ListView _lsvLatestDeals = null;
  private TextView _txtLatestDeals = null;
  private ListView _lsvFavoritesDeals = null;
  private TextView _txtFavoritesDeals = null;

  /**
   * Builder shared by the no-internet warning in onCreate and the no-result alert in initHandler;
   * each use sets its own message and OK action before calling show.
   */
  private AlertDialog.Builder altdlgAlertDialog = null;
  private Dialog mSpinner = null;
  /**
   * Footer view and its load-more part for each list (N nearby, L latest, F favorites). They are
   * inflated in onCreate only when a network connection is found, and onScroll pages a list only
   * while its footer is non-null.
   */
  private View mNFooterView = null;
  private View mNLoaderView = null;
  private View mLFooterView = null;
  private View mLLoaderView = null;
  private View mFFooterView = null;
  private View mFLoaderView = null;
  /**
   * Reassigned by all three footer setups in turn, so after onCreate it holds the favorites
   * footer's label.
   */
  private TextView _txtFooter = null;
  private LinearLayout _linearNNoDeals = null;
  private LinearLayout _linearLNoDeals = null;
  private LinearLayout _linearFNoDeals = null;
  private ImageView _imgScissor = null;
  private MoPubView _relMopub = null;

  /**
   * Close row for the banner; hidden until OnAdLoaded shows it.
   */
  private LinearLayout _linearAdClose = null;

  /**
   * Favorites footer views, reassigned per row in FavoritesAdapter.getView like the row fields
   * above.
   */
  private LinearLayout _linearFooter = null;
  private LinearLayout _linearFooterLogo = null;
  private LinearLayout _linearFooterSearch = null;
  private TextView _txtFooterLabel = null;
  private TextView _txtFooterSearch = null;
  private LinearLayout _linearFooterDefault = null;


  /**
   * Three labels of the default block shown when the user has no favorite stores.
   */
  private TextView _txtFooterDefault1 = null;
  private TextView _txtFooterDefault2 = null;
  private TextView _txtFooterDefault3 = null;

  // Variables
  private MoPubView mBanner;
  private ServerApi _apis = null;
  public ImageLoader _imgLoader = null;
  /**
   * Current coordinates, written by the location listener and by the nearby loader thread and read
   * by buildNearbyPostData; they stay 0 until a fix arrives.
   */
  public double longitude = 0;
  public double latitude = 0;
  /**
   * Set by checkLocationServiceStatus and startSearchToCurrentLocation; onStop removes updates
   * only once it has been set.
   */
  private LocationManager lm = null;
  private LocationListener locationListener = null;
  /**
   * Seeded from the last known fix in startSearchToCurrentLocation; the nearby loader polls the
   * provider until this is non-null or it gives up.
   */
  private Location location = null;
  /**
   * Cleared by pointToCurrentLocation; a true value ends the nearby loader's wait for a fix early.
   */
  private boolean bCancel = false;
  /**
   * Backing lists of the nearby and latest adapters. The parse methods append to them in place;
   * assigning a new list needs a new adapter, because an ArrayAdapter keeps the list object it was
   * built with.
   */
  public ArrayList<Store> nearbyDealsParam = new ArrayList<Store>();
  public ArrayList<Store> latestDealsParam = new ArrayList<Store>();
  /**
   * Bound to the favorites adapter once in onCreate, so buildFavorites must clear and refill this
   * same object rather than replace it.
   */
  public ArrayList<Store> favoritesDealsParam = new ArrayList<Store>();
  /**
   * Replaced whole by parsePopular with a header row first, then copied onto the end of the
   * favorites list by buildFavorites.
   */
  public ArrayList<Store> popularDealsParam = new ArrayList<Store>();
  /**
   * Points at DealsManager's favorite store list after buildFavorites; the favorites adapter
   * checks its size to decide whether to show the empty-favorites block.
   */
  public ArrayList<Store> favStores = new ArrayList<Store>();
  public ArrayList<String> favSearches = new ArrayList<String>();
  /**
   * Size of whichever list the nearby or latest loader bound last.
   */
  private int iTotalCount = 0;
  /**
   * Drives the loading animation; cancelled by onHideScissor and by finish.
   */
  private Timer scissorTimer = null;
  /**
   * Animation frame index 1 to 4; starting at 4 makes the first tick show the first frame.
   */
  private int iScissor = 4;
  private Typeface Bold = null;
  private Typeface Regular = null;
  /**
   * Repeating timer that slides the banner away; restarted on each ad load and cancelled by the
   * close row and onDestroy.
   */
  private Timer viewAdTimer = null;
  /**
   * Null when no enabled provider matched, which makes the nearby loader skip both its wait and
   * its request.
   */
  private String bestProvider;
  /**
   * True only until the first onResume, which runs init once; later resumes just rebuild
   * favorites.
   */
  private boolean isLaunch = true;

  // Adapter variable
  public StoreAdapter m_nearby_adapter;
  public StoreAdapter m_latest_adapter;
  public FavoritesAdapter m_favorites_adapter;

  /**
   * Registered in onResume and unregistered in onPause, so it receives broadcasts only while the
   * screen is in front.
   */
  private BroadcastReceiver favorites_receiver;
  public boolean bClear = false;
  /**
   * Written by the init worker thread before it posts to initHandler, which reads it on the main
   * thread.
   */
  private boolean isInitialized = false;
  /**
   * Each flag is cleared before a page request starts so further scrolling can't send a second
   * request; the parse methods set it back to true only after a full page of 20 stores.
   */
  private boolean moreNearbyAvailable = true;
  private boolean moreLatestAvailable = true;
  private boolean moreFavoritesAvailable = true;
  public ArrayList<Printable> mailPrintableParam = new ArrayList<Printable>();

  /**
   * Created on the main thread, so handleMessage runs there and may touch views and start location
   * requests. performInit posts "Init" only after isInitialized is set true, and "Failed"
   * otherwise. Any message other than "Init" shows the no-result alert.
   */
  private Handler initHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      String result = (String) msg.obj;
      // A "Failed" message, or an "Init" seen while isInitialized is false, falls to the alert
      // branch.
      if (result.equals("Init") && isInitialized) {
        startSearchToCurrentLocation();
      } else {
        altdlgAlertDialog.setMessage(R.string.txt_no_result_in_server);
        altdlgAlertDialog.setPositiveButton(R.string.txt_ok, new android.content.DialogInterface.OnClickListener() {
          public void onClick(android.content.DialogInterface arg0, int arg1) {
            // Closing the screen after a failed init also cancels the scissor timer in the finish
            // override.
            finish();
          }
        });
        altdlgAlertDialog.show();
      }
    }
  };


  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before setContentView; a window feature requested after content is set makes the
    // platform throw.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.deals);
    // Each fix updates both the local fields and DealsManager, so other screens read the same
    // coordinates.
    locationListener = new LocationListener() {
      public void onLocationChanged(Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        DealsManager.getInstance().currentLatitude = latitude;
        DealsManager.getInstance().currentLongitude = longitude;
      }

      public void onProviderDisabled(String provider) {
      }

      public void onProviderEnabled(String provider) {
      }

      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
    };

    // Looks up the same view id as _relMopub below, so both fields refer to one banner.
    mBanner = (MoPubView)this.findViewById(R.id.bannerview);
    mBanner.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");


    // Loaded once here and reused by every row the adapters draw, rather than read from assets per
    // row.
    Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
    Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");

    _imgScissor = (ImageView) findViewById(R.id.Deals_Single_Scissor);
    _apis = new ServerApi();
    _imgLoader = new ImageLoader(this);
    _imgSearch = (ImageView) findViewById(R.id.Search_ImageView);
    // Returning true consumes the whole gesture, so only the ACTION_UP event triggers the search;
    // the three tab areas below use the same pattern.
    _imgSearch.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        int Action = arg1.getAction();
        if (Action == MotionEvent.ACTION_UP) {
          onSearch("");
        }
        return true;
      }
    });

    _linearNearby = (ViewGroup) findViewById(R.id.Nearby_LinerLayout);
    _linearNearby.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        int Action = arg1.getAction();
        if (Action == MotionEvent.ACTION_UP) {
          // The tab switches even when location is off; the dialog then only explains why the
          // nearby list may stay empty.
          onNearby();

          // If no location provider is enabled then show an alert dialog
          if (!checkLocationServiceStatus()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DealsActivity.this);
            alertDialogBuilder.setTitle("Please Enable GPS");
            alertDialogBuilder
                .setMessage("We need your current location to find nearby deals.  Please enable Location Services in your device Settings.")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) { }
                });

            // Create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
          }
        }
        return true;
      }
    });

    _linearLatest = (ViewGroup) findViewById(R.id.Latest_LinerLayout);
    _linearLatest.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        int Action = arg1.getAction();
        if (Action == MotionEvent.ACTION_UP) {
          onLatest();
        }
        return true;
      }
    });
    _linearFavorites = (ViewGroup) findViewById(R.id.Favorites_LinerLayout);
    _linearFavorites.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        int Action = arg1.getAction();
        if (Action == MotionEvent.ACTION_UP) {
          onFavorites();
        }
        return true;
      }
    });

    _linearNearbyCells = (LinearLayout) findViewById(R.id.Nearby_Cell_LinearLayout);
    _linearLatestCells = (LinearLayout) findViewById(R.id.Latest_Cell_LinearLayout);
    _linearFavoritesCells = (LinearLayout) findViewById(R.id.Favorites_Cell_LinearLayout);

    _imgNearbyOff = (ImageView) findViewById(R.id.Nearby_ImageView);
    _imgLatestOff = (ImageView) findViewById(R.id.Latest_ImageView);
    _imgFavoritesOff = (ImageView) findViewById(R.id.Favorites_ImageView);

    _imgNearbyOn = (ImageView) findViewById(R.id.NearbyOn_ImageView);
    _imgLatestOn = (ImageView) findViewById(R.id.LatestOn_ImageView);
    _imgFavoritesOn = (ImageView) findViewById(R.id.FavoritesOn_ImageView);

    _lsvDeals = (ListView) findViewById(R.id.Nearby_Deals_ListView);
    // A 15-pixel blank header gives the list top spacing; the ListView counts it as position 0 and
    // in totalItemCount, so onScroll sees at least one item even before data arrives.
    TextView headNearby = new TextView(this);
    headNearby.setHeight(15);
    _lsvDeals.addHeaderView(headNearby);// header
    _lsvDeals.setVerticalFadingEdgeEnabled(false);
    // Only the nearby and latest lists get the scroll listener; the favorites list never pages.
    _lsvDeals.setOnScrollListener(this);

    _linearNNoDeals = (LinearLayout) findViewById(R.id.Nearby_No_Deals_LinearLayout);
    _txtDeals = (TextView) findViewById(R.id.Nearby_Deals_TextView);
    _txtDeals.setTypeface(Bold);

    _lsvLatestDeals = (ListView) findViewById(R.id.Latest_Deals_ListView);
    TextView headLatest = new TextView(this);
    headLatest.setHeight(15);
    _lsvLatestDeals.addHeaderView(headLatest);// header
    _lsvLatestDeals.setVerticalFadingEdgeEnabled(false);
    _lsvLatestDeals.setOnScrollListener(this);

    _linearLNoDeals = (LinearLayout) findViewById(R.id.Latest_No_Deals_LinearLayout);
    _txtLatestDeals = (TextView) findViewById(R.id.Latest_Deals_TextView);
    _txtLatestDeals.setTypeface(Bold);

    _lsvFavoritesDeals = (ListView) findViewById(R.id.Favorites_Deals_ListView);
    TextView headFavorites = new TextView(this);
    headFavorites.setHeight(15);
    _lsvFavoritesDeals.addHeaderView(headFavorites);//header
    _lsvFavoritesDeals.setVerticalFadingEdgeEnabled(false);
    // Bound here once to favoritesDealsParam, unlike the nearby and latest adapters, which are
    // rebuilt each time their loaders finish.
    m_favorites_adapter = new FavoritesAdapter(this, R.layout.favorites_deal_row, favoritesDealsParam);
    _lsvFavoritesDeals.setAdapter(m_favorites_adapter);

    _linearFNoDeals = (LinearLayout) findViewById(R.id.Favorites_No_Deals_LinearLayout);
    _txtFavoritesDeals = (TextView) findViewById(R.id.Favorites_Deals_TextView);
    _txtFavoritesDeals.setTypeface(Bold);

    _relMopub = (MoPubView)findViewById(R.id.bannerview);
    _relMopub.setOnAdLoadedListener(this);
    _relMopub.setOnAdPresentedOverlayListener(this);

    _linearAdClose = (LinearLayout) findViewById(R.id.Ad_Close_LinearLayout);
    // Stays hidden until OnAdLoaded makes it visible.
    _linearAdClose.setVisibility(View.GONE);
    _linearAdClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Cancelling the hide timer first stops it from firing again for a banner that is already
        // gone.
        if (viewAdTimer != null) {
          viewAdTimer.cancel();
          viewAdTimer = null;
        }
        _linearAdClose.setVisibility(View.GONE);
        // The click already runs on the main thread, so runOnUiThread runs this block at once.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Slides the banner down by its own height over 500 ms; it is set to GONE as the
            // animation starts, and the end listener sets both views to GONE again.
            Animation topToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
            topToBottom.setDuration(500);
            _relMopub.setAnimation(topToBottom);
            _relMopub.setVisibility(View.GONE);
            topToBottom.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation arg0) {}
              public void onAnimationRepeat(Animation arg0) {}
              public void onAnimationEnd(Animation arg0) {
                _relMopub.setVisibility(View.GONE);
                _linearAdClose.setVisibility(View.GONE);
              }
            });
          }
        });
      }
    });

    // Default warning setup; initHandler later overrides the message and the OK action before
    // showing the same builder.
    if (altdlgAlertDialog == null) altdlgAlertDialog = new AlertDialog.Builder(this);
    altdlgAlertDialog.setIcon(R.drawable.ic_dialog_alarm);
    altdlgAlertDialog.setTitle(R.string.txt_warning);
    altdlgAlertDialog.setPositiveButton(R.string.txt_ok, new android.content.DialogInterface.OnClickListener() {
      public void onClick(android.content.DialogInterface arg0, int arg1) { }
    });

    // Without a connection only the warning is shown; the footers, the scissor animation, the
    // latest tab selection and the GCM request are all skipped.
    if (!isNetWorking()) {
      altdlgAlertDialog.setMessage(R.string.txt_no_internet);
      altdlgAlertDialog.show();
    } else {
      setNearbyFooterItem(this);
      setLatestFooterItem(this);
      setFavoritesFooterItem(this);

      // The latest tab is selected first, while the loading animation runs until the latest reply
      // arrives.
      onShowScissor();
      onLatest();

      // GCM registration
      String gcmRegId = SessionStore.restoreString(this, "gcm_registration_id");
      // Registration is requested only when no id has been stored yet.
      if (gcmRegId == null || gcmRegId.equals("")) {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The PendingIntent lets the registration service identify this app.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID"); // our sender account
        startService(registrationIntent);
      }
    }
  }

  /**
   * A screen returning RESULT_OK may name a tab in iShowMode; a missing extra yields -1, which
   * onRefreshUI ignores. The request codes are 100 for search, 200 for the store screen, and 300
   * and 400 for the two single-coupon screens.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      int mode = data.getIntExtra("iShowMode", -1);// Get intent data
      onRefreshUI(mode);
    }
    switch (requestCode) {
      case 100:
        break;
      case 200:
        break;
      case 300:
        break;
      case 400:
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Init runs only on the first resume; the flag is cleared before starting so a quick second
    // resume can't run it twice.
    if (isLaunch) {
      isLaunch = false;
      performInit();

      // A day interval of 0 lets the rating prompt show at once while debugging; release builds
      // wait 7 days.
      if (Constants.isDebug()) {
        // force enable Appirater when debugging is on
        Appirater.setDayInterval(0);
      } else {
        Appirater.setDayInterval(7);
      }
      Appirater.appLaunched(this);
    } else {
      // Later resumes rebuild favorites, since another screen may have changed them while this one
      // was hidden.
      buildFavorites();
    }

    // A fresh receiver is made on each resume and onPause unregisters and clears it, so no more
    // than one is registered at a time.
    favorites_receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        buildFavorites();
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(favorites_receiver, new IntentFilter("favorites_changed_action"));
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (favorites_receiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(favorites_receiver);
      favorites_receiver = null;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Starts the analytics session that onStop ends.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Location updates stop once the screen is hidden; only startSearchToCurrentLocation requests
    // them again, on init or a full refresh.
    if (lm != null) {
      lm.removeUpdates(locationListener);
    }
    FlurryAgent.onEndSession(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // If inflation fails the method returns false, which tells the platform not to show the menu.
    try {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_menu, menu);
    } catch (RuntimeException re) {
      return false;
    } catch (Error err) {
      return false;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        // Clears every list but favorites and reloads from the current location.
        onRefreshWhole();
        return true;
      case R.id.menu_support:
        Intent iWeb = new Intent(Intent.ACTION_VIEW);
        // Opens the support page, whose address comes from a string resource, in whatever app
        // handles ACTION_VIEW.
        iWeb.setData(Uri.parse(getString(R.string.txt_support_url)));
        startActivity(iWeb);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Selects the nearby tab; hidden parts are made INVISIBLE, not GONE, so they keep their layout
   * space.
   */
  private void onNearby() {
    _imgNearbyOff.setVisibility(ImageView.INVISIBLE);
    _imgNearbyOn.setVisibility(ImageView.VISIBLE);
    _imgLatestOff.setVisibility(ImageView.VISIBLE);
    _imgLatestOn.setVisibility(ImageView.INVISIBLE);
    _imgFavoritesOff.setVisibility(ImageView.VISIBLE);
    _imgFavoritesOn.setVisibility(ImageView.INVISIBLE);
    _linearNearbyCells.setVisibility(LinearLayout.VISIBLE);
    _linearLatestCells.setVisibility(LinearLayout.INVISIBLE);
    _linearFavoritesCells.setVisibility(LinearLayout.INVISIBLE);
  }

  private void onLatest() {
    _imgNearbyOff.setVisibility(ImageView.VISIBLE);
    _imgNearbyOn.setVisibility(ImageView.INVISIBLE);
    _imgLatestOff.setVisibility(ImageView.INVISIBLE);
    _imgLatestOn.setVisibility(ImageView.VISIBLE);
    _imgFavoritesOff.setVisibility(ImageView.VISIBLE);
    _imgFavoritesOn.setVisibility(ImageView.INVISIBLE);
    _linearNearbyCells.setVisibility(LinearLayout.INVISIBLE);
    _linearLatestCells.setVisibility(LinearLayout.VISIBLE);
    _linearFavoritesCells.setVisibility(LinearLayout.INVISIBLE);
  }

  private void onFavorites() {
    _imgNearbyOff.setVisibility(ImageView.VISIBLE);
    _imgNearbyOn.setVisibility(ImageView.INVISIBLE);
    _imgLatestOff.setVisibility(ImageView.VISIBLE);
    _imgLatestOn.setVisibility(ImageView.INVISIBLE);
    _imgFavoritesOff.setVisibility(ImageView.INVISIBLE);
    _imgFavoritesOn.setVisibility(ImageView.VISIBLE);
    _linearNearbyCells.setVisibility(LinearLayout.INVISIBLE);
    _linearLatestCells.setVisibility(LinearLayout.INVISIBLE);
    _linearFavoritesCells.setVisibility(LinearLayout.VISIBLE);
  }

  /**
   * Also sets the lm and bestProvider fields as a side effect; startSearchToCurrentLocation later
   * overwrites both with its own criteria.
   */
  private boolean checkLocationServiceStatus() {
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);

    // Any enabled provider counts as location being available
    Criteria criteria = new Criteria();
    // With an empty Criteria and enabledOnly set to true, any enabled provider matches, so null
    // means none is enabled.
    bestProvider = lm.getBestProvider(criteria, true);

    return bestProvider != null;
  }

  /** Opens the search screen with the given term. */
  private void onSearch(String Key) {
    // A null term is sent as an empty string so the search screen always gets a Key extra.
    String searchTerm = "";
    if (Key != null) searchTerm = Key;
    Intent intent = new Intent(this, SearchActivity.class);
    intent.putExtra("Key", searchTerm);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 100 marks results coming back from search in onActivityResult.
    startActivityForResult(intent, 100);
  }

  // Init Process
  private void performInit() {
    // The server call runs off the main thread. isInitialized is written before the message is
    // posted, so the handler sees true; a failed init posts "Failed", which shows the no-result
    // alert. The player id read back here is the one parseInitData just saved.
    new Thread(new Runnable() {
      public void run() {
        String strUrl = Constants.getApiHost() + "app/init";
        String strData = buildInitPostData();
        String strInitData = _apis.callServer(strUrl, strData);
        isInitialized = parseInitData(strInitData);
        if (isInitialized) {
          Message loadMessage = new Message();
          loadMessage.obj = "Init";
          initHandler.sendMessage(loadMessage);

          String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
          if (strPlayerUDID != null) CookieMonster.trackInstall(DealsActivity.this, strPlayerUDID);
        } else {
          Message failMessage = new Message();
          failMessage.obj = "Failed";
          initHandler.sendMessage(failMessage);
        }
      }
    }).start();
  }

  /**
   * Called on the main thread from initHandler or onRefreshWhole; it requests location, starts
   * every list load and loads an ad.
   */
  private void startSearchToCurrentLocation() {
    // Get the location manager
    Criteria criteria = new Criteria();
    // Coarse accuracy with no cost allowed picks a cheap provider rather than insisting on precise
    // fixes.
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setCostAllowed(false);
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    bestProvider = lm.getBestProvider(criteria, true);
    // With no enabled provider the location field keeps whatever value it had, and the nearby
    // loader skips its request.
    if (bestProvider != null) {
      location = lm.getLastKnownLocation(bestProvider);
      // Asks for updates at most every 10000 ms or 100 m, delivered to the listener made in
      // onCreate.
      lm.requestLocationUpdates(bestProvider, 10000, 100, locationListener);
    }

    pointToCurrentLocation();
    onViewMopub();
  }

  private void pointToCurrentLocation() {
    // Resets the cancel flag so the nearby loader's wait can run its full course.
    bCancel = false;
    new Thread(new LoadCurrentLocationRunnable()).start();
  }

  /**
   * Maps 1 to nearby, 2 to latest and 3 to favorites; any other value leaves the tabs as they are.
   */
  public void onRefreshUI(int mode) {
    if (mode == 1) {
      onNearby();
    } else if (mode == 2) {
      onLatest();
    } else if (mode == 3) {
      onFavorites();
    }
  }

  @Override
  public boolean onSearchRequested() {
    // The platform search key opens the search screen with an empty term, the same way the search
    // icon does, and super still runs.
    Intent intent = new Intent(this, SearchActivity.class);
    intent.putExtra("Key", "");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 100);
    return super.onSearchRequested();
  }

  // Utils
  private String buildInitPostData() {
    String strPostData = null;
    try {
      JSONObject jObjectRoot = new JSONObject();
      JSONObject jObjectSettings = new JSONObject();
      jObjectSettings.put("special_messages", "0");
      jObjectSettings.put("new_favorite_deals", "0");
      jObjectSettings.put("hot_popular_deals", "1");
      JSONObject jObjectDevice = new JSONObject();
      jObjectDevice.put("model", "Android");
      jObjectDevice.put("token_type", "adhoc");
      jObjectDevice.put("hash", Utils.getAndroidID(this));
      jObjectRoot.put("settings", jObjectSettings);
      jObjectRoot.put("device", jObjectDevice);
      jObjectRoot.put("relsno", "111");
      strPostData = jObjectRoot.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return strPostData;
  }

  /**
   * Every key read with get*, including the email and ad settings, must be present, or the thrown
   * JSONException ends parsing and the method returns false. DealsManager lists are stored as each
   * is built, so a failure partway leaves the earlier ones set. The player id is saved last, so a
   * true result means every step passed.
   */
  private boolean parseInitData(String strBasic) {
    boolean bRet = false;
    try {
      // A null or malformed reply throws here and is caught below, giving false.
      JSONObject jObject = new JSONObject(strBasic);
      JSONObject jPlayer = jObject.getJSONObject("player");
      String strPlayerUDID = jPlayer.getString("player_uuid");
      JSONObject jEmail = jObject.getJSONObject("email");
      JSONObject jAD = jObject.getJSONObject("ad");
      JSONObject jAgencies = jAD.getJSONObject("agencies");
      JSONObject jPub = jAgencies.getJSONObject("mopub");
      String strMDTime = jEmail.getString("mod_dtime");
      String strFrequency = jPub.getString("frequency");
      String strDuration = jPub.getString("duration");
      JSONObject jMarket = jAgencies.getJSONObject("inmarket");
      String strMkFrequency = jMarket.getString("frequency");
      String strMkDuration = jMarket.getString("duration");
      JSONObject jDelay = jAD.getJSONObject("delay");
      String strDMax = jDelay.getString("max");
      String strDMin = jDelay.getString("min");
      String strDStep = jDelay.getString("step");
      JSONObject jConfig = jObject.getJSONObject("config");
      String strCommentCnt = jConfig.getString("comments_to_display");
      // optInt falls back to 300 when the key is missing or not a number, so this is the one
      // config value that can't fail init.
      int autoSuggestDelay = jConfig.optInt("auto_suggest_delay", 300);
      DealsManager.getInstance().autoSuggestDelay = autoSuggestDelay;

      // get Aisle Information
      JSONArray jArrayAisles = jObject.getJSONArray("coupon_aisles");
      ArrayList<Aisle> aislesParam = new ArrayList<Aisle>();
      // Aisles are copied in reply order with no header row.
      for (int i = 0; i < jArrayAisles.length(); i++) {
        JSONObject jAisles = jArrayAisles.getJSONObject(i);
        String strID = jAisles.getString("ID");
        String strTitle = jAisles.getString("TITLE");
        String strCount = jAisles.getString("COUPON_COUNT");

        // Save Aisle
        Aisle aisle = new Aisle(strID, strTitle, strCount);
        aislesParam.add(aisle);
      }
      DealsManager.getInstance().aislesParam = aislesParam;

      // get PlaceType Information
      JSONArray jArrayPlaces = jObject.getJSONArray("place_types");
      ArrayList<PlaceType> placeTypeParam = new ArrayList<PlaceType>();
      // Only replies with more than one entry get a list: 3 place types give 4 rows with the
      // header at index 0, while 1 or 0 give an empty list.
      if (jArrayPlaces.length() > 1) {
        // Add Header for Place Type
        PlaceType placer = new PlaceType();
        placer.bHeader = true;
        placeTypeParam.add(0, placer);

        for (int i = 0; i < jArrayPlaces.length(); i++) {
          JSONObject jPlaces = jArrayPlaces.getJSONObject(i);
          String strSicCode = jPlaces.getString("SIC_CODE");
          String strName = jPlaces.getString("NAME");
          // Save Place Type
          PlaceType place = new PlaceType(strSicCode, strName);
          placeTypeParam.add(place);
        }
      }
      DealsManager.getInstance().placeTypeParam = placeTypeParam;

      // get DealType Information
      JSONArray jArrayDeals = jObject.getJSONArray("deal_types");
      ArrayList<DealType> dealTypeParam = new ArrayList<DealType>();
      // Same rule as place types: 2 deal types yield 3 rows with a header first, and a single type
      // yields none.
      if (jArrayDeals.length() > 1) {
        // Add Header for Deal Type
        DealType dealer = new DealType();
        dealer.bHeader = true;
        dealTypeParam.add(0, dealer);

        for (int i = 0; i < jArrayDeals.length(); i++) {
          JSONObject jDeals = jArrayDeals.getJSONObject(i);
          String strDealID = jDeals.getString("ID");
          String strType = jDeals.getString("TYPE");
          // Save Deal Type
          DealType deal = new DealType(strDealID, strType);
          dealTypeParam.add(deal);
        }
      }
      DealsManager.getInstance().dealTypeParam = dealTypeParam;
      // Save PlayerUDID
      SessionStore.save(getApplicationContext(), "player_uuid", strPlayerUDID);
      bRet = true;

    } catch (Exception e) {
    }
    return bRet;
  }

  /**
   * Builds the nearby request with the current coordinates and paging. It returns null when the
   * stored player id is empty, and null when building the JSON throws.
   */
  private String buildNearbyPostData(boolean isPull) {
    String strPostData = null;
    String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
    String strLatitude = Double.toString(latitude);
    String strLongitude = Double.toString(longitude);
    String strStart;
    String strSize;

    // Paging follows the stored list size: with 20 stores loaded, start is 21 and size is 40; with
    // none loaded, start is 1 and size is 20, or 100000 when isPull is true.
    if (nearbyDealsParam.size() > 0) {
      int iBasic = nearbyDealsParam.size();
      strStart = Integer.toString(iBasic + 1);
      strSize = Integer.toString(iBasic + 20);
    } else {
      if (isPull) {
        strStart = "1";
        strSize = "100000";
      } else {
        strStart = "1";
        strSize = "20";
      }
    }
    if (!strPlayerUDID.equals("")) {
      try {
        JSONObject jObjectRoot = new JSONObject();
        JSONObject jObjectPlayer = new JSONObject();
        jObjectPlayer.put("player_uuid", strPlayerUDID);
        JSONObject jObjectLocation = new JSONObject();
        jObjectLocation.put("lat", strLatitude);
        jObjectLocation.put("lon", strLongitude);
        JSONObject jObjectPage = new JSONObject();
        jObjectPage.put("start", strStart);
        jObjectPage.put("size", strSize);
        jObjectRoot.put("player", jObjectPlayer);
        jObjectRoot.put("location", jObjectLocation);
        jObjectRoot.put("page_details", jObjectPage);
        strPostData = jObjectRoot.toString();

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return strPostData;
  }

  /**
   * Same paging rule as the nearby body, without location: 40 stores loaded give start 41 and size
   * 60.
   */
  private String buildLatestPostData(boolean isPull) {
    String strPostData = null;
    String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
    String strStart;
    String strSize;

    if (latestDealsParam.size() > 0) {
      int iBasic = latestDealsParam.size();
      strStart = Integer.toString(iBasic + 1);
      strSize = Integer.toString(iBasic + 20);
    } else {
      if (isPull) {
        strStart = "1";
        strSize = "100000";
      } else {
        strStart = "1";
        strSize = "20";
      }
    }

    if (!strPlayerUDID.equals("")) {
      try {
        JSONObject jObjectRoot = new JSONObject();
        JSONObject jObjectPlayer = new JSONObject();
        jObjectPlayer.put("player_uuid", strPlayerUDID);
        JSONObject jObjectPage = new JSONObject();
        jObjectPage.put("start", strStart);
        jObjectPage.put("size", strSize);
        jObjectRoot.put("player", jObjectPlayer);
        jObjectRoot.put("page_details", jObjectPage);
        strPostData = jObjectRoot.toString();

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return strPostData;
  }

  /**
   * Popular deals come in one request starting at 1 with size 1000000, so this list has no paging.
   */
  private String buildPopularPostData() {
    String strPostData = null;
    String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");

    String strStart = "1";
    String strSize = "1000000";
    if (!strPlayerUDID.equals("")) {

      try {
        JSONObject jObjectRoot = new JSONObject();
        JSONObject jObjectPlayer = new JSONObject();
        jObjectPlayer.put("player_uuid", strPlayerUDID);
        JSONObject jObjectPage = new JSONObject();
        jObjectPage.put("start", strStart);
        jObjectPage.put("size", strSize);
        jObjectRoot.put("player", jObjectPlayer);
        jObjectRoot.put("page_details", jObjectPage);
        strPostData = jObjectRoot.toString();

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return strPostData;
  }

  /**
   * Runs on the main thread, since it hides the loader view and notifies the adapter. It appends
   * the page to the existing nearby list; an exception before addAll leaves the list unchanged.
   */
  private void parseNearBy(String strBasic) {
    try {
      ArrayList<Store> stores;

      JSONObject jObject = new JSONObject(strBasic);
      JSONArray jArrayDeals = jObject.getJSONArray("deals");
      stores = Utils.parseStores(jArrayDeals, "cat_nearby");
      nearbyDealsParam.addAll(stores);
      // A page of fewer than 20 means the end: 7 stores hide the loader and stop paging, while 20
      // keep it going.
      if (stores.size() < 20) {
        // Only the loader part inside the footer is hidden; the footer view stays attached to the
        // list.
        mNLoaderView.setVisibility(View.GONE);
        moreNearbyAvailable = false;
      } else {
        moreNearbyAvailable = true;
      }

      if (m_nearby_adapter != null) {
        m_nearby_adapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as parseNearBy for the latest list: it appends the page, stops paging after a short page,
   * and needs the main thread.
   */
  private void parseLatest(String strBasic) {
    try {
      ArrayList<Store> stores;

      JSONObject jObject = new JSONObject(strBasic);
      JSONArray jArrayDeals = jObject.getJSONArray("deals");
      stores = Utils.parseStores(jArrayDeals, "cat_latest");
      latestDealsParam.addAll(stores);
      if (stores.size() < 20) {
        mLLoaderView.setVisibility(View.GONE);
        moreLatestAvailable = false;
      } else {
        moreLatestAvailable = true;
      }

      if (m_latest_adapter != null) {
        m_latest_adapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the favorites rows in a fixed order: a favorites header, the favorite stores, one
   * footer row per saved search, then the popular list with its own header. Example: 2 stores, 1
   * search and 3 popular deals give 1 + 2 + 1 + 4 = 8 rows. Any exception is swallowed.
   */
  private void buildFavorites() {
    try {
      favoritesDealsParam.clear();

      // Add favorites header element, stores, searches
      favStores = DealsManager.getInstance().favoriteStores;

      Store favDealsHeader = new Store();
      favDealsHeader.bIsHeader = true;
      // The "1" flag makes the adapter label this header "My Favorites".
      favDealsHeader.strFavorite = "1";
      favoritesDealsParam.add(favDealsHeader);

      favoritesDealsParam.addAll(favStores);

      // add searches
      ArrayList<String> terms = DealsManager.getInstance().favoriteSearches;
      favSearches.clear();
      for (int i = 0; i < terms.size(); i++) {
        String searchterm = terms.get(i);
        favSearches.add(searchterm);

        Store pd = new Store();
        // Footer rows carry only a search term in strKey; clicking one opens search with that
        // term.
        pd.bIsFooter = true;
        pd.strFavorite = "1";
        pd.strKey = searchterm;
        favoritesDealsParam.add(pd);
      }

      // The popular list already starts with its own header from parsePopular, so no header is
      // added here.
      favoritesDealsParam.addAll(popularDealsParam);

      // refresh the list
      if (favoritesDealsParam.size() > 0) {
        m_favorites_adapter.notifyDataSetChanged();
        _lsvFavoritesDeals.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        _lsvFavoritesDeals.setVisibility(View.VISIBLE);
        _linearFNoDeals.setVisibility(View.GONE);
      } else {
        _lsvFavoritesDeals.setVisibility(View.GONE);
        _linearFNoDeals.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Replaces the popular list and puts a header with flag "0" first, which the favorites adapter
   * labels "Popular". If parsing throws before the assignment, the previous list stays.
   */
  private void parsePopular(String strBasic) {
    try {
      popularDealsParam = Utils.parseStores(new JSONObject(strBasic).getJSONArray("deals"), "cat_popular");
      Store popDealsHeader = new Store();
      popDealsHeader.bIsHeader = true;
      popDealsHeader.strFavorite = "0";
      popularDealsParam.add(0, popDealsHeader);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces every list but favoritesDealsParam with a new empty one and reloads from the current
   * location. The nearby and latest adapters are rebuilt on the new lists when their loads finish;
   * the favorites adapter stays bound to its list, which buildFavorites refills in place.
   */
  public void onRefreshWhole() {
    nearbyDealsParam = new ArrayList<Store>();
    latestDealsParam = new ArrayList<Store>();
    popularDealsParam = new ArrayList<Store>();
    favStores = new ArrayList<Store>();
    favSearches = new ArrayList<String>();
    // Reloads through the same path as init, so location updates are requested again as well.
    startSearchToCurrentLocation();
  }

  /**
   * A footer row opens the search screen with its saved term. Otherwise the store becomes
   * DealsManager.currentStore, and deals plus printable ids pick the screen: exactly 1 deal opens
   * a single-coupon screen, any other count of 1 or more opens the store screen, and 0 does
   * nothing.
   */
  public void onListItemClick(Store store) {
    if (store != null) {
      if (store.bIsFooter) {
        onSearch(store.strKey);
      } else {
        DealsManager.getInstance().currentStore = store;

        ArrayList<Deal> item = store.getDeal();
        int iDeals = 0;
        // Worked cases: 1 deal and no printables give iDeals 1 and open a single-coupon screen; 1
        // deal and 1 printable give 2 and open the store screen.
        if (item != null) iDeals = item.size();
        if (store.getPrintableIds() != null) iDeals += store.getPrintableIds().size();
        // A lone printable has no deal to open, so it goes to the store screen with its aisle.
        if (iDeals == 1 && item != null && item.size() == 1) {
          String imageUrl = item.get(0).getImageUrl();
          // A deal with no image opens the nearby coupon screen under code 400; one with an image
          // opens the latest coupon screen under code 300; both open at position "0".
          if (imageUrl == null || imageUrl.equals("")) {
            Intent intent = new Intent(this, NearbyCouponsActivity.class);
            intent.putExtra("Position", Integer.toString(0));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 400);
          } else {
            Intent intent = new Intent(this, LatestCouponsActivity.class);
            intent.putExtra("Position", Integer.toString(0));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 300);
          }
        } else if (iDeals > 0) {
          Intent intent = new Intent(this, StoreActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivityForResult(intent, 200);
        }
      }
    }
  }

  /**
   * Shows the spinner only when it isn't already up, so repeated calls don't stack dialogs.
   */
  public void onShowDialog() {
      if (mSpinner.isShowing() == false) mSpinner.show();
  }

  /**
   * Cancels only a showing spinner, so extra hide calls do nothing.
   */
  public void onHideDialog() {
    if (mSpinner.isShowing()) mSpinner.cancel();
  }

  /**
   * getActiveNetworkInfo returns null when no network is active; the resulting
   * NullPointerException is caught, so the method returns false in that case too.
   */
  public Boolean isNetWorking() { // Check network state
    Boolean isNetEnable = false;
    try {
      ConnectivityManager ConnectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = ConnectionManager.getActiveNetworkInfo();
      if (netInfo.isConnected()) isNetEnable = true;
      else isNetEnable = false;
    } catch (Exception e) {
      isNetEnable = false;
      e.printStackTrace();
    }
    return isNetEnable;
  }


  // Adapter Class
  private class StoreAdapter extends ArrayAdapter<Store> {
    /**
     * ArrayAdapter keeps the passed list itself, so appends by the parse methods appear after
     * notifyDataSetChanged. The resource id isn't used for drawing because getView inflates
     * deal_row itself, which is why the nearby list can pass 0.
     */
    public StoreAdapter(Context context, int textViewResourceId, ArrayList<Store> items) {
      super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // A recycled row is reused as is; only a missing one is inflated.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.deal_row, null);
      }
      final Store dealItem = getItem(position);
      // The listener is replaced on every bind, because a recycled row still holds the click
      // target of the store it showed before.
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onListItemClick(dealItem);
        }
      });
      if (dealItem != null) {
        ImageView _imgDealLogo = (ImageView) v.findViewById(R.id.Deal_Logo);
        TextView _txtCompName = (TextView) v.findViewById(R.id.Company_Name);
        _txtCompName.setTypeface(Bold);
        TextView _txtHeadLine = (TextView) v.findViewById(R.id.Deal_Description);
        _txtHeadLine.setTypeface(Regular);
        TextView _txtDealNum = (TextView) v.findViewById(R.id.Deal_Number);
        _txtDealNum.setTypeface(Bold);
        String strCompName = dealItem.getCompName();
        String strImageUrl = dealItem.getIconUrl();
        if (strImageUrl == null) strImageUrl = "";
        ArrayList<Deal> item = dealItem.getDeal();
        String strDescription;
        String strDealNumber;
        // The headline is taken from the first deal; a store with no deals shows none.
        if (item != null && item.size() > 0) {
          strDescription = item.get(0).getHeadLine();
          strDealNumber = Integer.toString(item.size());
          // With printables the count adds them to the deals: 3 deals and 2 printables show "5".
          if (dealItem.getPrintableIds() != null) {
            int count = item.size() + dealItem.getPrintableIds().size();
            strDealNumber = Integer.toString(count);
          }
        } else {
          strDescription = null;
          strDealNumber = "0";
        }

        // Display the image retrieved from the server
        _imgLoader.DisplayImage(strImageUrl, _imgDealLogo);
        if (strCompName != null) _txtCompName.setText(strCompName);
        else _txtCompName.setText("");
        if (strDescription != null) _txtHeadLine.setText(strDescription);
        else  _txtHeadLine.setText("");
        if (strDealNumber != null) _txtDealNum.setText(strDealNumber);
        else  _txtDealNum.setText("");
      }
      return v;
    }
  }

  // Adapter Class
  private class FavoritesAdapter extends ArrayAdapter<Store> {
    /**
     * Built once in onCreate on favoritesDealsParam; like StoreAdapter it inflates its own row
     * layout in getView.
     */
    public FavoritesAdapter(Context context, int textViewResourceId, ArrayList<Store> items) {
      super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.favorites_deal_row, null);
      }

      // Every bind sets the header, body and footer visibility, since a recycled row may come from
      // any of the three row kinds.
      final Store dealItem = getItem(position);
      if (dealItem != null) {
        LinearLayout llBody = (LinearLayout) v.findViewById(R.id.Favorites_Cell_LinerLayout);

        // header
        _linearHeader = (LinearLayout) v.findViewById(R.id.Header_LinerLayout);
        _txtHeader = (TextView) v.findViewById(R.id.Header_Name);
        _txtHeader.setTypeface(Bold);

        _imgDealLogo = (ImageView) v.findViewById(R.id.Favorites_Deal_Logo);
        _txtCompName = (TextView) v.findViewById(R.id.Favorites_Company_Name);
        _txtCompName.setTypeface(Bold);
        _txtHeadLine = (TextView) v.findViewById(R.id.Favorites_Deal_Description);
        _txtHeadLine.setTypeface(Regular);
        _txtDealNum = (TextView) v.findViewById(R.id.Favorites_Deal_Number);
        _txtDealNum.setTypeface(Bold);

        // favorite footer
        _linearFooter = (LinearLayout) v.findViewById(R.id.Footer_Cell_LinerLayout);
        _linearFooterLogo = (LinearLayout) v.findViewById(R.id.Footer_Cell_Logo);
        _linearFooterSearch = (LinearLayout) v.findViewById(R.id.Footer_Cell_Search);
        _txtFooterLabel = (TextView) v.findViewById(R.id.Footer_Text);

        _txtFooterLabel.setTypeface(Regular);
        _txtFooterSearch = (TextView) v.findViewById(R.id.Footer_Search_Key);
        _txtFooterSearch.setTypeface(Bold);

        _linearFooterDefault = (LinearLayout) v.findViewById(R.id.Footer_Cell_Default);
        _txtFooterDefault1 = (TextView) v.findViewById(R.id.Footer_Default_Text1);
        _txtFooterDefault1.setTypeface(Bold);
        _txtFooterDefault2 = (TextView) v.findViewById(R.id.Footer_Default_Text2);
        _txtFooterDefault2.setTypeface(Bold);
        _txtFooterDefault3 = (TextView) v.findViewById(R.id.Footer_Default_Text3);
        _txtFooterDefault3.setTypeface(Bold);

        String strCompName = dealItem.getCompName();
        String isFavorite = dealItem.getFavorite();
        String strImageUrl = dealItem.getChainImage();
        String strDescription;
        String strDealNumber;
        if (strImageUrl == null) strImageUrl = "";
        ArrayList<Deal> item = dealItem.getDeal();
        int iDeals = 0;
        if (item != null) iDeals = item.size();
        // Printables count even when there are no deals, so this count can be nonzero for a store
        // without deals.
        if (dealItem.getPrintableIds() != null) iDeals += dealItem.getPrintableIds().size();
        if (item != null && item.size() > 0) {
          strDescription = item.get(0).getHeadLine();
          strDealNumber = Integer.toString(iDeals);
        } else {
          strDescription = null;
          strDealNumber = Integer.toString(iDeals);
        }

        // Display the image retrieved from the server
        _imgLoader.DisplayImage(strImageUrl, _imgDealLogo);

        // Header and footer are hidden first, and each branch below then makes its own parts
        // visible.
        _linearHeader.setVisibility(View.GONE);
        _linearFooter.setVisibility(View.GONE);

        // The favorite flag picks the header label; it must be non-null for every row, or equals
        // throws.
        if (isFavorite.equals("1"))
          _txtHeader.setText("My Favorites");
        else
          _txtHeader.setText("Popular");

        if (dealItem.bIsHeader) {
          // The favorites header with no favorite stores also shows the default block, explaining
          // the empty state in place of store rows.
          if (favStores.size() == 0 && isFavorite.equals("1")) {
            _linearHeader.setVisibility(View.VISIBLE);
            llBody.setVisibility(View.GONE);
            _linearFooter.setVisibility(View.VISIBLE);
            _linearFooterLogo.setVisibility(View.GONE);
            _linearFooterSearch.setVisibility(View.GONE);
            _linearFooterDefault.setVisibility(View.VISIBLE);

          } else {
            _linearHeader.setVisibility(View.VISIBLE);
            llBody.setVisibility(View.GONE);
            _linearFooter.setVisibility(View.GONE);
            _linearFooterDefault.setVisibility(View.GONE);
          }
        } else if (dealItem.bIsFooter) {
          _linearHeader.setVisibility(View.GONE);
          llBody.setVisibility(View.GONE);
          _linearFooter.setVisibility(View.VISIBLE);
          _linearFooterLogo.setVisibility(View.VISIBLE);
          _linearFooterSearch.setVisibility(View.VISIBLE);
          _linearFooterDefault.setVisibility(View.GONE);
          _linearFooter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              onListItemClick(dealItem);
            }
          });
          if (dealItem.strKey != null) _txtFooterSearch.setText(dealItem.strKey);
          else _txtFooterSearch.setText("");

        } else {
          _linearHeader.setVisibility(View.GONE);
          llBody.setVisibility(View.VISIBLE);
          _linearFooter.setVisibility(View.GONE);

          llBody.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              onListItemClick(dealItem);
            }
          });
        }
        if (strCompName != null) _txtCompName.setText(strCompName);
        else _txtCompName.setText("");

        if (strDescription != null) _txtHeadLine.setText(strDescription);
        else  _txtHeadLine.setText("");

        if (strDealNumber != null) _txtDealNum.setText(strDealNumber);
        else  _txtDealNum.setText("");

      }
      return v;
    }// getView ends
  }

  // "Load more" footer views for each list
  private void setNearbyFooterItem(Context c) {
    LayoutInflater inf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mNFooterView = inf.inflate(R.layout.footer, null);
    _txtFooter = (TextView) mNFooterView.findViewById(R.id.Load_More_TextView);
    _txtFooter.setTypeface(Bold);
    mNLoaderView =  (View) mNFooterView.findViewById(R.id.Load_More_LinearLayout);
  }

  /**
   * Same as the nearby footer, for the latest list.
   */
  private void setLatestFooterItem(Context c) {
    LayoutInflater inf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mLFooterView = inf.inflate(R.layout.footer, null);
    _txtFooter = (TextView) mLFooterView.findViewById(R.id.Load_More_TextView);
    _txtFooter.setTypeface(Bold);
    mLLoaderView = (View) mLFooterView.findViewById(R.id.Load_More_LinearLayout);
  }

  private void setFavoritesFooterItem(Context c) {
    LayoutInflater inf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mFFooterView = inf.inflate(R.layout.footer, null);
    _txtFooter = (TextView) mFFooterView.findViewById(R.id.Load_More_TextView);
    _txtFooter.setTypeface(Bold);
    mFLoaderView = (View) mFFooterView.findViewById(R.id.Load_More_LinearLayout);
    // The favorites loader is hidden from the start, since that list never loads more pages.
    mFLoaderView.setVisibility(View.GONE);
  }

  @Override
  public void onLowMemory() {
    // Only requests a collection before the platform's own handling; the runtime may ignore it.
    System.gc();
    super.onLowMemory();
  }

  @Override
  public void finish() {
    // Cancels the animation timer so its task no longer posts frames once the screen is closing.
    super.finish();
    if (scissorTimer != null) {
      scissorTimer.cancel();
      scissorTimer = null;
    }
  }

  @Override
  protected void onDestroy() {
    // The banner is destroyed and the hide timer cancelled before super, so no timer task fires
    // against a torn-down banner.
    mBanner.destroy();
      if (viewAdTimer != null) {
      viewAdTimer.cancel();
      viewAdTimer = null;
    }
    super.onDestroy();
  }

  public void onShowScissor() {
    // Changes frame every 100 ms after an initial 100 ms delay, so a full four-frame cycle takes
    // 400 ms.
    scissorTimer = new Timer();
    scissorTimer.scheduleAtFixedRate(new ScissorTimerTask(), 100, 100);
  }

  public void onHideScissor() {
    // Called from the main thread by the latest loader, so the image is hidden at once; the timer
    // is then cancelled so no further frame posts arrive.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        _imgScissor.setVisibility(View.GONE);
      }
    });
    if (scissorTimer != null) {
      scissorTimer.cancel();
      scissorTimer = null;
    }
  }

  // Mopub Ad Function
  private void onViewMopub() {
    // OnAdLoaded runs when the ad arrives and starts the banner's show and hide cycle.
    mBanner.loadAd();
  }

  // Cycles the scissor loading animation frames
  public class ScissorTimerTask extends TimerTask {
    /**
     * The constructor runs on the thread calling onShowScissor, the main thread in onCreate, so it
     * can show the image directly.
     */
    public ScissorTimerTask() {
      _imgScissor.setVisibility(View.VISIBLE);
    }

    @Override
    public void run() {
      // Runs on the timer thread; frame changes are posted to the main thread, while iScissor is
      // read and written only here. It steps 4 to 1 to 2 to 3 to 4, showing frames 1, 2, 3, 4 in
      // turn.
      if (iScissor == 1) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _imgScissor.setImageResource(R.drawable.scissors2);

          }
        });
        iScissor = 2;
      } else if (iScissor == 2) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _imgScissor.setImageResource(R.drawable.scissors3);
          }
        });
        iScissor = 3;
      } else if (iScissor == 3) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _imgScissor.setImageResource(R.drawable.scissors4);

          }
        });
        iScissor = 4;
      } else if (iScissor == 4) {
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

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Fires when the last row is visible: first 15, visible 6 and total 21 give 21 >= 21, so a
    // page loads. The total includes the header row and any footer.
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
    if (totalItemCount > 0 && loadMore) {
      if (view == _lsvDeals) {
        if (mNFooterView != null && moreNearbyAvailable) {
          // Cleared before the thread starts, so scroll events arriving during the request don't
          // start another one.
          moreNearbyAvailable = false;

          new Thread(new Runnable() {
            public void run() {
              String strUrl = Constants.getApiHost() + "deals/nearby";
              String strData = buildNearbyPostData(false);
              // The server call runs off the main thread; only parsing and the adapter update go
              // back to it.
              final String strDealsData = _apis.callServer(strUrl, strData);

              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // A null reply skips parsing, so the flag stays false and this list requests no
                  // further pages.
                  if (strDealsData != null) parseNearBy(strDealsData);
                  m_nearby_adapter.notifyDataSetChanged();
                }
              });
            }
          }).start();
        }

      } else if (view == _lsvLatestDeals) {
        // Same guard and flow as the nearby branch, for the latest list.
        if (mLFooterView != null && moreLatestAvailable) {
          moreLatestAvailable = false;

          new Thread(new Runnable() {
            public void run() {
              String strLatestUrl = Constants.getApiHost() + "deals/latest";
              String strLatestData = buildLatestPostData(false);
              final String strLatestDealsData = _apis.callServer(strLatestUrl, strLatestData);

              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (strLatestDealsData != null) parseLatest(strLatestDealsData);
                  m_latest_adapter.notifyDataSetChanged();
                }
              });
            }
          }).start();
        }

      } else if (view == _lsvFavoritesDeals) {
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void OnAdLoaded(MoPubView m) {
    // Slides the banner up from one own height below its place over 500 ms.
    Animation bottomToTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    bottomToTop.setDuration(500);
    _relMopub.setAnimation(bottomToTop);
    _relMopub.setVisibility(View.VISIBLE);
    // Any running hide timer is cancelled first so only one repeats at a time.
    if (viewAdTimer != null) {
      viewAdTimer.cancel();
      viewAdTimer = null;
    }

    int iInterval = DealsManager.getInstance().getMopubInterval();
    viewAdTimer = new Timer();
    // The interval from DealsManager is used as both delay and period in milliseconds, and it must
    // be positive or Timer throws.
    viewAdTimer.scheduleAtFixedRate(new HideMopubTimerTask(), iInterval, iInterval);
    _linearAdClose.setVisibility(View.VISIBLE);
  }

  @Override
  public void OnAdPresentedOverlay(MoPubView m) {
  }

  public class HideMopubTimerTask extends TimerTask {
    public HideMopubTimerTask() {
    }

    @Override
    public void run() {
      // Runs on the timer thread, so the animation and visibility changes are posted to the main
      // thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Animation topToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
          topToBottom.setDuration(500);
          _relMopub.setAnimation(topToBottom);
          _relMopub.setVisibility(View.GONE);
          topToBottom.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {}
            public void onAnimationRepeat(Animation arg0) {}
            public void onAnimationEnd(Animation arg0) {
              _relMopub.setVisibility(View.GONE);
            }
          });
        }
      });
    }
  }

  /**
   * Runs on the thread started by pointToCurrentLocation and only starts further work: one thread
   * each for latest, nearby and popular, plus two DealsManager requests. The three replies reach
   * the main thread in whatever order the calls finish.
   */
  public class LoadCurrentLocationRunnable implements Runnable {
    public void run() {
      new Thread(new Runnable() {
        public void run() {
          String strLatestUrl = Constants.getApiHost() + "deals/latest";
          String strLatestData = buildLatestPostData(false);
          final String strLatestDealsData = _apis.callServer(strLatestUrl, strLatestData);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (strLatestDealsData != null) parseLatest(strLatestDealsData);
              // The loading animation is tied to the latest reply alone; the nearby and popular
              // loads may still be running.
              onHideScissor();
              if (latestDealsParam != null) {
                // A footer is added only when the first page is full (20 or more); a shorter page
                // means nothing more to load. One added by an earlier load is taken off first.
                if (latestDealsParam.size() > 0 && latestDealsParam.size() >= 20) {
                  _lsvLatestDeals.removeFooterView(mLFooterView);
                  _lsvLatestDeals.addFooterView(mLFooterView);
                }
                // A new adapter is bound because onRefreshWhole may have replaced the list object
                // since the last bind.
                m_latest_adapter = new StoreAdapter(DealsActivity.this, R.layout.deal_row, latestDealsParam);
                _lsvLatestDeals.setAdapter(m_latest_adapter);
                m_latest_adapter.notifyDataSetChanged();
                iTotalCount = latestDealsParam.size();
                if (iTotalCount > 0) {
                  _lsvLatestDeals.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                  _lsvLatestDeals.setVisibility(View.VISIBLE);
                  _linearLNoDeals.setVisibility(View.GONE);
                } else {
                  _lsvLatestDeals.setVisibility(View.GONE);
                  _linearLNoDeals.setVisibility(View.VISIBLE);
                }

              } else {
                _lsvLatestDeals.setVisibility(View.GONE);
                _linearLNoDeals.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }).start();

      new Thread(new Runnable() {
        public void run() {
          String strUrl;
          String strData = null;
          // With no provider there is no wait and no request; data stays null and the list is
          // shown empty unless it already has stores.
          if (bestProvider != null) {
            int iCount = 0;
            // Polls once a second for a fix, at most 5 times, so the nearby request waits up to
            // about 5 seconds before giving up.
            while (location == null && iCount < 5 && !bCancel) {
              iCount++;
              try {
                Thread.sleep(1000);
              } catch (Exception e) {
              }
              location = lm.getLastKnownLocation(bestProvider);
            }
            if (location != null) {
              longitude = location.getLongitude();
              latitude = location.getLatitude();
              DealsManager.getInstance().currentLatitude = latitude;
              DealsManager.getInstance().currentLongitude = longitude;

              strUrl = Constants.getApiHost() + "deals/nearby";
              strData = buildNearbyPostData(false);
              // strData is reused to hold the reply, which the main thread then parses.
              strData = _apis.callServer(strUrl, strData);
            }
          }
          final String data = strData;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (data != null) parseNearBy(data);
              if (nearbyDealsParam != null) {
                if (nearbyDealsParam.size() > 0 && nearbyDealsParam.size() >= 20) {
                  _lsvDeals.removeFooterView(mNFooterView);
                  _lsvDeals.addFooterView(mNFooterView);
                }
                // The nearby adapter is rebuilt on the current list for the same reason as the
                // latest one; resource id 0 is never used for drawing.
                m_nearby_adapter = new StoreAdapter(DealsActivity.this, 0, nearbyDealsParam);
                _lsvDeals.setAdapter(m_nearby_adapter);
                m_nearby_adapter.notifyDataSetChanged();
                iTotalCount = nearbyDealsParam.size();
                if (iTotalCount > 0) {
                  _lsvDeals.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                  _lsvDeals.setVisibility(View.VISIBLE);
                  _linearNNoDeals.setVisibility(View.GONE);
                } else {
                  _lsvDeals.setVisibility(View.GONE);
                  _linearNNoDeals.setVisibility(View.VISIBLE);
                }
              } else {
                _lsvDeals.setVisibility(View.GONE);
                _linearNNoDeals.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }).start();

      // Favorite + popular deals
      DealsManager.getInstance().requestFavoritesAsync();
      // Fetches popular deals and rebuilds favorites on the main thread once they arrive, so the
      // popular part of the favorites list appears only after this reply.
      new Thread(new Runnable() {
        public void run() {
          String strPopularUrl = Constants.getApiHost() + "deals/popular";
          String strPopularData = buildPopularPostData();
          final String strPopularDealsData = _apis.callServer(strPopularUrl, strPopularData);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (strPopularDealsData != null) parsePopular(strPopularDealsData);
              buildFavorites();
            }
          });
        }
      }).start();

      // Get all printables
      DealsManager.getInstance().updatePrintableCache();
    }
  }
}
