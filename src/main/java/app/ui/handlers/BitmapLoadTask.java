/*
 * Decodes an image file on a background thread, puts the result in an LRU cache if one was given,
 * and then sets it on an image view on the UI thread. The view is held through a weak reference,
 * so a collected view skips the update.
 */
package app.ui.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads a bitmap into the provided image view.
 */
public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
  public WeakReference<ImageView> viewRef;
  public LruCache<String, Bitmap> cache;
  public String cacheKey;

  public BitmapLoadTask(ImageView view) {
    viewRef = new WeakReference<>(view);
    cache = null;
  }

  public BitmapLoadTask(ImageView view, LruCache<String, Bitmap> cache, String cacheKey) {
    viewRef = new WeakReference<>(view);
    this.cache = cache;
    this.cacheKey = cacheKey;
  }

  @Override
  public Bitmap doInBackground(String... path) {
    Bitmap cover;
    try {
      // Only path[0] is decoded and any further paths are ignored. A file that cannot be decoded
      // gives null, which is not cached but is still passed on to the view.
      cover = BitmapFactory.decodeFile(path[0]);

      if (cover != null && cache != null) {
        synchronized (cache) {
          cache.put(cacheKey, cover);
        }
      }
    } catch (Exception e) {
      // An exception yields null, which onPostExecute still hands to the view.
      return null;
    }
    return cover;
  }

  @Override
  public void onPostExecute(Bitmap cover) {
    ImageView imageView = viewRef.get();
    if (imageView != null) {
      imageView.setImageBitmap(cover);
    }
  }
}
