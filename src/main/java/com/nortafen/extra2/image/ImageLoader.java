/*
 * DisplayImage records which url each view last asked for, answers from the shared memory cache
 * when it can, and otherwise queues getBitmap on a pool of three threads. getBitmap reads the
 * url's file from the cache folder or downloads and stores it; the bitmap goes into memory and is
 * posted to the UI thread, which sets it only if the view's latest url still matches, so a reused
 * list row never shows an older image.
 */
package com.nortafen.extra2.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bradeza.deals.R;
import com.nortafen.extra2.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows remote images in ImageViews. A view gets the placeholder at once; the bitmap is loaded on
 * a background thread, kept in memory and in the "cache" folder, and set on the UI thread if the
 * view still wants that url by then.
 */
public class ImageLoader {

	/**
	 * Static, so every ImageLoader shares the same bitmaps and a url loaded once shows at once
	 * everywhere; this class never removes an entry.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are gone drop out; the value is the url the view asked for last,
	 * checked before a loaded bitmap is set.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three images load at a time; further requests wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		Utils.ensureDir(context, "cache");
		cacheDir = new File(Utils.getFilePath(context, "cache"));
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before any early return, so a late result for an earlier url is refused even
		// when this request is served from memory or has no url.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.blank);
		// A null or empty url keeps the placeholder and starts no load.
		if (url == null || url.equals(""))
			return;

		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp == null)
					return;
				memoryCache.put(url, bmp);
				uiHandler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// Files are named by the url's hashCode, so the same url finds its file again on later
		// runs.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (file.exists())
			return BitmapFactory.decodeFile(file.getPath());
		try {
			InputStream is = new URL(url).openStream();
			// The download is buffered whole so the same bytes can be both written to disk and
			// decoded.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Utils.CopyStream(is, bytes);
			is.close();
			try {
				FileOutputStream os = new FileOutputStream(file);
				bytes.writeTo(os);
				os.close();
			} catch (Exception e) {
				// Without storage the image is kept in memory only.
			}
			return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
		} catch (Exception e) {
			// Any download or read error gives null, and DisplayImage then leaves the placeholder.
			return null;
		}
	}
}
