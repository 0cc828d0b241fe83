/*
 * Lets the user pan the image with one finger and pinch-zoom it with two, by adding both into one
 * Matrix that is set as the image matrix after each change. Every touch goes first to the optional
 * outside detector, then to the scale detector, and only then is read as a drag, so no drag
 * happens while a pinch runs.
 */
package com.nortafen.extra2.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is dragged with one finger and zoomed with two. Touches also go to the
 * GestureDetector handed in with setDoubleTouchGesture.
 */
public class TouchImageView extends ImageView {

	/**
	 * Holds all scaling and translation so far; setImageBitmap starts it over.
	 */
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private GestureDetector mDoubleTouchGesture = null;
	/**
	 * Last pointer position, so each move translates by the distance since the previous event.
	 */
	private float mLastX;
	private float mLastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the focus keeps the point between the fingers still on screen;
				// factors multiply, so two steps of 1.1 give 1.21.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setDoubleTouchGesture(GestureDetector detector) {
		mDoubleTouchGesture = detector;
	}

	/**
	 * Shows the bitmap at iScale times its own size, starting at the top left.
	 */
	public void setImageBitmap(Bitmap bm, int iScale) {
		super.setImageBitmap(bm);
		mMatrix.reset();
		// An iScale of 2 maps each bitmap pixel to 2 by 2 view pixels.
		mMatrix.setScale(iScale, iScale);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDoubleTouchGesture != null)
			mDoubleTouchGesture.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The position below is updated even when no drag is applied, so the first drag after
			// a pinch does not jump by the distance the fingers moved while pinching.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Returning true claims the whole gesture, so later moves keep coming to this view.
		return true;
	}
}
