/*
 * Working replacement of the ViewFlow pager library, written for this app from its callers: a
 * horizontal pager of an adapter's views that follows swipes.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter = null;
	private int mCurrent = 0;
	private Handler mEventHandler = null;
	private ViewSwitchListener mSwitchListener = null;
	private CircleFlowIndicator mIndicator = null;
	private final int mTouchSlop;
	private float mDownX;
	private boolean mDragging = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			loadViews();
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * A position past either end is clamped to it.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		mCurrent = clamp(initialPosition);
		loadViews();
	}

	public void setEventHandler(Handler handler) {
		mEventHandler = handler;
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mSwitchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	public void setSelection(int position) {
		mCurrent = clamp(position);
		scrollTo(mCurrent * getWidth(), 0);
		updateIndicator();
		if (mSwitchListener != null && mCurrent < getChildCount())
			mSwitchListener.onSwitched(getChildAt(mCurrent), mCurrent);
	}

	private int clamp(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		return Math.max(0, Math.min(position, count - 1));
	}

	private void loadViews() {
		int count = mAdapter.getCount();
		if (getChildCount() != count)
			removeAllViewsInLayout();
		// Every adapter view is built and kept as a child here, unlike the library's ViewFlow,
		// which holds only a small buffer of views around the current page.
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View view = mAdapter.getView(i, old, this);
			if (view != old) {
				if (old != null)
					removeViewInLayout(old);
				addViewInLayout(view, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		mCurrent = clamp(mCurrent);
		updateIndicator();
		requestLayout();
		invalidate();
	}

	private void updateIndicator() {
		if (mIndicator != null)
			mIndicator.setPages(mAdapter == null ? 0 : mAdapter.getCount(), mCurrent);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No measure mode is checked in this stub, whereas the library's ViewFlow throws unless it
		// is measured in EXACTLY mode.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		scrollTo(mCurrent * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(dx) > mTouchSlop)
				mDragging = true;
			if (mDragging)
				scrollTo(mCurrent * getWidth() - (int) dx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release is judged only by a quarter-width drag and the page jumps into place,
			// unlike the library's ViewFlow, which also weighs fling speed and scrolls smoothly.
			if (mDragging) {
				if (dx < -getWidth() / 4)
					snapTo(mCurrent + 1);
				else if (dx > getWidth() / 4)
					snapTo(mCurrent - 1);
				else
					scrollTo(mCurrent * getWidth(), 0);
			}
			mDragging = false;
			break;
		}
		return true;
	}

	/**
	 * Tells the event handler the direction first ("true" for the next page), then moves the
	 * selection once that message has been handled.
	 */
	private void snapTo(final int position) {
		if (position < 0 || position >= mAdapter.getCount()) {
			scrollTo(mCurrent * getWidth(), 0);
			return;
		}
		if (mEventHandler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = position > mCurrent ? "true" : "false";
			mEventHandler.sendMessage(msg);
		}
		post(new Runnable() {
			public void run() {
				setSelection(position);
			}
		});
	}
}
