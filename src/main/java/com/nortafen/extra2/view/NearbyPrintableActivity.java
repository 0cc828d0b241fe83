/*
 * Lists the printable coupons of DealsManager's current aisle, marks each one selected or
 * unselected when its cell is tapped, and offers a mail button that sends the mail body and
 * subject built by DealsManager. When DealsManager returns no mail body, a notice banner slides up
 * with a message and a timer task slides it away 3 s later. The mail chooser is started with
 * request code 9; when it returns, onActivityResult clears the selections through DealsManager and
 * redraws the rows. initUIFrame must run before initDataFrame because the data step fills the list
 * view that the UI step looks up.
 */
package com.nortafen.extra2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeza.deals.R;
import com.nortafen.extra2.common.DealsManager;
import com.nortafen.extra2.image.ImageLoader;
import com.nortafen.extra2.model.Aisle;
import com.nortafen.extra2.model.Printable;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyPrintableActivity extends Activity {
	
	private ImageView			_imgMail = null;
    private ListView			_lsvPrintables = null;
    private TextView 			_txtPrintables = null;
    private LinearLayout 		_linearPrintableNo = null;
    private LinearLayout 		_linearEmpty = null;
    private TextView 			_txtEmpty = null;
    
	private Typeface 			Bold = null;
    private Typeface 			Regular = null;
	
	/**
	 * Stays null when the aisle returns a null printable list, which is why unCheck checks it.
	 */
	public PrintableAdapter 	m_printable_adapter;
    /**
     * Replaced by the aisle's list in initDataFrame; the cell tap handler searches this list,
     * which is the same list the adapter shows.
     */
    public ArrayList<Printable> printableParam = new ArrayList<Printable>();
    
	private int 				iTotalCount = 0;
	
	private Timer 				viewTimer = null;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.printable);
        
        Bold = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Bold.otf");
        Regular = Typeface.createFromAsset(getAssets(), "fonts/Alegreya-Regular.otf");
        
        initUIFrame();
        initDataFrame();
    }
    
    private void initUIFrame() {
    	_imgMail = (ImageView) findViewById(R.id.Mail_ImageView);
    	_imgMail.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				String body = DealsManager.getInstance().getPrintableMailContents();
				if (body == null) {
					onNotification(NearbyPrintableActivity.this.getString(R.string.txt_empty_send));
				} else {
					String strSubject = DealsManager.getInstance().getPrintableMailSubject();
					
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setType("message/rfc822");
					it.putExtra(Intent.EXTRA_SUBJECT, strSubject);
					it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
					// Request code 9 is the one onActivityResult checks to clear the selections
					// afterwards.
					startActivityForResult(Intent.createChooser(it, "Choose Email Client"), 9);
				}
			}
		});
    	
    	_lsvPrintables = (ListView) findViewById(R.id.Printable_Deals_ListView);
    	_txtPrintables = (TextView) findViewById(R.id.Printable_Deals_TextView);
    	_txtPrintables.setTypeface(Bold);
    	
    	_linearPrintableNo = (LinearLayout) findViewById(R.id.Printable_No_Deals_LinearLayout);
    	
    	_linearEmpty = (LinearLayout) findViewById(R.id.Printable_Empty_LinearLayout);
    	_txtEmpty = (TextView) findViewById(R.id.Printable_Empty_TextView);
    	_txtEmpty.setTypeface(Bold);
    }
    
    private void unCheck() {
    	DealsManager.getInstance().clearSelectedPrintables();
    	
    	if (m_printable_adapter != null) {
    		// Redraws the rows so each cell background shows whatever bChecked now holds.
    		m_printable_adapter.notifyDataSetChanged();
    	}
    }
    
	private void initDataFrame() {

		Aisle aisle = DealsManager.getInstance().currentAisle;
		
		// With no current aisle the initial empty list remains, so an empty adapter is set and the
		// "no deals" layout is shown.
		if (aisle != null)
			printableParam = aisle.getPrintables();
		
		// A null list from the aisle sets no adapter and leaves both the list and the "no deals"
		// layout as the layout file declares them.
		if (printableParam != null)	{
			m_printable_adapter = new PrintableAdapter(this, R.layout.printable_row, printableParam);
			_lsvPrintables.setAdapter(m_printable_adapter);
			m_printable_adapter.notifyDataSetChanged();
			
			iTotalCount = printableParam.size();
			if (iTotalCount > 0) {
				_lsvPrintables.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				_lsvPrintables.setVisibility(View.VISIBLE);
				_linearPrintableNo.setVisibility(View.GONE);
			}
			else {
				_lsvPrintables.setVisibility(View.GONE);
				_linearPrintableNo.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class PrintableAdapter extends ArrayAdapter<Printable> {
		private ArrayList<Printable> 		items = null;
		public 	ImageLoader 				_imgLoader = null;
		
		public PrintableAdapter(Context context, int textViewResourceId, ArrayList<Printable> items) {
			super(context, textViewResourceId, items);
			_imgLoader = new ImageLoader(context);
			this.items = items;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.printable_row, null);
		    }
			
			// Set on every bind because recycled rows would otherwise keep a listener holding an
			// earlier position.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDataListItemClick(position);
				}
			});

			Printable printableItem = items.get(position);
			if (printableItem != null) {
				LinearLayout _linearCell = (LinearLayout)v.findViewById(R.id.Printable_Cell_LinerLayout);
				ImageView	_imgLogo = (ImageView)v.findViewById(R.id.Printable_Logo);

				TextView 	_txtName = (TextView)v.findViewById(R.id.Printable_Name);
				_txtName.setTypeface(Bold);
	
				TextView 	_txtDescription = (TextView)v.findViewById(R.id.Printable_Description);
				_txtDescription.setTypeface(Regular);
				
				String strName = printableItem.getName();
				String strDescription = printableItem.getDescription();
				String strImageUrl = printableItem.getThumbUrl();
				
				// An empty string instead of null is handed to the image loader when a printable
				// has no thumbnail.
				if (strImageUrl == null) strImageUrl = "";
				
				if (printableItem.bChecked) {
					_linearCell.setBackgroundResource(R.drawable.couponlistitem_selected);
					
				} else {
					_linearCell.setBackgroundResource(R.drawable.couponlistitem_bg);
				}
				// The coupon ID travels in the tag because this listener outlives the current
				// bind; the handler finds the item by ID rather than by position.
				_linearCell.setTag(printableItem.getCouponID());
				_linearCell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						String strName =  arg0.getTag().toString();
						
						// Toggle the checked state of the printable with the tapped coupon id
						for (int i = 0; i < printableParam.size(); i ++) {
							Printable item = printableParam.get(i);
							
							String strCompare = item.getCouponID();
							if (strName.equals(strCompare)) {
								if (item.bChecked)
									item.bChecked = false;
								else
									item.bChecked = true;
								break;
							}
						}
						
						// The redraw repaints the selected and normal cell backgrounds from the
						// toggled flags.
						notifyDataSetChanged();
					}
				});

				_imgLoader.DisplayImage(strImageUrl, _imgLogo);
				
				if (strName != null) {
					// Non-overlapping replacement from the left: "A\n\nB" becomes "A\nB", while
					// "A\n\n\nB" becomes "A\n\nB".
					strName = strName.replace("\n\n", "\n");
					_txtName.setText(strName);
				} else
					_txtName.setText("");

				if (strDescription != null)
					_txtDescription.setText(strDescription);
				else
					_txtDescription.setText("");
			}
			return v;
		}
	}
	
	public void onDataListItemClick(int position) {
	}
	
	private void onNotification(String strNotification) {

		_txtEmpty.setText(strNotification);
		
		// Y from 1.0 to 0.0 of its own height slides the banner up from below into place over 500
		// ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		_linearEmpty.setAnimation(animation);
		_linearEmpty.setVisibility(View.VISIBLE);
		
		// Cancelling first means a second notice restarts the 3 s countdown instead of leaving two
		// hide tasks.
		if (viewTimer != null) {
			viewTimer.cancel();
			viewTimer = null;
		}
		viewTimer = new Timer();
		viewTimer.scheduleAtFixedRate(new HideTimerTask(), 3000, 100000);
	}
	
	public class HideTimerTask extends TimerTask  {
		public void run() {
			// The task runs on the Timer thread, so the view changes are posted to the UI thread.
			runOnUiThread(new Runnable() {
    			public void run() {
    				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
					animation.setDuration(500);
					_linearEmpty.setAnimation(animation);
					// The view becomes GONE at once while the attached animation slides it down
					// out of place.
					_linearEmpty.setVisibility(View.GONE);

					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation arg0) {
							_linearEmpty.setVisibility(View.GONE);
							// Cancelling once the slide ends keeps the 100 s period from firing
							// the hide again.
							if (viewTimer != null) {
        						viewTimer.cancel();
        						viewTimer = null;
        					}
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationStart(Animation arg0) {
						}
						
					});
    			}
			});
		}
	}
	
    public Drawable LoadImageFromWebOperations(String url) {
        try {
        	// Opens the URL, reads its content as a stream and decodes it into a Drawable. Any
        	// exception is printed and gives null.
        	InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, "src name");
            is.close();
            return d;
        } catch (Exception e) {
            System.out.println("Exc=" + e);
            return null;
        }
    }
    
	@Override
	protected void onDestroy() {
		// A notice's hide timer could still be pending; it is not left running after the screen.
		if (viewTimer != null) {
			viewTimer.cancel();
			viewTimer = null;
		}
		super.onDestroy();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The selections are cleared whatever result code the mail chooser returns.
		if (requestCode == 9) {
			unCheck();
		}
	}
}
