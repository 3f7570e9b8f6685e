/*
 * Finds a game's save-state files for slots 0 to 10 and shows them in a list with screenshot
 * thumbnails. listSaveSlots asks NativeLibrary for each slot's path and builds one SaveState per
 * slot. SaveStateAdapter turns each entry into a row and starts a ThumbnailLoader for every entry
 * that has a file. The loader reads the "Screenshot.png" entry from the save's zip archive off the
 * main thread and shares decoded bitmaps through the adapter's path-keyed LruCache. The ImageView
 * tag links a finished load to the row that asked for it.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kunpo88.baba2.say.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SaveState {
	/**
	 * Group 1 is the name up to the first space, group 2 is eight hex digits in parentheses, and
	 * group 3 is the two-digit slot before the ".p2s" extension.
	 */
	public static final Pattern SAVE_FILE_PATTERN = Pattern.compile("^([^ ]+) \\(([A-Fa-f0-9]{8})\\).([0-9]{2})\\.p2s$");

	public final long size;
	public final long lastModified;
	public final int slot;
	public final String path;
	public final String slotName;
	public final String summary;

	public SaveState(int slot, long size, long lastModified, String path, String slotName, String summary) {
		this.slot = slot;
		this.size = size;
		this.lastModified = lastModified;
		this.path = path;
		this.slotName = slotName;
		this.summary = summary;
	}

	public static List<SaveState> listSaveSlots(Context context, String serial, int crc, boolean listEmpty) {
		List<SaveState> saveSlots = new ArrayList<>();
		final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
		// Eleven slots are checked; slot 0 gets the quick-save name and slots 1 to 10 get numbered
		// names. For example, if only slots 0 and 3 exist and listEmpty is false, the list has two
		// entries.
		for (int i = 0; i <= 10; ++i) {
			String saveStatePath = NativeLibrary.getSaveStatePath(serial, crc, i).toString();
			File saveState = new File(saveStatePath);
			boolean saveStateIsPresent = saveState.exists();

			String slotName = (i > 0)
					? context.getString(R.string.save_slot_n, i)
					: context.getString(R.string.save_slot_quick_save);
			if (saveStateIsPresent) {
				long lastModified = saveState.lastModified();
				saveSlots.add(new SaveState(i, saveState.length(), lastModified, saveStatePath, slotName, dateTimeFormat.format(new Date(lastModified))));
			} else {
				if (listEmpty) {
					// An absent slot gets a null path and zero size and time, so the adapter
					// starts no thumbnail load for it.
					saveSlots.add(new SaveState(i, 0, 0, null, slotName, context.getString(R.string.save_slot_not_present)));
				}
			}
		}
		return saveSlots;
	}

	public static class SaveStateAdapter extends BaseAdapter {
		public final List<SaveState> states;
		/**
		 * With LruCache's default entry size of 1, this holds at most 16 bitmaps before the least
		 * recently used one is evicted.
		 */
		public final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(16);
		public final Context context;

		public SaveStateAdapter(Context context, List<SaveState> states) {
			this.context = context;
			this.states = states;
		}

		@Override
		public int getCount() {
			return states.size();
		}

		@Override
		public Object getItem(int i) {
			return states.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.layout_save_state_item, parent, false);
			}

			SaveState state = states.get(i);

			ImageView image = v.findViewById(R.id.image);
			TextView summary = v.findViewById(R.id.summary);
			TextView slotName = v.findViewById(R.id.timestamp);

			// The placeholder is set first so a recycled row never keeps the previous entry's
			// thumbnail while a new one loads.
			image.setImageDrawable(context.getDrawable(R.drawable.ic_placeholder));
			// This lock is also taken in onPostExecute, so setting the tag and checking it cannot
			// interleave. An empty slot sets a null tag, so any older loader still running for
			// this view finds no match.
			synchronized (image) {
				// The tag lets a finished loader check that the view still shows this entry.
				image.setTag(state.path);
				if (state.path != null) {
					new ThumbnailLoader(image, thumbnailCache, state.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, state.path);
				}
			}

			summary.setText(state.slotName);
			slotName.setText(state.summary);
			return v;
		}
	}

	public static Bitmap loadScreenshot(String path) {
		Bitmap bitmap = null;
		// Every failure returns null instead of throwing: an unreadable archive, a missing
		// screenshot entry, or data BitmapFactory cannot decode.
		try (ZipFile zipFile = new ZipFile(path)) {
			ZipEntry entry = zipFile.getEntry("Screenshot.png");
			if (entry != null) {
				try (InputStream inputStream = zipFile.getInputStream(entry)) {
					bitmap = BitmapFactory.decodeStream(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	public static class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference lets a discarded row's view be collected while its load is still
		 * running.
		 */
		public WeakReference<ImageView> imageViewRef;
		public LruCache<String, Bitmap> cache = null;
		public String path;

		public ThumbnailLoader(ImageView view, LruCache<String, Bitmap> cache, String path) {
			this.imageViewRef = new WeakReference<>(view);
			this.cache = cache;
			this.path = path;
		}

		@Override
		public Bitmap doInBackground(String... strings) {
			Bitmap bitmap;
			if (this.cache == null) {
				bitmap = loadScreenshot(this.path);
			} else {
				// The cache is checked under the lock, but decoding happens outside it, so one
				// slow load does not block other loaders.
				synchronized (this.cache) {
					bitmap = this.cache.get(this.path);
					if (bitmap != null) {
						return bitmap;
					}
				}
				bitmap = loadScreenshot(this.path);
				// A failed load is not cached, so the next getView for this entry tries again.
				if (bitmap == null) return null;
				synchronized (this.cache) {
					// Another loader may have stored the same path while this one was decoding.
					// Its bitmap is returned instead, so the cache keeps a single bitmap per path.
					Bitmap oldBitmap = this.cache.get(this.path);
					if (oldBitmap != null) {
						return oldBitmap;
					} else {
						this.cache.put(this.path, bitmap);
					}
				}
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) return;
			ImageView view = this.imageViewRef.get();
			if (view == null) return;
			synchronized (view) {
				// The bitmap is applied only if the view still shows this path; a recycled view
				// now tagged with another path is left alone.
				if (this.path.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	}

	public String getGameName() {
		final Path path = Paths.get(this.path);
		final String fileName = path.getFileName().toString();
		Matcher matcher = SAVE_FILE_PATTERN.matcher(fileName);
		// A file name that does not match the pattern gives null. That includes any name with a
		// space before the parenthesised hex code.
		if (!matcher.matches()) {
			return null;
		}
		return matcher.group(1); // group 2 is the hex code, 3 is the slot.
	}
}
