/*
 * Plain stand-in for the MoPub ad banner: a solid placeholder that "loads" at once and reports
 * it to its listener. No ad service is reached.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView m);
	}

	public interface OnAdPresentedOverlayListener {
		void OnAdPresentedOverlay(MoPubView m);
	}

	private OnAdLoadedListener mOnAdLoadedListener = null;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * The id is dropped here, whereas the real MoPubView keeps it to choose which ad unit it
	 * requests.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
		if (mOnAdLoadedListener != null)
			mOnAdLoadedListener.OnAdLoaded(this);
	}

	public void destroy() {
		mOnAdLoadedListener = null;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}

	public void setOnAdPresentedOverlayListener(OnAdPresentedOverlayListener listener) {
	}
}
