/*
 * Generates a cover image for a title off the UI thread with GameListEntry.generateCover, stores
 * it under cacheKey when a cache was supplied, and sets it on the image view when finished. The
 * view is weakly referenced, so if it has been collected the result is simply not shown.
 */
package app.ui.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import xyz.calvevia.android.GameListEntry;

/**
 * Generates a cover for a game and shows it in an image view.
 */
public class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
	public final WeakReference<ImageView> viewRef;
	public final LruCache<String, Bitmap> cache;
	public final Context context;
	public final String title;
	public final String cacheKey;
	
	public CoverLoadTask(Context context, LruCache<String, Bitmap> cache, ImageView coverImageView, String cacheKey, String title) {
		this.context = context;
		this.cache = cache;
		viewRef = new WeakReference<>(coverImageView);
		this.cacheKey = cacheKey;
		this.title = title;
	}
	
	@Override
	public Bitmap doInBackground(Void ... voids) {
		final Bitmap cover;
		try {
			cover = GameListEntry.generateCover(context, title);
			if (cache != null) {
				synchronized (cache) {
					cache.put(cacheKey, cover);
				}
			}
		} catch (Exception e) {
			// Any failure during generation or caching is logged and gives a null result, which
			// onPostExecute still sets on the view, clearing its image.
			e.printStackTrace();
			return null;
		}
		return cover;
	}
	
	@Override
	public void onPostExecute(Bitmap cover) {
		ImageView coverImageView = viewRef.get();
		if (coverImageView != null) {
			coverImageView.setImageBitmap(cover);
		}
	}
}
