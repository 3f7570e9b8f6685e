/*
 * Holds the scanned entries and an optional filtered view of them, tells listeners when either
 * changes, and loads covers for grid cells. Covers are cached by game path in an LruCache that is
 * also handed to the background load tasks, which is why reads lock on it.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import app.ui.handlers.GameListScanTask;
import app.ui.handlers.CoverLoadTask;
import app.ui.handlers.BitmapLoadTask;

import java.util.ArrayList;
import java.util.Comparator;

public class GameListModel
{

	public interface GameListChangeListener
	{
		/**
		 * Called when the game list has changed
		 */
		void onGameListChanged();
	}
	
	public interface GameListScanProgressListener
	{
		/**
		 * Called on the scan thread once the scan has finished
		 */
		void onComplete();
	}
	
	public class TitleComparator implements Comparator<GameListEntry>
	{
		@Override
		public int compare(GameListEntry o1, GameListEntry o2)
		{
			// String.compareTo is case-sensitive: "Zeta" sorts before "alpha".
			return o1.getTitle().compareTo(o2.getTitle());
		}
	}
	
	public final Activity activity;
	public final ArrayList<GameListChangeListener> listeners = new ArrayList<>();
	
	public GameListEntry[] entries;
	public ArrayList<GameListEntry> filteredEntries = null;
	/**
	 * With LruCache's default size of 1 per entry, this holds at most 100 covers.
	 */
	public final LruCache<String, Bitmap> coverCache = new LruCache<>(100);
	
	public String searchQuery = null;
	public GameListEntry.EntryType typeFilter = GameListEntry.EntryType.Disc;
	public boolean filterByType = false;
	
	public GameListModel(Activity activity)
	{
		this.activity = activity;
		entries = new GameListEntry[0];
	}
	
	public void notifyListeners()
	{
		for (GameListChangeListener listener : listeners)
		{
			listener.onGameListChanged();
		}
	}
	
	/**
	 * On a miss the placeholder shows first. Then a BitmapLoadTask loads the cover path, or, if
	 * there is no path, a CoverLoadTask runs only when queryMissingCover is true.
	 */
	public void loadCover(
			GameListEntry entry,
			ImageView imageView,
			boolean queryMissingCover
	)
	{
		Bitmap bitmap;
		
		synchronized (coverCache)
		{
			bitmap = coverCache.get(entry.getPath());
		}
		
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			return;
		}
		
		
		imageView.setImageDrawable(
				activity.getDrawable(entry.getTypeDrawableId(queryMissingCover))
		);
		
		String path = entry.getCoverPath();
		if (path == null)
		{
			if (queryMissingCover)
			{
				new CoverLoadTask(
						activity,
						coverCache,
						imageView,
						entry.getPath(),
						entry.getTitle()
				).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return;
		}
		
		BitmapLoadTask task = new BitmapLoadTask(imageView, coverCache, entry.getPath());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}
	
	public void refresh(boolean invalidatedCache)
	{
		AndroidProgressCallback callback = new AndroidProgressCallback(activity);
		// AsyncTask.execute uses the serial executor, so scans queue behind one another.
		AsyncTask.execute(new GameListScanTask(this, invalidatedCache, callback));
	}
	
	public void rescanAll(GameListScanProgressListener listener)
	{
		AndroidProgressCallback callback = new AndroidProgressCallback(activity);
		GameListScanTask task = new GameListScanTask(this, true, callback);
		// Always invalidates, and calls onComplete on the background thread once the scan returns.
		AsyncTask.execute(() -> {
			task.run();
			listener.onComplete();
		});
	}
	
	public final void setSearchKeyword(String keyword)
	{
		searchQuery = keyword;
		applyFilter();
	}
	
	public final void applyFilter()
	{
		boolean filterType     = filterByType;
		// An empty query counts as no query.
		boolean filterByQuery  = searchQuery != null && searchQuery.length() > 0;
		
		// Both filters must pass; for example, with filterByType on and the query "ab", only
		// entries of typeFilter whose titles match "ab" are kept.
		if (filterType || filterByQuery)
		{
			filteredEntries = new ArrayList<>();
			for (GameListEntry entry : entries)
			{
				if (filterType && entry.getType() != typeFilter)
				{
					continue;
				}
				if (filterByQuery && !entry.titleMatchesForSearch(searchQuery))
				{
					continue;
				}
				filteredEntries.add(entry);
			}
			notifyListeners();
		}
		else if (filteredEntries != null)
		{
			// Listeners hear about it only when an existing filtered list is dropped.
			filteredEntries = null;
			notifyListeners();
		}
	}
}
