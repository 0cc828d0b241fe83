/*
 * Tests ImageController's drawing through a Canvas subclass that records the arguments of
 * drawBitmap and drawText instead of drawing. One test traces where a sprite-sheet region lands
 * for an anchor; the other checks that shadow text keeps the caller's paint settings.
 */
package com.nortafen.extra2.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.nortafen.extra2.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ImageControllerTest extends AppTestCase {

	/** A canvas that keeps what it is asked to draw. */
	private static class Recorder extends Canvas {
		final List<Rect> rects = new ArrayList<Rect>();
		final List<String> paints = new ArrayList<String>();

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Source and destination are added in pairs, so index 0 is the first call's source and
			// index 1 its destination.
			rects.add(src);
			rects.add(dst);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Each entry is text size, whether the font is DEFAULT_BOLD, and the colour in hex, so
			// one string holds everything the test compares.
			paints.add(paint.getTextSize() + " " + (paint.getTypeface() == Typeface.DEFAULT_BOLD) + " " + Integer.toHexString(paint.getColor()));
		}
	}

	@Test
	public void regionIsDrawnAtItsAnchoredPlace() {
		Recorder canvas = new Recorder();
		Bitmap sheet = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

		// The 20 x 10 region at (30, 40), centred on (100, 50) by the anchor 0x11.
		new ImageController().drawImage(canvas, sheet, 100, 50, 30, 40, 20, 10, 0x11, null);

		// The source is the region itself: right edge 30 + 20 = 50, bottom 40 + 10 = 50.
		assertEquals(new Rect(30, 40, 50, 50), canvas.rects.get(0));
		// Centring subtracts half the size: 100 - 10 = 90 to 110 across and 50 - 5 = 45 to 55
		// down.
		assertEquals(new Rect(90, 45, 110, 55), canvas.rects.get(1));
	}

	@Test
	public void shadowTextKeepsTheCallersSizeAndFont() {
		Recorder canvas = new Recorder();
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		new ImageController().drawShadhowText(canvas, "Deal", 10, 20, 0xFFFFFFFF, 0xFF000000, paint);

		// The shadow colour is drawn first and the text colour over it, both at size 30 and bold.
		assertEquals("[30.0 true ff000000, 30.0 true ffffffff]", canvas.paints.toString());
	}
}
