/*
 * Runs a deal search screen: typing fetches server suggestions, and submitting fetches four result
 * sections (nearby, latest, popular, favorites) that are flattened into one list with header and
 * "View more" rows. Tapping a "View more" row pages through that one section in a second list.
 * Network calls run on plain threads that fill shared list fields, then either send a
 * string-tagged Message to handler or queue work with runOnUiThread, where adapters are rebuilt
 * and panels switched. A filter panel over place and deal types held by DealsManager adds the
 * checked codes to requests once applied. Scissor frames cycle while a search runs, and the
 * section shortcuts return an iShowMode result to the caller.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.anim.Rotate3dAnimation;
import com.nortafen.extra2.api.ServerApi;
import com.nortafen.extra2.common.Constants;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.common.SessionStore;
import com.nortafen.extra2.common.Utils;
import com.nortafen.extra2.image.ImageLoader;
import com.nortafen.extra2.model.Deal;
import com.nortafen.extra2.model.DealType;
import com.nortafen.extra2.model.PlaceType;
import com.nortafen.extra2.model.Store;
import com.nortafen.extra2.model.Suggestion;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity 
{
	/**
	 * Adapter of the more-deals list; a new one is made each time a section footer row is tapped
	 * and bound to that section's list.
	 */
	public MoreAdapter m_more_adapter;
	/**
	 * Rebuilt by every Init message from totalDealsParam; onRefresh calls it directly, so it must
	 * exist before onRefresh runs.
	 */
	public SearchAdapter m_search_adapter;
	public SuggestionAdapter m_suggestion_adapter;
	public WhereAdapter m_where_adapter;
	public WhatAdapter m_what_adapter;
	public ImageLoader _imgLoader;
	
	private FrameLayout _searchRoot = null;
	private LinearLayout _linearNearby = null;
	private LinearLayout _linearLatest = null;
	private LinearLayout _linearFavorites = null;
	/**
	 * _linearBefore holds the input bar and _linearAfter the bar showing the submitted term; code
	 * shows one of the two. The body panels _linearDefault, _linearResult, _linearMoreDeals and
	 * _linearFilterCell are switched so that mostly one is visible.
	 */
	private LinearLayout _linearBefore = null;
	private LinearLayout _linearAfter = null;
	private EditText _edtSearch = null;
	private ImageView _imgClose = null;
	private ImageView _imgBack = null;
	private TextView _txtNearby = null;
	private TextView _txtLatest = null;
	private TextView _txtPopular = null;
	private TextView _txtFavorites = null;
	private ImageView _imgAfterClose = null;
	private ImageView _imgFavorites = null;
	private ImageView _imgFilter = null;
	private TextView _txtPrefix = null;
	private TextView _txtSearchWord = null;
	public LinearLayout _linearDefault = null;
	public LinearLayout _linearResult = null;
	private LinearLayout _linearSearchHeader = null;
	private LinearLayout _searchResultFiltered = null;
	private TextView _txtSearchHeaderName = null;
	private LinearLayout _linearSearchCell = null;
	private ImageView _imgSearchLogo = null;
	private TextView _txtSearchName = null;
	private TextView _txtSearchDescription = null;
	private TextView _txtSearchNumber = null;
	private LinearLayout _linearEmpty = null;
	private TextView _txtNoDeals = null;
	private ImageView _imgScissor = null;
		
	private LinearLayout _linearSearchNoDeals = null;
	private LinearLayout _linearSearchMore = null;
	private TextView _txtSearchMore = null;
	public LinearLayout _linearMoreDeals = null;
	private ListView _lsvMoreDeals = null;
	private LinearLayout _linearNoMore = null;	
	private TextView _txtNoMore = null;
	private View mFooterView = null;
	private TextView _txtFooter = null;
	private LinearLayout _linearNotification = null;
	private TextView _txtNotification = null;
	private LinearLayout _linearFilterCell = null;
	private TextView _txtFilterWhere = null;
	private TextView _txtFilterWhat = null;
	private ListView _lsvWhereFilter = null;
	private ListView _lsvWhatFilter = null;
	private LinearLayout _linearFilterCond = null;
	private TextView _txtFilterCond = null;
	
	private LinearLayout _linearSuggestion = null;
	private ListView _lsvSuggestion = null;
	private TextView _txtSuggestion = null;
	private LinearLayout _linearWhereHeader = null;
	private LinearLayout _linearWhereBody = null;
	private LinearLayout _linearWhatHeader = null;
	private LinearLayout _linearWhatBody = null;
	private TextView _txtWhereHeader = null;
	private TextView _txtWhatHeader = null;
	private LinearLayout _linearWhatFilterCond = null;
	private TextView _txtWhatFilterCond = null;
	private Typeface Bold = null;
	private Typeface Regular = null;
	/**
	 * Tracks the star icon: set true by a favourite tap or by the Init handler when the term is
	 * among searchParam, and false only by a second tap.
	 */
	private boolean bFavChecked = false;
	private ListView _lsvSearchDeals = null;
	private TextView _txtSearchDeals = null;
	
	private Utils _utils = null;
	private ServerApi _apis = null;
	/**
	 * Holds only the most recently started worker thread; starting a new one does not stop the
	 * previous one.
	 */
	private Thread fetchThread = null;
	private AlertDialog.Builder altdlgAlertDialog = null;
	private Dialog mSpinner = null;
	/**
	 * Raw response body written by the search and more-deals worker threads before parsing.
	 */
	private String strSearchData = null;
	private String strSuggestionData = null;
	/**
	 * Row count of whichever list was bound last, the search list or the more-deals list.
	 */
	private int iTotalCount = 0;
	/**
	 * Section lists replaced by parseSearch; after a full parse each starts with a header row at
	 * index 0, followed by its stores.
	 */
	public ArrayList<Store> nearbySearchDealsParam = new ArrayList<Store>();
	public ArrayList<Store> latestSearchDealsParam = new ArrayList<Store>();
	public ArrayList<Store> popularSearchDealsParam = new ArrayList<Store>();
	public ArrayList<Store> favoritesSearchDealsParam = new ArrayList<Store>();
	/**
	 * Flat list behind the search result ListView: for each section, the header, its stores and an
	 * optional footer row.
	 */
	public ArrayList<Store> totalDealsParam = new ArrayList<Store>();
	/**
	 * Once a footer is tapped this refers to one of the four section lists itself, so the pages
	 * onParse appends also grow that section's list.
	 */
	public ArrayList<Store> moreDealsParam = new ArrayList<Store>();
	/**
	 * Refers to DealsManager's favoriteSearches list; the Init handler compares the current term
	 * with its entries.
	 */
	public ArrayList<String> searchParam = new ArrayList<String>();
	public ArrayList<PlaceType> filterPlaceTypeParam = new ArrayList<PlaceType>();
	public ArrayList<DealType> filterDealTypeParam = new ArrayList<DealType>();
	public ArrayList<Suggestion> suggestionParam = new ArrayList<Suggestion>();
	private Timer scissorTimer = null;
	/**
	 * Frame counter for the scissor animation, cycling 1 to 4; starting at 4 makes the first timer
	 * tick show scissors1.
	 */
	private int iScissor = 4;
	/**
	 * These four hold the section totals from the server's size fields; they decide the footers,
	 * the "View N more" text and when paging stops.
	 */
	private int iPopular = 0;
	private int iFavorite = 0;
	private int iNearby = 0;
	private int iLatest = 0;
	public boolean bMoreStatus = false; 
	public boolean bMoreHelp = false;
	public boolean bStepStatus = false;
	public boolean bSearchPage = true;
	/**
	 * Section being paged in the more view: 0 nearby, 1 latest, 2 popular, 3 favorites. The footer
	 * view's click handler reads it to pick the endpoint and the onParse mode.
	 */
	private int iSearchStatus = 0;
	/**
	 * Timer that slides the notification banner out again; replaced for each new banner.
	 */
	private Timer viewTimer = null;
	/**
	 * Term passed in the Key extra. When it is non-empty it takes precedence over the edit text
	 * for favourites and paging requests.
	 */
	private String strKey = null;
	/**
	 * Filter state: 0 no filter, 1 filter panel open, 2 filter applied. Request builders add the
	 * checked types only in state 2.
	 */
	private int iFilterStatus = 0;
	
	Rotate3dAnimation rotation;	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, so the order of these two calls
        // matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        
        Intent intent = getIntent();
		// The Key extra must be present: strKey is compared with equals right away, with no null
		// check. An empty string means the screen opens with an empty field.
		strKey = intent.getStringExtra("Key");
        
        bSearchPage = true;
        
        // These three fields take DealsManager's own list objects, so checks toggled in the filter
        // panel stay on those objects after the activity closes.
        searchParam = DealsManager.getInstance().favoriteSearches;
        
        filterPlaceTypeParam = DealsManager.getInstance().placeTypeParam;
        filterDealTypeParam = DealsManager.getInstance().dealTypeParam;
        
        _utils = new Utils(this);
		_apis = new ServerApi();
		_imgLoader = new ImageLoader(this);
		        
        // With no incoming term the keyboard is forced open for typing. With a term, the search
        // runs at the end of onCreate instead.
        if (strKey.equals(""))
        {
	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        
	        if (imm != null)
	        {
	        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	        }
        }
        
        // The two typefaces are loaded once and reused by every adapter row and label.
        Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
        Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");
        
        _linearMoreDeals = (LinearLayout)findViewById(R.id.More_Cell_LinearLayout);
        
        _imgScissor = (ImageView)findViewById(R.id.Search_Scissor);
        
        _linearNearby = (LinearLayout)findViewById(R.id.Search_Nearby_LinerLayout);
        // Returning true for every event keeps the touch stream on this view so ACTION_UP arrives.
        // On it the keyboard is hidden and the caller receives RESULT_OK with iShowMode 1.
        _linearNearby.setOnTouchListener
    	(
			new View.OnTouchListener()
			{						
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
				    	
				    	Intent data = new Intent();
				    	data.putExtra("iShowMode", 1);
				    	
				    	setResult(RESULT_OK, data);
					
						SearchActivity.this.finish();
					}
					return true;
				}
			}
    	);
        
        _linearLatest = (LinearLayout)findViewById(R.id.Search_Latest_LinerLayout);
        // Same shortcut as Nearby, returning iShowMode 2.
        _linearLatest.setOnTouchListener
    	(
			new View.OnTouchListener()
			{						
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
				    	
				    	Intent data = new Intent();
				    	data.putExtra("iShowMode", 2);
				    	
				    	setResult(RESULT_OK, data);
					
						SearchActivity.this.finish();
					}
					return true;
				}
			}
    	);
        
        _searchResultFiltered = (LinearLayout)findViewById(R.id.Search_Result_Filtered_Layout);
        // The filtered banner stays hidden until the filter button moves iFilterStatus to 2.
        _searchResultFiltered.setVisibility(View.GONE);
        
        _linearFavorites = (LinearLayout)findViewById(R.id.Search_Favorites_LinerLayout);
        // Same shortcut again, returning iShowMode 3.
        _linearFavorites.setOnTouchListener
    	(
			new View.OnTouchListener()
			{						
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
				    	
				    	Intent data = new Intent();
				    	data.putExtra("iShowMode", 3);
				    	
				    	setResult(RESULT_OK, data);
					
						SearchActivity.this.finish();
					}
					return true;
				}
			}
    	);
        
        _searchRoot = (FrameLayout)findViewById(R.id.Search_Root_Layout);
        
        _imgBack = (ImageView) findViewById(R.id.Search_Item_Back_ImageView);
        _imgBack.setOnClickListener
        (
        	new View.OnClickListener()
        	{
				@Override
				public void onClick(View view) 
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
					
					// The keyboard is hidden before back handling so it does not stay up over the
					// previous screen.
					onBackPressed();
				}
			}
        );
        
        _linearSuggestion = (LinearLayout)findViewById(R.id.Suggestion_LinearLayout);
        _lsvSuggestion = (ListView)findViewById(R.id.Suggestion_ListView);        
        // The suggestion list has no header view, so the position its listener reports is the
        // adapter index.
        _lsvSuggestion.setOnItemClickListener(new SuggestionItemClickListener());
        
        _linearBefore = (LinearLayout)findViewById(R.id.Search_Input_LinearLayout);
        _linearAfter = (LinearLayout)findViewById(R.id.Search_Result_LinearLayout);
        
        _edtSearch = (EditText)findViewById(R.id.Search_Input_EditText);
        _edtSearch.setTypeface(Regular);
        _edtSearch.requestFocus();        
        
        _edtSearch.addTextChangedListener
        (
    		new TextWatcher() 
    		{
			    public void afterTextChanged(Editable s) 
			    {}
			 
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			    {}

			    public void onTextChanged(CharSequence s, int start, int before, int count)
			    {
			    	// Runs on every text change, including those made by setText in the close
			    	// buttons and in onSuggestionListItemClick.
			    	if (s.length() > 0)
			    	{
			    		_imgClose.setVisibility(View.VISIBLE);
			    		
			    		// The alert builder is created further down in onCreate. No setText runs
			    		// before that, so this listener first fires after onCreate returns.
			    		if (!_utils.isNetWorking()) 
			    		{
			    			altdlgAlertDialog.setMessage(R.string.txt_no_internet);
			    			altdlgAlertDialog.show();
			    			
			    			return;
			    		}
			    		
						// Each change starts its own thread. It sleeps for DealsManager's
						// autoSuggestDelay and then reads the field again, so the request carries
						// the text as it is at wake time.
						fetchThread = new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(DealsManager.getInstance().autoSuggestDelay);
								}
								catch (InterruptedException e)
								{
									// An interrupted sleep only prints the trace; the request
									// still goes out.
									e.printStackTrace();
								}
								
								// This local strKey hides the field of the same name; it holds the
								// field's current text.
								String strKey = _edtSearch.getText().toString();
								String strUrl = Constants.getApiHost() + "search/" + "suggestions";
								String strData = buildSuggestionPostData(strKey);
																
								// A null response skips parsing, so suggestionParam keeps its
								// previous contents while the Suggestion message is still sent.
								strSuggestionData = _apis.callServer(strUrl, strData);
								
								if (strSuggestionData != null)
								{
									parseSuggestion(strSuggestionData);
								}
																
								Message loadMessage = new Message();
								loadMessage.obj = "Suggestion";
								handler.sendMessage(loadMessage);
							}
						};
						
						fetchThread.start();
			    	}
			    	else
			    	{
			    		// Clearing the text hides the close icon and any open suggestion list.
			    		_imgClose.setVisibility(View.INVISIBLE);
			    		_linearSuggestion.setVisibility(View.GONE);
			    	}			    	
			    }
        	}
        );        
        
        _edtSearch.setOnEditorActionListener
        (
        	new TextView.OnEditorActionListener()
        	{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					boolean bSearched = false;
					
					// Done, Next, Go, Search and unspecified IME actions, and a hardware Enter
					// key, all submit the search.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO 
						|| actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						// The bars and panels are switched before the network check, so an offline
						// submit still leaves the result bar showing the term.
						_linearBefore.setVisibility(View.GONE);
						_linearAfter.setVisibility(View.VISIBLE);
						_linearSuggestion.setVisibility(View.GONE);
						_txtSearchWord.setText(_edtSearch.getText().toString());						
						_linearFilterCell.setVisibility(View.GONE);
						_linearDefault.setVisibility(View.VISIBLE);
						
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
				    	
				    	// The scissor starts before the network check and is stopped again on the
				    	// offline path.
				    	onShowScissor();
				    	
			    		if (!_utils.isNetWorking()) 
			    		{
			    			altdlgAlertDialog.setMessage(R.string.txt_no_internet);
			    			altdlgAlertDialog.show();
			    			onHideScissor();
			    			
			    			// Returning false when offline leaves the editor action to default
			    			// handling. The method returns true only once a search thread has
			    			// started.
			    			return false;
			    		}
				    	
				    	bSearched = true;
				    	
				    	fetchThread = new Thread()
						{
							@Override
							public void run()
							{				
								// An empty field ends the worker with only the scissor hidden; no
								// Init message is sent.
								String strKey = _edtSearch.getText().toString();
								
								if (strKey.equals(""))
								{
									onHideScissor();
									return;
								}
								
								// buildSearchPostData returns null when no player_uuid is stored
								// or JSON building fails, and that null body goes to callServer as
								// it is.
								String strUrl = Constants.getApiHost() + "search/" + "all";
								String strData = buildSearchPostData(strKey);
																
								strSearchData = _apis.callServer(strUrl, strData);
								
								if (strSearchData != null)
								{
									parseSearch(strSearchData);
								}
								
								// Init is sent even when the response was null. totalDealsParam
								// then still holds the previous result, and the handler binds
								// that.
								Message loadMessage = new Message();
								loadMessage.obj = "Init";
								handler.sendMessage(loadMessage);
								
								// The scissor is hidden after the message is queued, from this
								// worker thread; onHideScissor moves the view change to the UI
								// thread.
								onHideScissor();
							}
						};
						
						fetchThread.start();
					}					
					
					return bSearched;
				}
        	}
        );
        
        _imgClose = (ImageView) findViewById(R.id.Search_Close_ImageView);
        // Clearing the text also fires the TextWatcher, which hides the suggestion list.
        _imgClose.setOnClickListener
        (
        	new View.OnClickListener()
        	{
				@Override
				public void onClick(View view) 
				{
					_imgClose.setVisibility(View.INVISIBLE);
					_edtSearch.setText("");
				}
			}
        );
        
        _linearFilterCell = (LinearLayout)findViewById(R.id.Filter_Cell_LinearLayout);
        
        _imgFilter = (ImageView)findViewById(R.id.Search_Filter_ImageView);
        // The filter button steps through iFilterStatus on each ACTION_UP: 0 opens the panel, 1
        // closes and applies it, 2 clears it.
        _imgFilter.setOnTouchListener
        (        	
        	new View.OnTouchListener()
			{						
				@Override
				public boolean onTouch(View view, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// Opening the panel hides every other body panel and the keyboard; the
						// icon changes to the apply image.
						if (iFilterStatus == 0)
						{
							iFilterStatus = 1;
							_imgFilter.setImageResource(R.drawable.apply);
							
							InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
							
							_linearFilterCell.setVisibility(View.VISIBLE);
							_linearDefault.setVisibility(View.GONE);
							_linearResult.setVisibility(View.GONE);
							_linearMoreDeals.setVisibility(View.GONE);
							_linearSuggestion.setVisibility(View.GONE);
						}
						else if (iFilterStatus == 1)
						{
							// On close the state follows the checked items: none checked returns
							// to 0 with the plain icon, and any checked gives 2 with the banner.
							// For example, one checked place type and no deal types gives state 2.
							if (getPlaceTypes().length() == 0 && getDealTypes().length() == 0)
							{
								iFilterStatus = 0;
								_imgFilter.setImageResource(R.drawable.filter);
								
								_searchResultFiltered.setVisibility(View.GONE);
							}
							else
							{
								iFilterStatus = 2;
								_imgFilter.setImageResource(R.drawable.filtered);
								
								_searchResultFiltered.setVisibility(View.VISIBLE);
							}							
							
							_linearFilterCell.setVisibility(View.GONE);		
							_linearDefault.setVisibility(View.VISIBLE);
							_linearResult.setVisibility(View.GONE);
							_linearMoreDeals.setVisibility(View.GONE);
							_linearSuggestion.setVisibility(View.GONE);
							
							// With a term in the field the search is rerun with the new filter,
							// repeating the editor-action steps.
							if (!_edtSearch.getText().toString().equals(""))
							{
								_linearBefore.setVisibility(View.GONE);
								_linearAfter.setVisibility(View.VISIBLE);
								_linearSuggestion.setVisibility(View.GONE);
								_txtSearchWord.setText(_edtSearch.getText().toString());						
													
								InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
						    	
						    	onShowScissor();
						    	
					    		if (!_utils.isNetWorking()) 
					    		{
					    			altdlgAlertDialog.setMessage(R.string.txt_no_internet);
					    			altdlgAlertDialog.show();
					    			onHideScissor();
					    			
					    			// Unlike the other paths of this listener, the offline case
					    			// returns false from onTouch.
					    			return false;
					    		}
						    	
						    	fetchThread = new Thread()
								{
									@Override
									public void run()
									{				
										String strKey = _edtSearch.getText().toString();
										
										if (strKey.equals(""))
										{
											onHideScissor();
											
											return;
										}
										
										String strUrl = Constants.getApiHost() + "search/" + "all";
										String strData = buildSearchPostData(strKey);
																		
										strSearchData = _apis.callServer(strUrl, strData);
										
										if (strSearchData != null)
										{
											parseSearch(strSearchData);
										}
										
										Message loadMessage = new Message();
										loadMessage.obj = "Init";
										handler.sendMessage(loadMessage);
										
										onHideScissor();
									}
								};
								
								fetchThread.start();
							}
						}
						else if (iFilterStatus == 2)
						{
							// Clearing leaves the checked flags set in the shared lists; the
							// request builders ignore them because they add types only in state 2.
							// No new search is made.
							iFilterStatus = 0;
							_imgFilter.setImageResource(R.drawable.filter);
							
							_searchResultFiltered.setVisibility(View.GONE);
							
							_linearFilterCell.setVisibility(View.GONE);		
							_linearDefault.setVisibility(View.VISIBLE);
							_linearResult.setVisibility(View.GONE);
							_linearMoreDeals.setVisibility(View.GONE);
						}						
					}
					
					return true;
				}
			}
    	); 
        
        _txtNearby = (TextView)findViewById(R.id.Search_Nearby_Name);
        _txtNearby.setTypeface(Bold);
        
        _txtLatest = (TextView)findViewById(R.id.Search_Latest_Name);
        _txtLatest.setTypeface(Bold);
        
        _txtPopular = (TextView)findViewById(R.id.Search_Popular_Name);
        _txtPopular.setTypeface(Bold);
        
        _txtFavorites = (TextView)findViewById(R.id.Search_Favorites_Name);
        _txtFavorites.setTypeface(Bold);
        
        _imgAfterClose = (ImageView) findViewById(R.id.Search_Result_Close_ImageView);
        // Returns to the input bar with an empty field and the default panel, ready for a new
        // term.
        _imgAfterClose.setOnClickListener
        (
        	new View.OnClickListener()
        	{
				@Override
				public void onClick(View view) 
				{
					_linearBefore.setVisibility(View.VISIBLE);
					_linearAfter.setVisibility(View.GONE);					
					_edtSearch.setText("");
					_edtSearch.requestFocus();
					
					// showSoftInput is posted to run 50 ms later, after this click handler has
					// swapped the bars and requested focus.
					_edtSearch.postDelayed
					(
						new Runnable() 
						{
				            public void run()
				            {
				                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                keyboard.showSoftInput(_edtSearch, 0);
				            }
				        }, 
				        50
			        );				
					
					_linearDefault.setVisibility(View.VISIBLE);
					_linearResult.setVisibility(View.GONE);
					_linearMoreDeals.setVisibility(View.GONE);
				}
			}
        );
        
        _imgFavorites = (ImageView) findViewById(R.id.Search_Fav_ImageView);
        // The icon and flag flip first, then DealsManager is asked to add or remove the term; the
        // handler passed along is the one that shows the AddFavorite and RemoveFavorite banners.
        _imgFavorites.setOnClickListener
        (
        	new View.OnClickListener()
        	{
				@Override
				public void onClick(View view) 
				{
					if (bFavChecked)
					{
						_imgFavorites.setImageResource(R.drawable.fav_search);
						
						bFavChecked = false;
						
						onRemoveFavorite();
					}
					else
					{
						_imgFavorites.setImageResource(R.drawable.fav_search_checked);
						
						bFavChecked = true;
						
						onAddFavorite();
					}
				}
			}
        );
        
        _txtPrefix = (TextView) findViewById(R.id.Search_Title_Name);
        _txtPrefix.setTypeface(Regular);
        
        _txtSearchWord = (TextView) findViewById(R.id.Search_Key_Name);
        _txtSearchWord.setTypeface(Bold);
        
        _linearDefault = (LinearLayout)findViewById(R.id.Search_Default_LinearLayout);
        _linearResult = (LinearLayout)findViewById(R.id.Search_Cell_LinearLayout);
        _lsvSearchDeals = (ListView)findViewById(R.id.Search_Deals_ListView);
        
        // A 30 px spacer sits above the search rows. Rows in this list call onSearchListItemClick
        // from their own listeners with adapter positions, so nothing is taken off for the spacer
        // there.
        TextView textItem1 = new TextView(this);
        textItem1.setHeight(30);
        _lsvSearchDeals.addHeaderView(textItem1);
        
        _linearSearchNoDeals = (LinearLayout)findViewById(R.id.Search_No_Deals_LinearLayout);
        _txtSearchDeals = (TextView)findViewById(R.id.Search_Deals_TextView);
        _txtSearchDeals.setTypeface(Bold);
        _lsvMoreDeals = (ListView)findViewById(R.id.More_Deals_ListView);
        
        _lsvMoreDeals.setOnItemClickListener(new MoreItemClickListener());
        
        // The same 30 px spacer is added to the more-deals list. This list uses an item click
        // listener, so the position it reports counts the spacer, which onMoreListItemClick
        // takes off.
        TextView moreItem1 = new TextView(this);
        moreItem1.setHeight(30);
        _lsvMoreDeals.addHeaderView(moreItem1);
        
        _linearNoMore = (LinearLayout)findViewById(R.id.More_No_Deals_LinearLayout);
        _txtNoMore = (TextView)findViewById(R.id.More_Deals_TextView);
        _txtNoMore.setTypeface(Bold);
        
        _linearNotification = (LinearLayout)findViewById(R.id.Search_Add_Favorite_LinearLayout);
        _txtNotification = (TextView)findViewById(R.id.Search_Add_Favorite);
        _txtNotification.setTypeface(Bold);
        
        // One builder serves every offline warning; each use sets its message and calls show,
        // which builds a new dialog.
        if (altdlgAlertDialog == null) 
    	{
    		altdlgAlertDialog = new AlertDialog.Builder(this);
    	}
        
        // Warning dialog, shown when there is no network connection
        altdlgAlertDialog.setIcon(R.drawable.ic_dialog_alarm);
        altdlgAlertDialog.setTitle(R.string.txt_warning);
    	altdlgAlertDialog.setPositiveButton
    	(
    			R.string.txt_ok,
    			new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    				}
    			}
    	);
        
        // Spinner dialog shown by onShowDialog; it contains only a ProgressBar.
        mSpinner = new Dialog(this, R.style.NewDialog);
		mSpinner.addContentView
		(
			new ProgressBar(this), 
			new ViewGroup.LayoutParams
			(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
		);
		
		mSpinner.setOnKeyListener
		(
			new Dialog.OnKeyListener() 
			{
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
				{
					// Back closes the spinner; returning false lets the dialog's default key
					// handling run as well.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						onHideDialog();
					}
					return false;
				}	
				
			}
		);
		
		// The load-more footer is inflated once here and reused by every more-deals list.
		setPopularFooterItem(this);
		
		_txtFilterWhere = (TextView)findViewById(R.id.Filter_Where_TextView);
		_txtFilterWhere.setTypeface(Bold);
		_txtFilterWhat = (TextView)findViewById(R.id.Filter_What_TextView);
		_txtFilterWhat.setTypeface(Bold);
		
		_lsvWhereFilter = (ListView)findViewById(R.id.Filter_Where_ListView);
		_lsvWhatFilter = (ListView)findViewById(R.id.Filter_What_ListView);
		
        // The filter lists are bound only when DealsManager supplied them; otherwise those
        // ListViews stay empty.
        if(filterPlaceTypeParam != null)
        {
        	m_where_adapter = new WhereAdapter(this, R.layout.filter_row, filterPlaceTypeParam);
        	
        	_lsvWhereFilter.setAdapter(m_where_adapter);    
        	m_where_adapter.notifyDataSetChanged();
        }
        
	    if(filterDealTypeParam != null)
	    {
	    	// WhatAdapter inflates what_filter_row itself, so the 0 resource id is only handed to
	    	// ArrayAdapter.
	    	m_what_adapter = new WhatAdapter(this, 0, filterDealTypeParam);
	    	
	    	_lsvWhatFilter.setAdapter(m_what_adapter);    
	    	m_what_adapter.notifyDataSetChanged();
	    }
	    
	    // When launched with a term, the search starts at once with the editor-action steps, using
	    // strKey instead of the edit text.
	    if (!strKey.equals(""))
	    {
	    	_linearBefore.setVisibility(View.GONE);
			_linearAfter.setVisibility(View.VISIBLE);
			_txtSearchWord.setText(strKey);	
					
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(_edtSearch.getWindowToken(), 0);
	    	
	    	onShowScissor();
	    	
    		if (!_utils.isNetWorking()) 
    		{
    			altdlgAlertDialog.setMessage(R.string.txt_no_internet);
    			altdlgAlertDialog.show();
    			onHideScissor();
    			
    			return;
    		}
	    	
	    	fetchThread = new Thread()
			{
				@Override
				public void run()
				{
					if (strKey.equals(""))
					{
						onHideScissor();
						
						return;
					}
					
					String strUrl = Constants.getApiHost() + "search/" + "all";
					String strData = buildSearchPostData(strKey);
									
					strSearchData = _apis.callServer(strUrl, strData);
					
					if (strSearchData != null)
					{
						parseSearch(strSearchData);
					}
					
					Message loadMessage = new Message();
					loadMessage.obj = "Init";
					handler.sendMessage(loadMessage);
					
					onHideScissor();
				}
			};
			
			fetchThread.start();
	    }
    }
    
    /**
     * The launch term takes precedence over the edit text, matching how buildNearbyPostData
     * chooses its term.
     */
    private void onAddFavorite()
    {
    	String strPostKey = "";
    	
    	if (!strKey.equals(""))
    	{
    		strPostKey = strKey;
    	}
    	else
    	{
    		strPostKey = _edtSearch.getText().toString();
    	}
    	
		DealsManager.getInstance().setFavoriteSearch(strPostKey, true, handler);
    }
    
    /**
     * Same term choice as onAddFavorite, with false to remove the favourite.
     */
    private void onRemoveFavorite()
    {
    	String strPostKey = "";
    	
    	if (!strKey.equals(""))
    	{
    		strPostKey = strKey;
    	}
    	else
    	{
    		strPostKey = _edtSearch.getText().toString();
    	}
    	
		DealsManager.getInstance().setFavoriteSearch(strPostKey, false, handler);
    }
    
    /**
     * Slides the banner up into place from one own height below over 500 ms, then schedules the
     * slide-out 3 s later. Any pending slide-out is cancelled first, so a second banner still
     * stays up for a full 3 s.
     */
    private void onNotification(String strNotification)
    {
    	_txtNotification.setText(strNotification);
    	
    	TranslateAnimation anim = new TranslateAnimation
    	(
    			Animation.RELATIVE_TO_SELF, 0.0f,
    			Animation.RELATIVE_TO_SELF, 0.0f,
    			Animation.RELATIVE_TO_SELF, 1.0f,
    			Animation.RELATIVE_TO_SELF, 0.0f
    	);

        anim.setDuration(500);
        _linearNotification.setAnimation(anim);
        _linearNotification.setVisibility(View.VISIBLE);
        
		if (viewTimer != null)
		{
			viewTimer.cancel();
			viewTimer = null;
		}
		
    	viewTimer = new Timer();
		// The 100000 ms period is a backstop; the slide-out's onAnimationEnd cancels this timer.
		viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
    }
    
    /**
     * run is called on the Timer's own thread, so all view work is moved to the UI thread.
     */
    public class HideTimerTask extends TimerTask
    {
		@Override
		public void run() 
		{
			SearchActivity.this.runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run() 
					{
		            	// Mirror of the slide-in: from its place down by one own height, over 500
		            	// ms.
		            	TranslateAnimation anim = new TranslateAnimation
		            	(
		            			Animation.RELATIVE_TO_SELF, 0.0f,
		            			Animation.RELATIVE_TO_SELF, 0.0f,
		            			Animation.RELATIVE_TO_SELF, 0.0f,
		            			Animation.RELATIVE_TO_SELF, 1.0f
		            	);

		            	anim.setDuration(500);
		                _linearNotification.setAnimation(anim);
		                _linearNotification.setVisibility(View.GONE);
		                
		                anim.setAnimationListener
		                (
			            	new Animation.AnimationListener()
			            	{
								@Override
								public void onAnimationStart(Animation animation) 
								{									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation)
								{									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) 
								{
									_linearNotification.setVisibility(View.GONE);
									
									if (viewTimer != null)
									{
										viewTimer.cancel();
										viewTimer = null;
									}
								}					
							}
		                );
					}
				}			
			);
		}
	}

	public class MoreItemClickListener implements AdapterView.OnItemClickListener
	{		
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {	    	
	    	// The raw ListView position is passed on; onMoreListItemClick takes the spacer off.
	    	onMoreListItemClick(position);
	    }
	}
	
	/**
	 * Routes a tap in the more-deals list; position is the ListView's, spacer included. The count
	 * adds printable ids to deals. A count of 1 that is a deal opens NearbyCouponsActivity
	 * (request 400) when the deal has no image, or LatestCouponsActivity (300) when it has one.
	 * Any other count above zero opens StoreActivity (200), and zero does nothing. currentStore
	 * is set before launching; the intents carry only a Position of "0".
	 */
	public void onMoreListItemClick(int position)
	{
		// Example: the spacer is at position 0, so a tap at position 1 reads item 0, which is the
		// section's header row.
		Store deal = m_more_adapter.getItem(position - _lsvMoreDeals.getHeaderViewsCount());
    	
    	// The section's header row opens nothing, as in onSearchListItemClick.
    	if (deal.bIsHeader)
    	{
    		return;
    	}
    	
    	// The chosen store is put on DealsManager before any launch; the intents themselves carry
    	// no store.
    	DealsManager.getInstance().currentStore = deal;
    	    	
    	ArrayList<Deal> item = deal.getDeal();
    	    	
    	int iDeals = item.size();
    	
    	if (deal.getPrintableIds() != null)
    	{
    		iDeals += deal.getPrintableIds().size();
    	}
    	
    	// A lone printable has no deal to open, so it goes to StoreActivity with its aisle.
    	if (iDeals == 1 && item.size() == 1)
    	{
    		String imageUrl = item.get(0).getImageUrl();
    		
    		if (imageUrl == null || imageUrl.equals(""))
    		{
    			Intent intent = new Intent(this, NearbyCouponsActivity.class);
    			intent.putExtra("Position", Integer.toString(0));
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	
		    	startActivityForResult(intent, 400);
    		}
    		else
    		{
		    	Intent intent = new Intent(this, LatestCouponsActivity.class);
		    	intent.putExtra("Position", Integer.toString(0));
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	
		    	startActivityForResult(intent, 300);
    		}
    	}
    	else if(iDeals > 0)
    	{	
    		Intent intent = new Intent(this, StoreActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	
	    	startActivityForResult(intent, 200);
    	}
	}
	
	public class SuggestionItemClickListener implements AdapterView.OnItemClickListener
	{		
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {	    	
	    	// The suggestion list has no header, so position indexes m_suggestion_adapter
	    	// directly.
	    	onSuggestionListItemClick(position);
	    }
	}
	
	/**
	 * Handles taps on search result rows; position is the adapter index given by SearchAdapter's
	 * row listeners. Header rows do nothing, footer rows open the more view for their section, and
	 * store rows open a detail screen chosen by deal count.
	 */
	public void onSearchListItemClick(final int position)
	{
		Store dealItem = m_search_adapter.getItem(position);

		// getDeal and getCategory are read before the header check, so header and footer rows need
		// a category too.
		ArrayList<Deal> item = dealItem.getDeal();
		String strCategory = dealItem.getCategory();
		
		if (dealItem.bIsHeader)
		{
			return;
		}
		
		if (dealItem.bIsFooter)
		{
			// A footer tap swaps the body to the more-deals panel before any data arrives; the
			// list is bound to what the section already holds.
			bMoreStatus = true;
			bMoreHelp = true;
			
			_linearDefault.setVisibility(View.GONE);
			_linearResult.setVisibility(View.GONE);
			
			_linearMoreDeals.setVisibility(View.VISIBLE);
			
			String strUrl = null;
			String strData = null;
			
			// moreDealsParam is assigned before the post data is built, because the builders take
			// the page start from its size. Popular and favorites reuse buildNearbyPostData, so
			// their requests also carry the location.
			if (strCategory.equals("cat_nearby"))
			{
				moreDealsParam = nearbySearchDealsParam;
				iSearchStatus = 0;
				
				strUrl = Constants.getApiHost() + "search/" + "nearby";
				strData = buildNearbyPostData();
			}
			else if (strCategory.equals("cat_latest"))
			{
				moreDealsParam = latestSearchDealsParam;
				iSearchStatus = 1;
				
				strUrl = Constants.getApiHost() + "search/" + "latest";
				strData = buildLatestPostData();
			}
			else if (strCategory.equals("cat_popular"))
			{
				moreDealsParam = popularSearchDealsParam;
				iSearchStatus = 2;
				
				strUrl = Constants.getApiHost() + "search/" + "popular";
				strData = buildNearbyPostData();
			}
			else if (strCategory.equals("cat_favorite"))
			{
				moreDealsParam = favoritesSearchDealsParam;
				iSearchStatus = 3;
				
				strUrl = Constants.getApiHost() + "search/" + "favorites";
				strData = buildNearbyPostData();
			}
			
			if (moreDealsParam != null)
			{
				// Row click listeners call this on the UI thread, so runOnUiThread runs the footer
				// insertion at once, before setAdapter below. Older platform versions accept
				// footer views only before an adapter is set. A footer left by an earlier more
				// list is taken off first.
				runOnUiThread
	        	(
        			new Runnable() 
					{
						public void run() 
						{
			        		_lsvMoreDeals.removeFooterView(mFooterView);
			        		_lsvMoreDeals.addFooterView(mFooterView);
						}
					}
    			);
		        
		        // The adapter wraps the section list itself, so rows appended later by onParse
		        // show after notifyDataSetChanged.
		        m_more_adapter = new MoreAdapter(this, R.layout.search_deal_row, moreDealsParam);
		        
		        _lsvMoreDeals.setAdapter(m_more_adapter);    
		    	m_more_adapter.notifyDataSetChanged();
		    				    	
		    	// A section list holds at least its header row after a complete parseSearch, so
		    	// the no-more panel appears only for a list that is empty.
		    	iTotalCount = moreDealsParam.size(); 
		    	
				if (iTotalCount > 0)
				{
					_lsvMoreDeals.setLayoutParams
					(
						new LinearLayout.LayoutParams 
						(
				    		ViewGroup.LayoutParams.MATCH_PARENT, 
				    		ViewGroup.LayoutParams.MATCH_PARENT
						) 
					);
					
					_lsvMoreDeals.setVisibility(View.VISIBLE);
					_linearNoMore.setVisibility(View.GONE);
				}
				else
				{
					_lsvMoreDeals.setVisibility(View.GONE);	    	
			    	_linearNoMore.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				_lsvMoreDeals.setVisibility(View.GONE);	    	
		    	_linearNoMore.setVisibility(View.VISIBLE);
			}
			
			final String strServer = strUrl;
			final String strPost = strData;	
			
			// Each branch fetches the next page and hands it to onParse; popular uses mode 3 and
			// favorites mode 2, as in the footer view's handler.
			if (strCategory.equals("cat_nearby"))
			{
				fetchThread = new Thread()
				{
					@Override
					public void run()
					{
						strSearchData = _apis.callServer(strServer, strPost);
						
						if (strSearchData != null)
						{
							onParse(strSearchData, 0);
						}
					}
				};
				
				fetchThread.start();
			}
			else if (strCategory.equals("cat_latest"))
			{
				fetchThread = new Thread()
				{
					@Override
					public void run()
					{
						strSearchData = _apis.callServer(strServer, strPost);
						
						if (strSearchData != null)
						{
							onParse(strSearchData, 1);
						}
					}
				};
				
				fetchThread.start();
			}
			else if (strCategory.equals("cat_popular"))
			{
				fetchThread = new Thread()
				{
					@Override
					public void run()
					{
						strSearchData = _apis.callServer(strServer, strPost);
						
						if (strSearchData != null)
						{
							onParse(strSearchData, 3);
						}
					}
				};
				
				fetchThread.start();
			}
			else if (strCategory.equals("cat_favorite"))
			{
				fetchThread = new Thread()
				{
					@Override
					public void run()
					{
						strSearchData = _apis.callServer(strServer, strPost);
						
						if (strSearchData != null)
						{
							onParse(strSearchData, 2);
						}
					}
				};
				
				fetchThread.start();
			}	
						    	
			// Footer rows end here so they never reach the launch code below.
			return;
		}

    	DealsManager.getInstance().currentStore = dealItem;
    	
    	// Unlike onMoreListItemClick, printable ids are not counted here. One deal opens a coupon
    	// screen chosen by whether it has an image, several open StoreActivity, and none opens
    	// nothing.
    	int iDeals = item.size();
    	
    	if (iDeals == 1)
    	{
    		String imageUrl = item.get(0).getImageUrl();
    		
    		if (imageUrl == null || imageUrl.equals(""))
    		{
    			Intent intent = new Intent(this, NearbyCouponsActivity.class);
    			intent.putExtra("Position", Integer.toString(0));
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	
		    	startActivityForResult(intent, 400);
    		}
    		else
    		{
		    	Intent intent = new Intent(this, LatestCouponsActivity.class);
		    	intent.putExtra("Position", Integer.toString(0));
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	
		    	startActivityForResult(intent, 300);
    		}
    	}
    	else if(iDeals > 1)
    	{	
    		Intent intent = new Intent(this, StoreActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	
	    	startActivityForResult(intent, 200);
    	}
	}
	
	/**
	 * Puts the chosen word into the field and closes the suggestion list without running a search.
	 */
	public void onSuggestionListItemClick(int position)
	{
		Suggestion suggestionItem = m_suggestion_adapter.getItem(position);
		
		String strSuggestion = suggestionItem.getSuggestionword();
		
		_linearBefore.setVisibility(View.VISIBLE);
		_linearAfter.setVisibility(View.GONE);					
		// setText fires the TextWatcher, so a new suggestion request goes out for the chosen word
		// and its result can show the list again.
		_edtSearch.setText(strSuggestion);
		_linearSuggestion.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the index of the first store whose company name equals strCompany. The index counts
	 * the header row at 0, and 0 is also returned when no store matches.
	 */
	private int onGetNearbyPosition(String strCompany)
	{
		int iPosition = 0;
			
		for (int i = 0; i < nearbySearchDealsParam.size(); i++)
		{		
			Store nDeals = nearbySearchDealsParam.get(i);

			String strCompare = nDeals.getCompName();
			
			if (strCompare != null)
			{
				if (strCompare.equals(strCompany))
				{
					iPosition = i;
					break;
				}
			}
		}
		
		return iPosition;
	}
	
	/**
	 * Same lookup over latestSearchDealsParam.
	 */
	private int onGetLatestPosition(String strCompany)
	{
		int iPosition = 0;		
		
		for (int i = 0; i < latestSearchDealsParam.size(); i++)
		{		
			Store nDeals = latestSearchDealsParam.get(i);

			String strCompare = nDeals.getCompName();
			
			if (strCompare != null)
			{
				if (strCompare.equals(strCompany))
				{
					iPosition = i;
					break;
				}
			}
		}
		
		return iPosition;
	}
	
	/**
	 * Same lookup over popularSearchDealsParam.
	 */
	private int onGetPopularPosition(String strCompany)
	{
		int iPosition = 0;
			
		for (int i = 0; i < popularSearchDealsParam.size(); i++)
		{		
			Store nDeals = popularSearchDealsParam.get(i);

			String strCompare = nDeals.getCompName();
			
			if(strCompare != null)
			{
				if (strCompare.equals(strCompany))
				{
					iPosition = i;
					break;
				}
			}
		}
		
		return iPosition;
	}
	
	/**
	 * Same lookup over favoritesSearchDealsParam.
	 */
	private int onGetFavoritePosition(String strCompany)
	{
		int iPosition = 0;
			
		for (int i = 0; i < favoritesSearchDealsParam.size(); i++)
		{		
			Store nDeals = favoritesSearchDealsParam.get(i);

			String strCompare = nDeals.getCompName();
			
			if (strCompare != null)
			{
				if (strCompare.equals(strCompany))
				{
					iPosition = i;
					break;
				}
			}
		}
		
		return iPosition;
	}
	
	/**
	 * Same lookup over moreDealsParam, the section being paged.
	 */
	private int onGetMorePosition(String strCompany)
	{
		int iPosition = 0;
		
		for (int i = 0; i < moreDealsParam.size(); i++)
		{		
			Store nDeals = moreDealsParam.get(i);

			String strCompare = nDeals.getCompName();
			
			if (strCompare != null)
			{
				if (strCompare.equals(strCompany))
				{
					iPosition = i;
					break;
				}
			}
		}
		
		return iPosition;
	}
	
	public void onShowDialog()
	{
		// The isShowing check keeps repeated calls from showing the spinner twice.
		if (!mSpinner.isShowing())
        {
        	mSpinner.show();
        }
	}
	
	public void onHideDialog()
	{
        if (mSpinner.isShowing())
        {
        	mSpinner.cancel();
        }
	}
	
	/**
	 * Builds the suggestions request. For the term "piz" it gives player.player_uuid, search_term
	 * "piz" and page_details with start "0" and size "50" as strings. It returns null when the
	 * stored player_uuid is empty or a JSONException occurs.
	 */
	private String buildSuggestionPostData(String strSearchKey)
	{
		String strPostData = null;
		String strStart = "0";
		String strSize = "50";
		
		String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
		
    	if (!strPlayerUDID.equals(""))
    	{    		
    		try 
		    {
	    		JSONObject jObjectRoot = new JSONObject();
	    		JSONObject jObjectPlayer = new JSONObject();
	    	
	    		jObjectPlayer.put("player_uuid", strPlayerUDID);
	    		
	    		JSONObject jObjectPage = new JSONObject();
	    		
	    		jObjectPage.put("start", strStart);
	    		jObjectPage.put("size", strSize);
	    			    		
	    		jObjectRoot.put("player", jObjectPlayer);	    		

	    		jObjectRoot.put("search_term", strSearchKey);
	    		jObjectRoot.put("page_details", jObjectPage);
	    	
	    		strPostData = jObjectRoot.toString();
    		} 
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    }
		}    	
		
		return strPostData;
	}
	
	/**
	 * Builds the search/all request: player, location with lat and lon as Double.toString text
	 * (40.5 becomes "40.5") and the term. Place and deal types are added only in filter state 2
	 * and when at least one is checked. It returns null when player_uuid is empty.
	 */
	private String buildSearchPostData(String strSearchKey)
	{
		String strPostData = null;
		
		String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
		String strLatitude = Double.toString(DealsManager.getInstance().currentLatitude);
		String strLongitude = Double.toString(DealsManager.getInstance().currentLongitude);
		
    	if (!strPlayerUDID.equals(""))
    	{    		
    		try 
		    {
	    		JSONObject jObjectRoot = new JSONObject();
	    		JSONObject jObjectPlayer = new JSONObject();
	    	
	    		jObjectPlayer.put("player_uuid", strPlayerUDID);
	    		
	    		JSONObject jObjectLocation = new JSONObject();
	    		
	    		jObjectLocation.put("lat", strLatitude);
	    		jObjectLocation.put("lon", strLongitude);
	    			    		
	    		jObjectRoot.put("player", jObjectPlayer);	    		
	    		jObjectRoot.put("location", jObjectLocation);
	    		jObjectRoot.put("search_term", strSearchKey);
	    		
	    		JSONArray place_types = getPlaceTypes();
	    		
	    		if (iFilterStatus == 2 && place_types != null && place_types.length() > 0)
	    		{
	    			jObjectRoot.put("place_types", place_types);
	    		}	    		
	    		
	    		JSONArray deal_types = getDealTypes();	    		
	    		
	    		if (iFilterStatus == 2 && deal_types != null && deal_types.length() > 0)
	    		{
	    			jObjectRoot.put("deal_types", deal_types);
	    		}
	    	
	    		strPostData = jObjectRoot.toString();
    		} 
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    }
		}    	
		
		return strPostData;
	}
	
	/**
	 * Builds the paging request for nearby, popular and favorites. The start is
	 * moreDealsParam.size(), which counts the header row. For example, a header and 5 stores give
	 * start "6" and size "10", and after one full page of 10 the next start is "16".
	 */
	private String buildNearbyPostData()
	{
		String strPostData = null;
		String strSearchKey;
		int iBasic = 0;
		
		String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
		String strLatitude = Double.toString(DealsManager.getInstance().currentLatitude);
		String strLongitude = Double.toString(DealsManager.getInstance().currentLongitude);
		
    	if (!strKey.equals(""))
    	{
    		strSearchKey = strKey;
    	}
    	else
    	{
    		strSearchKey = _edtSearch.getText().toString();
    	}
		
		iBasic = moreDealsParam.size() - 1;
		String strStart = Integer.toString(iBasic + 1);//这里是 下拉加载的那一条数据 start值;
		String strSize = Integer.toString(10);
		
    	if (!strPlayerUDID.equals(""))
    	{    		
    		try 
		    {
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
	    		jObjectRoot.put("search_term", strSearchKey);
	    		
	    		JSONArray place_types = getPlaceTypes();
	    		
	    		if (iFilterStatus == 2 && place_types != null && place_types.length() > 0)
	    		{
	    			jObjectRoot.put("place_types", place_types);
	    		}
	    		
	    		JSONArray deal_types = getDealTypes();
	    		
	    		if (iFilterStatus == 2 && deal_types != null && deal_types.length() > 0)
	    		{
	    			jObjectRoot.put("deal_types", deal_types);
	    		}
	    	
	    		strPostData = jObjectRoot.toString();
    		} 
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    }
		}
    	
		return strPostData;
	}
	
	/**
	 * Same paging body as buildNearbyPostData, without the location object.
	 */
	private String buildLatestPostData()
	{
		String strPostData = null;
		String strSearchKey;
		int iBasic = 0;
		
		String strPlayerUDID = SessionStore.restoreString(getApplicationContext(), "player_uuid");
		
    	if (!strKey.equals(""))
    	{
    		strSearchKey = strKey;
    	}
    	else
    	{
    		strSearchKey = _edtSearch.getText().toString();
    	}
		
		iBasic = moreDealsParam.size() - 1;
		String strStart = Integer.toString(iBasic + 1);//这里是 下拉加载的那一条数据 start值;
		String strSize = Integer.toString(10);
		
    	if (!strPlayerUDID.equals(""))
    	{    		
    		try 
		    {
	    		JSONObject jObjectRoot = new JSONObject();
	    		JSONObject jObjectPlayer = new JSONObject();
	    	
	    		jObjectPlayer.put("player_uuid", strPlayerUDID);
	    		
	    		JSONObject jObjectPage = new JSONObject();
	    		
	    		jObjectPage.put("start", strStart);
	    		jObjectPage.put("size", strSize);
	    			    		
	    		jObjectRoot.put("player", jObjectPlayer);
	    		jObjectRoot.put("page_details", jObjectPage);
	    		jObjectRoot.put("search_term", strSearchKey);
	    		
	    		JSONArray place_types = getPlaceTypes();
	    		
	    		if (iFilterStatus == 2 && place_types != null && place_types.length() > 0)
	    		{
	    			jObjectRoot.put("place_types", place_types);
	    		}
	    		
	    		JSONArray deal_types = getDealTypes();
	    		
	    		if (iFilterStatus == 2 && deal_types != null && deal_types.length() > 0)
	    		{
	    			jObjectRoot.put("deal_types", deal_types);
	    		}
	    	
	    		strPostData = jObjectRoot.toString();
    		} 
		    catch (JSONException e) 
		    {
		    	e.printStackTrace();
		    }
		}
    	
		return strPostData;
	}
	
	/**
	 * Replaces suggestionParam with one Suggestion per string in the suggestions array. If that
	 * array is missing, the old list stays. An error on a later element leaves the new list
	 * holding the elements read so far.
	 */
	private void parseSuggestion(String strBasic) 
	{
		try
		{
			JSONObject jRoot = new JSONObject(strBasic);
			
			JSONArray jArrayDeals = jRoot.getJSONArray("suggestions");
			
			suggestionParam = new ArrayList<Suggestion>();
			
			for (int i = 0; i < jArrayDeals.length(); i++) 
			{			
				String strSuggestion = jArrayDeals.getString(i);
				
				Suggestion suggestion = new Suggestion(strSuggestion);
				
				suggestionParam.add(suggestion);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void onShowScissor()
	{
		// Cancelling any running timer first leaves only one timer cycling frames, every 100 ms
		// after a 100 ms delay.
		if (scissorTimer != null)
		{
			scissorTimer.cancel();
		}
		scissorTimer = new Timer();
		scissorTimer.scheduleAtFixedRate(new ScissorTimerTask(), 100, 100);
	}
	
	public class ScissorTimerTask extends TimerTask
	{	
		/**
		 * The constructor runs on the thread that calls onShowScissor, which in every call shown
		 * here is the UI thread, so the image is made visible directly.
		 */
		public ScissorTimerTask()
		{
			_imgScissor.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Runs on the Timer thread: each tick queues the next frame on the UI thread and advances
		 * the counter, 1 to 2 to 3 to 4 and back to 1.
		 */
		@Override
		public void run() 
		{
			if (iScissor == 1)
			{
				runOnUiThread
    			(
        			new Runnable() 
					{
						public void run() 
						{
							_imgScissor.setImageResource(R.drawable.scissors2);
						}
    				}
    			); 
				
				iScissor = 2;
			}
			else if (iScissor == 2)
			{
				runOnUiThread
    			(
        			new Runnable() 
					{
						public void run() 
						{
							_imgScissor.setImageResource(R.drawable.scissors3);
						}
    				}
    			); 
				
				iScissor = 3;
			}
			else if (iScissor == 3)
			{
				runOnUiThread
    			(
        			new Runnable() 
					{
						public void run() 
						{
							_imgScissor.setImageResource(R.drawable.scissors4);
						}
    				}
    			); 
				
				iScissor = 4;
			}
			else if (iScissor == 4)
			{
				runOnUiThread
    			(
        			new Runnable() 
    				{
        				public void run() 
        				{
        					_imgScissor.setImageResource(R.drawable.scissors1);
        				}
    				}
				); 
	
				iScissor = 1;
			}
		}
	}
	
	/**
	 * Called from worker threads as well, so the view change goes through runOnUiThread, while the
	 * timer is cancelled directly. iScissor is not reset, so the next run continues the cycle
	 * where it stopped.
	 */
	public void onHideScissor()
	{
		SearchActivity.this.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					_imgScissor.setVisibility(View.GONE);	
				}
					
			}
			
		);
		
		if (scissorTimer != null)
		{
			scissorTimer.cancel();
			scissorTimer = null;
		}
	}
	
	/**
	 * Parses the four sections of a search/all response and rebuilds totalDealsParam, the flat
	 * list the result view shows. Rows come in the order nearby, latest, popular, favorites. Each
	 * section is a header row, its stores, then a footer row when the reported size is over 5. For
	 * example, nearby with size 8 and 5 stores gives 7 rows: header, 5 stores, footer. A missing
	 * section throws JSONException and parsing stops there. Lists already parsed are replaced,
	 * the rest keep their previous contents and totalDealsParam is emptied. A non-numeric size
	 * throws NumberFormatException, which is not caught here.
	 */
	private void parseSearch(String strBasic) 
	{
		try 
		{
			JSONObject jRoot = new JSONObject(strBasic);
			
			// Sections are read in the order popular, favorites, nearby, latest, which is not the
			// display order. A missing latest section therefore still leaves the other three lists
			// replaced.
			JSONObject jObject = jRoot.getJSONObject("popular");
			iPopular = Integer.parseInt(jObject.getString("size"));		
			JSONArray jArrayDeals = jObject.getJSONArray("deals");
			
			popularSearchDealsParam = Utils.parseStores(jArrayDeals, "cat_popular");
						
			jObject = jRoot.getJSONObject("favorites");
			iFavorite = Integer.parseInt(jObject.getString("size"));		
			jArrayDeals = jObject.getJSONArray("deals");
			
			favoritesSearchDealsParam = Utils.parseStores(jArrayDeals, "cat_favorite");
			
			jObject = jRoot.getJSONObject("nearby");
			iNearby = Integer.parseInt(jObject.getString("size"));		
			jArrayDeals = jObject.getJSONArray("deals");
			
			nearbySearchDealsParam = Utils.parseStores(jArrayDeals, "cat_nearby");
			
			jObject = jRoot.getJSONObject("latest");
			iLatest = Integer.parseInt(jObject.getString("size"));		
			jArrayDeals = jObject.getJSONArray("deals");
			
			latestSearchDealsParam = Utils.parseStores(jArrayDeals, "cat_latest");
			
			// Header rows go in only after all four sections parsed, at index 0, so store rows
			// start at index 1. Their category gives the header text in the adapters.
			Store nDeals = new Store();
			nDeals.bIsHeader = true;
			nDeals.setCategory("cat_nearby");
			nearbySearchDealsParam.add(0, nDeals);
			
			Store lDeals = new Store();
			lDeals.bIsHeader = true;
			lDeals.setCategory("cat_latest");
			latestSearchDealsParam.add(0, lDeals);
			
			Store pDeals = new Store();
			pDeals.bIsHeader = true;
			pDeals.setCategory("cat_popular");
			popularSearchDealsParam.add(0, pDeals);
			
			Store fDeals = new Store();
			fDeals.bIsHeader = true;
			fDeals.setCategory("cat_favorite");
			favoritesSearchDealsParam.add(0, fDeals);
			
			totalDealsParam = new ArrayList<Store>();
			
			for (int w = 0; w < nearbySearchDealsParam.size(); w++)
			{
				Store nDeal = nearbySearchDealsParam.get(w);
				
				// A list of size 1 holds only its header, so the header row is flagged empty and
				// shows the no-deals panel.
				if (nearbySearchDealsParam.size() == 1)
				{
					nDeal.bIsEmpty = true;
				}
				
				totalDealsParam.add(nDeal);
			}
			
			// The footer depends on the reported total, not on how many stores came back; a size
			// of exactly 5 adds no footer.
			if (iNearby > 5)
			{
				Store eDeals = new Store();
				eDeals.bIsFooter = true;
				eDeals.setCategory("cat_nearby");
				totalDealsParam.add(eDeals);
			}
			
			for (int x = 0; x < latestSearchDealsParam.size(); x++)
			{
				Store lDeal = latestSearchDealsParam.get(x);
				
				if (latestSearchDealsParam.size() == 1)
				{
					lDeal.bIsEmpty = true;
				}
				
				totalDealsParam.add(lDeal);
			}
			
			if (iLatest > 5)
			{
				Store eDeals = new Store();
				eDeals.bIsFooter = true;
				eDeals.setCategory("cat_latest");
				totalDealsParam.add(eDeals);
			}
			
			for (int y = 0; y < popularSearchDealsParam.size(); y++)
			{
				Store pDeal = popularSearchDealsParam.get(y);
				
				if (popularSearchDealsParam.size() == 1)
				{
					pDeal.bIsEmpty = true;
				}
				
				totalDealsParam.add(pDeal);
			}
			
			if (iPopular > 5)
			{
				Store eDeals = new Store();
				eDeals.bIsFooter = true;
				eDeals.setCategory("cat_popular");
				totalDealsParam.add(eDeals);
			}
			
			for (int z = 0; z < favoritesSearchDealsParam.size(); z++)
			{
				Store fDeal = favoritesSearchDealsParam.get(z);
				
				if (favoritesSearchDealsParam.size() == 1)
				{
					fDeal.bIsEmpty = true;
				}
				
				totalDealsParam.add(fDeal);
			}
			
			if (iFavorite > 5)
			{
				Store eDeals = new Store();
				eDeals.bIsFooter = true;
				eDeals.setCategory("cat_favorite");
				totalDealsParam.add(eDeals);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			// The result view then shows no deals rather than the previous search's rows.
			totalDealsParam = new ArrayList<Store>();
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and the runOnUiThread call inside runs at once. Messages are told apart by the
	 * string in obj.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result = (String)msg.obj;
			
			if (result.equals("Init"))
			{
				SearchActivity.this.runOnUiThread
        		(
        			new Runnable() 
    				{
        				public void run() 
        				{
    						if (totalDealsParam != null)
		        			{
		        				_linearDefault.setVisibility(View.GONE);
		            			_linearResult.setVisibility(View.VISIBLE);	
		            			_linearMoreDeals.setVisibility(View.GONE);
		            			_linearFilterCell.setVisibility(View.GONE);
		            			
		            			// Compares the current term (launch term first, else the edit
		            			// text) with the saved favourite searches. This only turns the
		            			// star on; it never clears it.
		            			if (searchParam != null && searchParam.size() > 0) 
		            			{
		            				if (!strKey.equals(""))
		                			{
		                				for (int i = 0; i < searchParam.size(); i++)
		    	                		{
											String strCompare = searchParam.get(i);
											
											if (strCompare.equals(strKey)) 
											{
												_imgFavorites.setImageResource(R.drawable.fav_search_checked);
													
												bFavChecked = true;
												
												break;
											}
		    	                		}
		                			}
		            				else
		            				{
		            					String strTarget = _edtSearch.getText().toString();
		            					
		            					for (int i = 0; i < searchParam.size(); i++) 
			    	        			{
		            						String strCompare = searchParam.get(i);
											
											if (strCompare.equals(strTarget))
											{
												_imgFavorites.setImageResource(R.drawable.fav_search_checked);
												
												bFavChecked = true;
												
												break;
											}
			    	        			}
		            				}
		            			}
		            			
		    		        	// A new adapter is built on every Init, so the list shows the
		    		        	// totalDealsParam object that parseSearch created last.
		    		        	m_search_adapter = new SearchAdapter(SearchActivity.this, R.layout.search_deal_row, totalDealsParam);
		    		        	_lsvSearchDeals.setAdapter(m_search_adapter);
		    			    	m_search_adapter.notifyDataSetChanged();
		    			    	
		    			    	iTotalCount = totalDealsParam.size(); 
		    			    	
		    					// After a successful parse the list holds at least the four header
		    					// rows; for example, four empty sections give four header rows,
		    					// each with its no-deals panel. A failed parse leaves it empty and
		    					// the no-deals panel shows instead.
		    					if (iTotalCount > 0)
		    					{
		    						_lsvSearchDeals.setLayoutParams
		    						(
		    							new LinearLayout.LayoutParams 
		    							(
		    					    		ViewGroup.LayoutParams.MATCH_PARENT, 
		    					    		ViewGroup.LayoutParams.MATCH_PARENT
		    							) 
		    						);
		    						
		    						_lsvSearchDeals.setVisibility(View.VISIBLE);
		    						_linearSearchNoDeals.setVisibility(View.GONE);
		    					}
		    					else
		    					{
		    						_lsvSearchDeals.setVisibility(View.GONE);
		    						_linearSearchNoDeals.setVisibility(View.VISIBLE);
		    					}
		        			}
		        			else
		        			{
		        				_lsvSearchDeals.setVisibility(View.GONE);
		        				_linearSearchNoDeals.setVisibility(View.VISIBLE);
		        			}
						}
					}
        		);
			}
			else if (result.equals("AddFavorite"))
			{
				// Banner texts for the two favourite outcomes; onNotification slides them in and
				// out.
				onNotification("Grabbed Fave!");
			}
			else if (result.equals("RemoveFavorite"))
			{
				onNotification("Pitched Fave.");
			}
			else if (result.equals("Suggestion"))
			{
				if (suggestionParam != null)
				{
		        	m_suggestion_adapter = new SuggestionAdapter(SearchActivity.this, R.layout.suggestion_row, suggestionParam);
		        	_lsvSuggestion.setAdapter(m_suggestion_adapter);
		        	m_suggestion_adapter.notifyDataSetChanged();
						
					// The list opens only when there are suggestions and the input bar is up, so a
					// response arriving after submitting does not cover the results.
					if (suggestionParam.size() > 0 && _linearAfter.getVisibility() == View.GONE)
					{
						_linearSuggestion.setVisibility(View.VISIBLE);
					}
					else
					{
						_linearSuggestion.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	/**
	 * Draws the flat search list. Each row layout holds a header, a store cell and a "View more"
	 * part, and the flags on the Store pick which one shows.
	 */
	private class SearchAdapter extends ArrayAdapter<Store> 
	{		
		public ImageLoader _imgLoader;
		
		private ArrayList<Store> items;

		public SearchAdapter(Context context, int textViewResourceId, ArrayList<Store> items) 
		{
			super(context, textViewResourceId, items);
			
			_imgLoader = new ImageLoader(context);		
			
			this.items = items;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
		
			if (v == null) 
			{
			   	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   	v = vi.inflate(R.layout.search_deal_row, null);
			}
			   
			Store dealItem = items.get(position);
		 		 
			if (dealItem != null) 
			{
				// These lookups overwrite activity fields shared with MoreAdapter; after each call
				// they point at the views of the row just drawn.
				_linearSearchHeader = (LinearLayout)v.findViewById(R.id.Search_Header_LinerLayout);    	
				_txtSearchHeaderName = (TextView)v.findViewById(R.id.Search_Header_Name);
				_txtSearchHeaderName.setTypeface(Bold);
				_linearSearchCell = (LinearLayout)v.findViewById(R.id.Search_Cell_LinerLayout);
				_imgSearchLogo = (ImageView)v.findViewById(R.id.Search_Deal_Logo);
				_txtSearchName = (TextView)v.findViewById(R.id.Search_Company_Name);
		    	_txtSearchName.setTypeface(Bold);
		    	_txtSearchDescription = (TextView)v.findViewById(R.id.Search_Deal_Description);			    	
		    	_txtSearchDescription.setTypeface(Regular);
		    	_txtSearchNumber = (TextView)v.findViewById(R.id.Search_Deal_Number);
		    	_txtSearchNumber.setTypeface(Bold);
		    	_linearEmpty = (LinearLayout)v.findViewById(R.id.Search_Empty_LinearLayout);
		    	_txtNoDeals = (TextView)v.findViewById(R.id.Search_No_Deals);
		    	_txtNoDeals.setTypeface(Bold);
		    	
		    	_linearSearchMore = (LinearLayout)v.findViewById(R.id.Search_More_LinearLayout);
		    	_txtSearchMore = (TextView)v.findViewById(R.id.Search_More_TextView);
		    	_txtSearchMore.setTypeface(Bold);
			   
		    	String strCompName = dealItem.getCompName();
		    	String strCategory = dealItem.getCategory();
		    	String strImageUrl = dealItem.getChainImage();
		    	
		    	if (strImageUrl == null)
				{
					strImageUrl = "";
				}
		    	
		        // The count adds printable ids to the deals only when there is at least one deal:
		        // 2 deals and 3 printable ids show "5", while 0 deals show "0".
		        ArrayList<Deal> item = dealItem.getDeal();
		        String strDescription = null;
		        String strDealNumber = "0";
		        
		        if (item != null && item.size() > 0)
		        {
		        	strDescription = item.get(0).getHeadLine();
		        	strDealNumber = Integer.toString(item.size());
		        	
		        	if (dealItem.getPrintableIds() != null)
		        	{
		        		int count = item.size() + dealItem.getPrintableIds().size();
		        		
		        		strDealNumber = Integer.toString(count);
		        	}
		        }		        
		        
		        // A missing chain image is passed as an empty URL rather than null.
		        _imgLoader.DisplayImage(strImageUrl, _imgSearchLogo);
		    	
		    	// Every part is hidden first and then the right one shown, because recycled row
		    	// views keep the visibility of their previous row.
		    	_linearSearchHeader.setVisibility(View.GONE);
		    	
		    	if (strCategory.equals("cat_nearby"))
		    	{
		    		_txtSearchHeaderName.setText("Nearby");
		    	}
		    	else if (strCategory.equals("cat_latest"))
		    	{
		    		_txtSearchHeaderName.setText("Latest");
		    	}
		    	else if (strCategory.equals("cat_popular"))
		    	{
		    		_txtSearchHeaderName.setText("Popular");
		    	}
		    	else if (strCategory.equals("cat_favorite"))
		    	{
		    		_txtSearchHeaderName.setText("My Favorites");
		    	}
		    	
		    	_linearSearchCell.setVisibility(View.GONE);
		    	_linearSearchMore.setVisibility(View.GONE);
		    	
		    	if (dealItem.bIsHeader)
		    	{
		    		_linearSearchHeader.setVisibility(View.VISIBLE);
		    	}
		    	else if (dealItem.bIsFooter)
		    	{
		    		_linearSearchHeader.setVisibility(View.GONE);
		    		_linearSearchCell.setVisibility(View.GONE);
		    		_linearSearchMore.setVisibility(View.VISIBLE);
		    		
		    		// The listener is set again on each draw with this call's position, so a
		    		// recycled row always routes to the row it now shows.
		    		_linearSearchMore.setOnClickListener
		    		(
		    			new View.OnClickListener()
		    			{
							@Override
							public void onClick(View view)
							{
								onSearchListItemClick(position);
							}
		    			}
		    		);
		    	}
		    	else
		    	{
		    		_linearSearchHeader.setVisibility(View.GONE);
		    		_linearSearchCell.setVisibility(View.VISIBLE);
		    		_linearSearchMore.setVisibility(View.GONE);
		    		
		    		_linearSearchCell.setOnClickListener
		    		(
		    			new View.OnClickListener()
		    			{
							@Override
							public void onClick(View view)
							{
								onSearchListItemClick(position);
							}
		    			}
		    		);
		    	}		    	
		    			
		    	_linearEmpty.setVisibility(View.GONE);
		    	
		    	if (dealItem.bIsEmpty)
		    	{
		    		_linearEmpty.setVisibility(View.VISIBLE);
		    	}
		    	
		    	if (strCompName != null)
		        {
		        	_txtSearchName.setText(strCompName);
		        }
		        else
		        {
		        	_txtSearchName.setText("");
		        }
		    	
		    	if (strDescription != null)
		        {
		        	_txtSearchDescription.setText(strDescription);
		        }
		        else
		        {
		        	_txtSearchDescription.setText("");
		        }	
		    	
		    	if (strDealNumber != null)
		        {
		        	_txtSearchNumber.setText(strDealNumber);
		        }
		        else
		        {
		        	_txtSearchNumber.setText("");
		        }
		    	
		    	// The text uses the section total, not the remaining count: iNearby 8 gives "View
		    	// 8 more".
		    	if (strCategory.equals("cat_nearby"))
		    	{
		    		_txtSearchMore.setText("View " + iNearby + " more");
		    	}
		    	else if (strCategory.equals("cat_latest"))
		    	{
		    		_txtSearchMore.setText("View " + iLatest + " more");
		    	}
		    	else if (strCategory.equals("cat_popular"))
		    	{
		    		_txtSearchMore.setText("View " + iPopular + " more");
		    	}
		    	else if (strCategory.equals("cat_favorite"))
		    	{
		    		_txtSearchMore.setText("View " + iFavorite + " more");
		    	}
			}
			
			return v;
		}	
	}
	
	/**
	 * Sets the favourite flag on the first search row whose company name matches, then redraws. It
	 * needs m_search_adapter, which exists only after an Init message.
	 */
	public void onRefresh(String strCompName, boolean isFavorite)
	{
		for (int i = 0; i < totalDealsParam.size(); i++)
		{
			Store sDeals = totalDealsParam.get(i);
			
			String strRefreshComp = sDeals.getCompName();				
			
			if(strRefreshComp != null)
			{
				if(strRefreshComp.equals(strCompName))
				{
					if(isFavorite)
					{
						sDeals.setFavorite("1");
					}
					else
					{
						sDeals.setFavorite("0");
					}
						
					break;
				}
			}
		}
		
		m_search_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Draws the more-deals list with the same row layout but with no footer branch. Taps reach
	 * onMoreListItemClick through the list's item listener, not row listeners.
	 */
	private class MoreAdapter extends ArrayAdapter<Store> 
	{
		public ImageLoader _imgLoader;
		
		public MoreAdapter(Context context, int textViewResourceId, ArrayList<Store> items) 
		{
			super(context, textViewResourceId, items);			
			_imgLoader = new ImageLoader(context);		
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
		
			if (v == null) 
			{
			   	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   	v = vi.inflate(R.layout.search_deal_row, null);
			}
			   
			// The position here is already the adapter index; the ListView passes only adapter
			// rows, not its spacer, to getView.
			Store dealItem = getItem(position);
		 		 
			if (dealItem != null) 
			{
				_linearSearchHeader = (LinearLayout)v.findViewById(R.id.Search_Header_LinerLayout);    	
				_txtSearchHeaderName = (TextView)v.findViewById(R.id.Search_Header_Name);
				_txtSearchHeaderName.setTypeface(Bold);
				_linearSearchCell = (LinearLayout)v.findViewById(R.id.Search_Cell_LinerLayout);
				_imgSearchLogo = (ImageView)v.findViewById(R.id.Search_Deal_Logo);
				_txtSearchName = (TextView)v.findViewById(R.id.Search_Company_Name);
		    	_txtSearchName.setTypeface(Bold);
		    	_txtSearchDescription = (TextView)v.findViewById(R.id.Search_Deal_Description);	
		    	_txtSearchDescription.setTypeface(Regular);
		    	_txtSearchNumber = (TextView)v.findViewById(R.id.Search_Deal_Number);
		    	_txtSearchNumber.setTypeface(Bold);
		    	_linearEmpty = (LinearLayout)v.findViewById(R.id.Search_Empty_LinearLayout);
		    	_txtNoDeals = (TextView)v.findViewById(R.id.Search_No_Deals);
		    	_txtNoDeals.setTypeface(Bold);
		    	
		    	_linearSearchMore = (LinearLayout)v.findViewById(R.id.Search_More_LinearLayout);
		    	_txtSearchMore = (TextView)v.findViewById(R.id.Search_More_TextView);
		    	_txtSearchMore.setTypeface(Bold);		    	
		    	
		    	String strCompName = dealItem.getCompName();
		    	String strCategory = dealItem.getCategory();
		    	String strImageUrl = dealItem.getChainImage();
		    			    					
				if (strImageUrl == null)
				{
					strImageUrl = "";
				}
		    	
				String strDescription = null;
				String strDealNumber = "0";
				
		        ArrayList<Deal> item = dealItem.getDeal();
		        
		        if (item != null && item.size() > 0)
		        {
		        	strDescription = item.get(0).getHeadLine();
		        	strDealNumber = Integer.toString(item.size());
		        	
		        	if (dealItem.getPrintableIds() != null)
		        	{
		        		int count = item.size() + dealItem.getPrintableIds().size();
		        		
		        		strDealNumber = Integer.toString(count);
		        	}
		        }
		        
		        _imgLoader.DisplayImage(strImageUrl, _imgSearchLogo);
		    	
		    	_linearSearchHeader.setVisibility(View.GONE);
		    	_linearSearchMore.setVisibility(View.GONE);
		    	
		    	if (strCategory.equals("cat_nearby"))
		    	{
		    		_txtSearchHeaderName.setText("Nearby");
		    	}
		    	else if (strCategory.equals("cat_latest"))
		    	{
		    		_txtSearchHeaderName.setText("Latest");
		    	}
		    	else if (strCategory.equals("cat_popular"))
		    	{
		    		_txtSearchHeaderName.setText("Popular");
		    	}
		    	else if (strCategory.equals("cat_favorite"))
		    	{
		    		_txtSearchHeaderName.setText("My Favorites");
		    	}
		    	
		    	_linearSearchCell.setVisibility(View.GONE);
		    	
		    	if (dealItem.bIsHeader)
		    	{
		    		_linearSearchHeader.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		_linearSearchHeader.setVisibility(View.GONE);
		    		_linearSearchCell.setVisibility(View.VISIBLE);
		    	}
		    			
		    	_linearEmpty.setVisibility(View.GONE);
		    	
		    	if (dealItem.bIsEmpty)
		    	{
		    		_linearEmpty.setVisibility(View.VISIBLE);
		    	}
		    	
		    	if (strCompName != null)
		        {
		        	_txtSearchName.setText(strCompName);
		        }
		        else
		        {
		        	_txtSearchName.setText("");
		        }
		    	
		    	if (strDescription != null)
		        {
		        	_txtSearchDescription.setText(strDescription);
		        }
		        else
		        {
		        	_txtSearchDescription.setText("");
		        }	
		    	
		    	if (strDealNumber != null)
		        {
		        	_txtSearchNumber.setText(strDealNumber);
		        }
		        else
		        {
		        	_txtSearchNumber.setText("");
		        }		    	
			}
			
			return v;
		}
	}
	
	/**
	 * Inflates the load-more footer once and wires its click to fetch the next page of the section
	 * in iSearchStatus.
	 */
	private void setPopularFooterItem(Context c)
	{
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mFooterView = inflater.inflate(R.layout.footer, null);
		_txtFooter = (TextView)mFooterView.findViewById(R.id.Load_More_TextView);
		_txtFooter.setTypeface(Bold);
		
		mFooterView.setOnClickListener
		(
			new View.OnClickListener() 	
			{
				@Override
				public void onClick(View v)
				{
					String strUrl = null;
					String strData = null;
					
					// Same endpoint and body choice as a footer row tap in onSearchListItemClick.
					if (iSearchStatus == 0)
					{
						strUrl = Constants.getApiHost() + "search/" + "nearby";
						strData = buildNearbyPostData();
					}
					else if (iSearchStatus == 1)
					{
						strUrl = Constants.getApiHost() + "search/" + "latest";
						strData = buildLatestPostData();
					}
					else if (iSearchStatus == 2)
					{
						strUrl = Constants.getApiHost() + "search/" + "popular";
						strData = buildNearbyPostData();
					}
					else if (iSearchStatus == 3)
					{
						strUrl = Constants.getApiHost() + "search/" + "favorites";
						strData = buildNearbyPostData();
					}
					
					final String strServer = strUrl;
					final String strPost = strData;
					
					// The next page is fetched off the UI thread, as in onSearchListItemClick.
					fetchThread = new Thread()
					{
						@Override
						public void run()
						{
							String strServerData = _apis.callServer(strServer, strPost);
							
							if (strServerData != null)
							{
								// iSearchStatus is read again when the response arrives, so the
								// page goes to whichever section is current at that point.
								if (iSearchStatus == 0)
								{
									onParse(strServerData, 0);
								}
								else if (iSearchStatus == 1)
								{
									onParse(strServerData, 1);
								}
								else if (iSearchStatus == 2)
								{
									onParse(strServerData, 3);
								}
								else if (iSearchStatus == 3)
								{
									onParse(strServerData, 2);
								}
							}
						}
					};
					
					fetchThread.start();
					
					// This refresh happens right away, before data arrives; the new rows appear
					// when onParse's UI runnable refreshes again.
					m_more_adapter.notifyDataSetChanged();
				}
			}
		);
	}
	
	/**
	 * Collects the sic codes of checked place types. It returns an empty array when none are
	 * checked, and the filter button uses that length to choose state 0 or 2.
	 */
	private JSONArray getPlaceTypes()
	{
		JSONArray arrPlaceTypes = new JSONArray();
		
		for (int i = 0; i < filterPlaceTypeParam.size(); i++)
		{
			PlaceType place = filterPlaceTypeParam.get(i);
			
			if (place.bChecked)
			{
				arrPlaceTypes.put(place.getSicCode());
			}
		}
		
		return arrPlaceTypes;
	}
	
	/**
	 * Same collection over the deal types, using their ids.
	 */
	private JSONArray getDealTypes()
	{
		JSONArray arrDealTypes = new JSONArray();
		
		for (int i = 0; i < filterDealTypeParam.size(); i++)
		{
			DealType deal = filterDealTypeParam.get(i);
			
			if (deal.bChecked)
			{
				arrDealTypes.put(deal.getID());
			}
		}
		
		return arrDealTypes;
	}
	
	/**
	 * Appends one page of a more-deals response to moreDealsParam and updates that section's
	 * total. iMode picks the section: 0 nearby, 1 latest, 2 favorites, 3 popular. The rows are
	 * added, the adapter refreshed and, once the list holds the whole section (its header row
	 * besides), the load-more footer removed on the UI thread, because this is called from the
	 * fetch threads.
	 */
	private void onParse(String strBasic, int iMode)
	{
		if (iMode == 0)
		{
			try 
			{
				JSONObject jObject = new JSONObject(strBasic);
				
				JSONObject jObjectNearby = jObject.getJSONObject("nearby");
				
				// The section total is refreshed from each page. For example, with iNearby 8 and a
				// header plus 5 stores, appending 3 makes the size 9, which is greater than 8, so
				// the footer is removed.
				int iSize = Integer.parseInt(jObjectNearby.getString("size"));		
				iNearby = iSize;
				
				JSONArray jArrayDeals = jObjectNearby.getJSONArray("deals");
				
				final ArrayList<Store> stores = Utils.parseStores(jArrayDeals, "cat_nearby");
				
				runOnUiThread
	        	(
        			new Runnable() 
					{
						public void run() 
						{
	                		// The list grows on the UI thread, the thread the adapter is drawn
	                		// from.
	                		moreDealsParam.addAll(stores);
	                		m_more_adapter.notifyDataSetChanged();
	                		if (moreDealsParam.size() > iNearby)
	                		{
	                			_lsvMoreDeals.removeFooterView(mFooterView);
	                		}
						}
					}
    			);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else if (iMode == 1)
		{
			try 
			{
				JSONObject jObject = new JSONObject(strBasic);
				
				JSONObject jObjectLatest = jObject.getJSONObject("latest");
				
				int iSize = Integer.parseInt(jObjectLatest.getString("size"));		
				iLatest = iSize;
				
				JSONArray jArrayDeals = jObjectLatest.getJSONArray("deals");
				
				final ArrayList<Store> stores = Utils.parseStores(jArrayDeals, "cat_latest");
				
				runOnUiThread
	        	(
        			new Runnable() 
					{
						public void run() 
						{
	                		moreDealsParam.addAll(stores);
	                		m_more_adapter.notifyDataSetChanged();
	                		if (moreDealsParam.size() > iLatest)
	                		{
	                			_lsvMoreDeals.removeFooterView(mFooterView);
	                		}
						}
					}
    			);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else if (iMode == 2)
		{
			try 
			{
				JSONObject jObject = new JSONObject(strBasic);
				
				JSONObject jObjectFavorites = jObject.getJSONObject("favorites");
				
				int iSize = Integer.parseInt(jObjectFavorites.getString("size"));		
				iFavorite = iSize;
				
				JSONArray jArrayDeals = jObjectFavorites.getJSONArray("deals");
				
				final ArrayList<Store> stores = Utils.parseStores(jArrayDeals, "cat_favorite");
				
				runOnUiThread
	        	(
        			new Runnable() 
					{
						public void run() 
						{
	                		moreDealsParam.addAll(stores);
	                		m_more_adapter.notifyDataSetChanged();
	                		if (moreDealsParam.size() > iFavorite)
	                		{
	                			_lsvMoreDeals.removeFooterView(mFooterView);
	                		}
						}
					}
    			);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else if (iMode == 3)
		{
			try 
			{
				JSONObject jObject = new JSONObject(strBasic);
				
				JSONObject jObjectPopular = jObject.getJSONObject("popular");
				
				int iSize = Integer.parseInt(jObjectPopular.getString("size"));		
				iPopular = iSize;
				
				JSONArray jArrayDeals = jObjectPopular.getJSONArray("deals");
				
				final ArrayList<Store> stores = Utils.parseStores(jArrayDeals, "cat_popular");
				
				runOnUiThread
	        	(
        			new Runnable() 
					{
						public void run() 
						{
	                		moreDealsParam.addAll(stores);
	                		m_more_adapter.notifyDataSetChanged();
	                		if (moreDealsParam.size() > iPopular)
	                		{
	                			_lsvMoreDeals.removeFooterView(mFooterView);
	                		}
						}
					}
    			);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Draws one suggestion word per row in the bold face.
	 */
	private class SuggestionAdapter extends ArrayAdapter<Suggestion> 
	{		
		private ArrayList<Suggestion> items;

		public SuggestionAdapter(Context context, int textViewResourceId, ArrayList<Suggestion> items) 
		{
			super(context, textViewResourceId, items);
			
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
		
			if (v == null) 
			{
			   	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   	v = vi.inflate(R.layout.suggestion_row, null);
			}
			   
			Suggestion suggestionItem = items.get(position);
		 		 
			if (suggestionItem != null) 
			{
		    	String strSuggestion = suggestionItem.getSuggestionword();
		    	
				_txtSuggestion = (TextView)v.findViewById(R.id.Suggestion_Word_TextView);	
				_txtSuggestion.setTypeface(Bold);
		    	
		    	if(strSuggestion != null)
		        {
					_txtSuggestion.setText(strSuggestion);
		        }
		        else
		        {
		        	_txtSuggestion.setText("");
		        }
			}
			
			return v;
		}
	}
	
	/**
	 * Draws place-type filter rows. Header rows show only the header part, and body rows show a
	 * tab whose background follows bChecked.
	 */
	private class WhereAdapter extends ArrayAdapter<PlaceType> 
	{	
		private ArrayList<PlaceType> items;
		
		public WhereAdapter(Context context, int textViewResourceId, ArrayList<PlaceType> items) 
		{
			super(context, textViewResourceId, items);
			
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
		
			if (v == null) 
			{
			   	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   	v = vi.inflate(R.layout.filter_row, null);
			}
			   
			final PlaceType filterItem = items.get(position);
			
		 		 
			if (filterItem != null) 
			{
		    	final String strName = filterItem.getName();
		    	
		    	_linearWhereHeader = (LinearLayout)v.findViewById(R.id.Where_Header_LinearLayout);
		    	_linearWhereBody = (LinearLayout)v.findViewById(R.id.Where_Body_LinearLayout);
		    	
		    	_txtWhereHeader = (TextView)v.findViewById(R.id.Filter_Where_TextView);	
		    	_txtWhereHeader.setTypeface(Bold);
		    	
		    	_linearFilterCond = (LinearLayout)v.findViewById(R.id.Filter_Cond_LinerLayout);
		    	_txtFilterCond = (TextView)v.findViewById(R.id.Filter_Cond_TextView);
		    	_txtFilterCond.setTypeface(Regular);
		    	
		    	if (filterItem.bChecked)
		    	{
		    		_linearFilterCond.setBackgroundResource(R.drawable.tab_checked);
		    	}
		    	else
		    	{
		    		_linearFilterCond.setBackgroundResource(R.drawable.tab_unchecked);
		    	}
		    	
		    	// The tag carries the row's name; a click toggles the first item in the shared
		    	// list with that name, then redraws.
		    	_linearFilterCond.setTag(strName);
		    	_linearFilterCond.setOnClickListener
				(    	
			    	new View.OnClickListener()
				    {
						@Override
						public void onClick(View view)
						{
							String strName = view.getTag().toString();
							
							for (int i = 0; i < filterPlaceTypeParam.size(); i++)
		    	        		{
								PlaceType item = filterPlaceTypeParam.get(i);
								
								String strCompare = item.getName();
								
								if (strName.equals(strCompare))
								{
									if (item.bChecked)
									{
										item.bChecked = false;
									}
									else
									{
										item.bChecked = true;
									}
									
									break;
								}
		    	        		}
							
							notifyDataSetChanged();
						}
				    }
				);
		    	
		    	if(strName != null)
		        {
		    		_txtFilterCond.setText(strName);
		        }
		        else
		        {
		        	_txtFilterCond.setText("");
		        }
		    	
		    	if (filterItem.bHeader)
		    	{
		    		_linearWhereHeader.setVisibility(View.VISIBLE);
		    		_linearWhereBody.setVisibility(View.GONE);
		    	}
		    	else
		    	{
		    		_linearWhereHeader.setVisibility(View.GONE);
		    		_linearWhereBody.setVisibility(View.VISIBLE);
		    	}				    	
			}
			
			return v;
		}
	}
	
	/**
	 * Draws deal-type filter rows in the same way as WhereAdapter, with a default check for two
	 * types.
	 */
	private class WhatAdapter extends ArrayAdapter<DealType> 
	{	
		public WhatAdapter(Context context, int textViewResourceId, ArrayList<DealType> items) 
		{
			super(context, textViewResourceId, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
		
			if (v == null) 
			{
			   	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   	v = vi.inflate(R.layout.what_filter_row, null);
			}
			   
			final DealType filterItem = getItem(position);
		 		 
			if (filterItem != null) 
			{
		    	final String strName = filterItem.getType();
		    	
		    	if (strName != null)
				{
		    		// While bFirst is set, Online and Printable are forced checked on every draw.
		    		if (strName.equals("Online") || strName.equals("Printable"))
		    		{
		    			if (filterItem.bFirst)
		    			{
		    				filterItem.bChecked = true;
		    			}
		    		}
				}
		    	
		    	_linearWhatHeader = (LinearLayout)v.findViewById(R.id.What_Header_LinearLayout);
		    	_linearWhatBody = (LinearLayout)v.findViewById(R.id.What_Body_LinearLayout);
		    	
		    	_txtWhatHeader = (TextView)v.findViewById(R.id.Filter_What_TextView);	
		    	_txtWhatHeader.setTypeface(Bold);
		    	
		    	_linearWhatFilterCond = (LinearLayout)v.findViewById(R.id.Filter_What_Cond_LinerLayout);
		    	_txtWhatFilterCond = (TextView)v.findViewById(R.id.Filter_What_Cond_TextView);
		    	_txtWhatFilterCond.setTypeface(Regular);
		    	
		    	if (filterItem.bChecked)
		    	{
		    		_linearWhatFilterCond.setBackgroundResource(R.drawable.tab_checked);
		    	}
		    	else
		    	{
		    		_linearWhatFilterCond.setBackgroundResource(R.drawable.tab_unchecked);
		    	}
		    	
		    	_linearWhatFilterCond.setTag(strName);
		    	_linearWhatFilterCond.setOnClickListener
				(    	
			    	new View.OnClickListener()
				    {
						@Override
						public void onClick(View view)
						{
							String strName = view.getTag().toString();
							
							for (int i = 0; i < filterDealTypeParam.size(); i++)
							{
								DealType item = filterDealTypeParam.get(i);
								
								String strCompare = item.getType();
								
								if (strName.equals(strCompare))
								{
									// The first tap clears this row's bFirst before toggling, so
									// redraws stop forcing the check. Example: Online is drawn
									// checked by default; a tap clears bFirst and turns bChecked
									// from true to false, and it stays off.
									if (strName.equals("Online") || strName.equals("Printable"))
						    		{
						    			if (filterItem.bFirst)
						    			{
						    				filterItem.bFirst = false;
						    			}
						    		}
									
									if (item.bChecked)
									{
										item.bChecked = false;
									}
									else
									{
										item.bChecked = true;
									}
									
									break;
								}
		    	        	}
							
							notifyDataSetChanged();
						}
				    }
				);
		    	
		    	if(strName != null)
		        {
		    		_txtWhatFilterCond.setText(strName);
		        }
		        else
		        {
		    		_txtWhatFilterCond.setText("");
		        }
		    		    	
		    	if (filterItem.bHeader)
		    	{
		    		_linearWhatHeader.setVisibility(View.VISIBLE);
		    		_linearWhatBody.setVisibility(View.GONE);
		    	}
		    	else
		    	{
		    		_linearWhatHeader.setVisibility(View.GONE);
		    		_linearWhatBody.setVisibility(View.VISIBLE);
		    	}		    	
			}
			
			return v;
		}
	}
	
	/**
	 * When the first half-rotation ends, SwapViews is posted to the root view so the second half
	 * starts from the message queue, not inside the animation callback.
	 */
	private final class DisplayNextView implements Animation.AnimationListener 
	{
	    private final int mDirection;
	        
	    private DisplayNextView(int direction) 
	    {
	        mDirection = direction;
	    }

	    public void onAnimationStart(Animation animation) 
	    {
	    }

	    public void onAnimationEnd(Animation animation) 
	    {
	    	_searchRoot.post(new SwapViews(mDirection));
	    }

	    public void onAnimationRepeat(Animation animation)
	    {
	    }
	}

	private final class SwapViews implements Runnable 
	{	
	    private final int mDirection;
	    
	    public SwapViews(int direction) 
	    {
		    mDirection = direction;
	    }
	
	    /**
	     * Builds a 500 ms decelerating Rotate3dAnimation on the root. Direction 1 passes 0 as the
	     * second angle and any other direction passes 180; the direction also decides what happens
	     * when the rotation ends.
	     */
	    public void run() 
	    {
		    final float centerX = 160.0f;
		    final float centerY = 240.0f;
		    
		    Rotate3dAnimation rotation;
		    
		    if (mDirection == 1) 
		    {
		    	rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
	    	} 
		    else 
		    {
		    	rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
		    }
	    	
	        rotation.setDuration(500);
		    // Fill-after keeps the root at the rotation's final frame once it ends.
		    rotation.setFillAfter(true);
		    rotation.setInterpolator(new DecelerateInterpolator());
		    
		    _searchRoot.startAnimation(rotation);
	        
	        // For any direction other than 1, the root is made visible when the rotation starts
	        // and the activity finishes when it ends.
	        if (mDirection != 1)
	        {
	        	rotation.setAnimationListener
	        	(
	            	new Animation.AnimationListener()
	            	{
						@Override
						public void onAnimationStart(Animation animation) 
						{
							_searchRoot.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							SearchActivity.this.finish();
						}					
					}
	            );
	        }
	        else
	        {
	        	rotation.setAnimationListener
	        	(
	            	new Animation.AnimationListener()
	            	{
						@Override
						public void onAnimationStart(Animation animation) 
						{									
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{									
						}
						
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							// For direction 1 the keyboard is shown once the rotation ends.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(_edtSearch, 0);
						}					
					}
	        	);
	        }
	    }
	}
}
