/*
 * Stateless drawing and animation helpers for Android: they draw text, filled rectangles and
 * bitmaps on a Canvas, render Drawables into new Bitmaps, start view animations and fetch a
 * Drawable from a URL. Nothing is kept between calls; each call builds its own Paint, Rect or
 * Animation objects. The bitmap-drawing methods share one anchor code that shifts the drawn image
 * from (x, y) in steps of half its size. The animation methods wrap the core animation in an
 * AnimationSet created with shared interpolator and start it on the given view.
 */
package com.nortafen.extra2.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.InputStream;
import java.net.URL;

public class ImageController{
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name and throws
	 * IllegalArgumentException on anything else; y is the text baseline.
	 */
	public void drawString(Canvas g, String str, int x, int y, int nSize, String strColor) {
		Paint mPaint = new Paint();
		mPaint.setTextSize(nSize);
		mPaint.setColor(Color.parseColor(strColor));
		g.drawText(str, x, y, mPaint);
	}

	public void drawShadhowText(Canvas g, String str, int x, int y,
			int forcolor, int shcolor, Paint mPaint) {
		// The shadow is drawn first, 2 px right and down, so the foreground pass lands on top of
		// it. Both passes take the caller's text size and typeface; its own paint is not changed.
		Paint paint = new Paint();
		paint.setTextSize(mPaint.getTextSize());
		paint.setTypeface(mPaint.getTypeface());
		paint.setColor(shcolor);
		g.drawText(str, x + 2, y + 2, paint);
		paint.setColor(forcolor);
		g.drawText(str, x, y, paint);
	}

	/**
	 * Same two-pass shadow as drawShadhowText, but the shadow sits 1 px away and the size comes
	 * from nSize with the default typeface.
	 */
	public void drawCustomeText(Canvas g, String str, int x, int y,
			int forcolor, int shcolor, int nSize) {
		Paint paint = new Paint();
		paint.setTextSize(nSize);
		paint.setColor(shcolor);
		g.drawText(str, x + 1, y + 1, paint);
		paint.setColor(forcolor);
		g.drawText(str, x, y, paint);
	}

	/**
	 * A new Paint fills by default, so this draws a solid rectangle whose arguments are its edges,
	 * not a width and height.
	 */
	public void drawRect(Canvas g, int left, int top, int right,int bottom, int color){
		Paint paint = new Paint();
		paint.setColor(color);
		g.drawRect(left, top, right, bottom, paint);
	}
	
	// anchor: high nibble shifts left, low nibble shifts up, each by multiples of half the image size
	public void drawImage(Canvas g, Bitmap img, int x, int y, int anchor, Paint mPaint){
		// A null bitmap draws nothing. Example for a 40x20 image at (100, 50): anchor 0x00 puts
		// its top-left at (100, 50), 0x11 centres it at (80, 40), and 0x22 puts its bottom-right
		// corner on the point at (60, 30).
		if (img != null)
			g.drawBitmap(img, x - (img.getWidth() >> 1) * (anchor >> 4), y -(img.getHeight() >> 1) * (anchor & 0x0f), mPaint);
	}

	void drawImage(Canvas g, Bitmap img, int x, int y, int srcx, int srcy,int srcw, int srch, int anchor, Paint mPaint) {
		if(img != null){
			// The srcw x srch region at (srcx, srcy) is drawn at (x, y) moved by the anchor, as in
			// the whole-image overload.
			Rect srcRt = new Rect(srcx, srcy, srcx + srcw, srcy + srch);
			// Half sizes round down, so for an odd srcw of 31 each anchor step is 15 px.
			int dstX = x - (srcw >> 1) * (anchor >> 4);
			int dstY = y - (srch >> 1) * (anchor & 0x0f);
			Rect dstRt = new Rect(dstX, dstY, dstX + srcw, dstY + srch);
			g.drawBitmap(img, srcRt, dstRt, mPaint);
		}
	}
	
	/**
	 * The drawable is stretched to nWidth x nHeight and its bounds stay changed after the call; a
	 * zero or negative size makes createBitmap throw.
	 */
	public Bitmap loadBitmap (Drawable bmp, int nWidth, int nHeight) {
		Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);
		bmp.setBounds(0, 0, nWidth, nHeight);
		bmp.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Renders at the source size first, then resamples to the destination size with filtering, so
	 * the result can differ from drawing the drawable straight at the destination size.
	 */
	public Bitmap loadScaledBitmap(Drawable bmp, int nsrcWidth, int nsrcHeight, int ndstWidth, int ndstHeight) {
		Bitmap bitmap = Bitmap.createBitmap(nsrcWidth, nsrcHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);
		bmp.setBounds(0, 0, nsrcWidth, nsrcHeight);
		bmp.draw(canvas);
		return Bitmap.createScaledBitmap(bitmap, ndstWidth, ndstHeight, true);
	}
	
	/**
	 * Copies the region one to one, with no scaling and no anchor; the destination rectangle has
	 * the same width and height as the source one.
	 */
	public void drawRegion(Canvas g, Bitmap bmp, int x_src, int y_src,
			int width, int height, int x_dest, int y_dest, Paint mPaint){
		Rect srcRt = new Rect(x_src, y_src, x_src + width, y_src + height);
		Rect dstRt = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
		g.drawBitmap(bmp, srcRt, dstRt, mPaint);
	}
	
	/**
	 * Bitmap.createBitmap throws IllegalArgumentException when the region reaches outside the
	 * source bitmap.
	 */
	public Bitmap getRegionImage(Bitmap bmp, int x_src, int y_src, int width, int height){
		return Bitmap.createBitmap(bmp, x_src, y_src, width, height);
	}
	
	/**
	 * Fills the whole current clip with the opaque colour; no colour is stored for later draws.
	 */
	void setColor(Canvas g, int rr, int gg, int bb){
		g.drawRGB(rr, gg, bb);
	}
	
	/**
	 * A null view makes this do nothing. When nFlag is 1, each repeat plays backwards, so a pulse
	 * goes in and out; any other value restarts from fromAlpha. Duration, repeat count and
	 * listener are set on both the alpha animation and the set.
	 */
	public void FadeAnimation(View view, float fromAlpha, float toAlpha, int nDuration, int nRepeat, int nFlag, Animation.AnimationListener con){
		if(view != null){
			AlphaAnimation aniFade = new AlphaAnimation(fromAlpha, toAlpha);
			aniFade.setDuration(nDuration);
			aniFade.setRepeatCount(nRepeat);
			if(nFlag == 1)
				aniFade.setRepeatMode(Animation.REVERSE);
			aniFade.setAnimationListener(con);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(aniFade);
			animationSet.setDuration(nDuration);
			animationSet.setRepeatCount(nRepeat);
			animationSet.setAnimationListener(con);
			view.startAnimation(animationSet);
		}
	}
	
	/**
	 * Translation values are in pixels. With bAfterFlag, the view stays drawn at its end position
	 * after the run.
	 */
	public void TransAnimation(Activity activity, View view, String sType, Animation.AnimationListener listener, float fFromX, float fToX, float fFromY, float fToY, boolean bAfterFlag, int nDuration, int nRepeat){
		if(activity != null && view != null){
			TranslateAnimation ani = new TranslateAnimation(fFromX , fToX, fFromY, fToY);
			ani.setDuration(nDuration);
			ani.setRepeatCount(nRepeat);
			if(bAfterFlag)
				ani.setFillAfter(true);
			
			// sType must not be null. "accelerate" and "bound" are matched without regard to case,
			// and any other value leaves the interpolator unset.
			if(sType.equalsIgnoreCase("accelerate"))
				ani.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.accelerate_interpolator));
			else if(sType.equalsIgnoreCase("bound"))
				ani.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.bounce_interpolator));
			
			ani.setAnimationListener(listener);
			view.setAnimation(ani);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(ani);
			animationSet.setDuration(nDuration);
			animationSet.setRepeatCount(nRepeat);
			animationSet.setAnimationListener(listener);
			
			if(bAfterFlag)
				animationSet.setFillAfter(true);
			
			view.startAnimation(animationSet);
		}
	}
	
	/**
	 * Scales about the view's centre, since both pivots are 0.5 of its own size, after a fixed 500
	 * ms start offset. Fill-after keeps the final scale, where 1 means the view's own size.
	 */
	public void ScaleAnimation(View view,float FromXScale, float ToXScale, float FromYScale, float ToYScale, int nDur, Animation.AnimationListener con){
	 	AnimationSet animationSet = new AnimationSet(true);   
	 	ScaleAnimation scale = new ScaleAnimation(FromXScale, ToXScale, FromYScale, ToYScale,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
	    scale.setFillAfter(true);
	    scale.setDuration(nDur);
	    scale.setStartOffset(500);
	    scale.setAnimationListener(con);
	    
	    animationSet.addAnimation(scale);
	    animationSet.setDuration(nDur);
	    animationSet.setAnimationListener(con);
	    animationSet.setFillAfter(true);
	    view.startAnimation(animationSet);
	}
	
	/**
	 * Same as ScaleAnimation except the pivot is 1.0 of the view's own size, its bottom-right
	 * corner, so the view grows or shrinks toward that corner.
	 */
	public void ScaleAnimation1(View view,float FromXScale, float ToXScale, float FromYScale, float ToYScale, int nDur, Animation.AnimationListener con){
	 	AnimationSet animationSet = new AnimationSet(true);   
	 	ScaleAnimation scale = new ScaleAnimation(FromXScale, ToXScale, FromYScale, ToYScale,Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f);
	    scale.setFillAfter(true);
	    scale.setDuration(nDur);
	    scale.setStartOffset(500);
	    scale.setAnimationListener(con);
	    
	    animationSet.addAnimation(scale);
	    animationSet.setDuration(nDur);
	    animationSet.setAnimationListener(con);
	    animationSet.setFillAfter(true);
	    view.startAnimation(animationSet);
	}
	
	/**
	 * Fades and moves together with one duration and repeat count. Fill-after on the set keeps the
	 * final alpha and position, and the listener is attached only to the set.
	 */
	public void FadeTranAnimation(View view, float fromAlpha, float toAlpha, float fFromX, float fToX, float fFromY, float fToY, int nDuration, int nRepeat, Animation.AnimationListener con){
		if(view != null){
			AnimationSet animationSet = new AnimationSet(true);
			AlphaAnimation aniFade = new AlphaAnimation(fromAlpha, toAlpha);
			aniFade.setDuration(nDuration);
			aniFade.setRepeatCount(nRepeat);
			
			TranslateAnimation aniTran = new TranslateAnimation(fFromX, fToX, fFromY, fToY);
			aniTran.setDuration(nDuration);
			aniTran.setRepeatCount(nRepeat);
			
			aniTran.setFillAfter(true);
			
			animationSet.addAnimation(aniFade);
			animationSet.addAnimation(aniTran);
			animationSet.setDuration(nDuration);
			animationSet.setRepeatCount(nRepeat);
			animationSet.setAnimationListener(con);
			
			animationSet.setFillAfter(true);
			view.startAnimation(animationSet);
		}
	}

	/**
	 * Unlike the other overload, this one has no interpolator choice and no AnimationSet. The
	 * REVERSE mode makes repeats slide back and forth. The animation is attached with setAnimation
	 * rather than startAnimation.
	 */
	public void TransAnimation(Activity activity, View view, int nRepeat, Animation.AnimationListener listener, float fFromX, float fToX, float fFromY, float fToY, int nDuration){
		if(activity != null && view != null){
	
			TranslateAnimation ani = new TranslateAnimation(fFromX , fToX, fFromY, fToY);
			ani.setDuration(nDuration);
			ani.setRepeatCount(nRepeat);
			ani.setRepeatMode(Animation.REVERSE);
			ani.setAnimationListener(listener);
			view.setAnimation(ani);
		}
	}
	
	/**
	 * Blocks the calling thread on network I/O. Any exception, including a bad URL or content that
	 * is not an InputStream, is printed and null is returned.
	 */
	public Drawable LoadImageFromWebOperations(String url){
		Drawable drawable = null;
		try {
            InputStream is = (InputStream) new URL(url).getContent();
            // The second argument is only a source name label for the decoder.
            drawable = Drawable.createFromStream(is, "src name");
            is.close();
        } catch (Exception e) {
        	System.out.println("Exc="+e);
		}
		return drawable;
	}
}
