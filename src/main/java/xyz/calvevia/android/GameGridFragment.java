/*
 * Shows the game list as a grid of covers, with two columns in portrait and four otherwise. The
 * fragment listens for changes to the activity's GameListModel from view creation until the view
 * is destroyed, and each change rebinds every cell. A tap starts emulation of the cell's entry,
 * and a long press opens its menu.
 */
package xyz.calvevia.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.handlers.SettingsEventHandler;

public class GameGridFragment
		extends Fragment
		implements GameListModel.GameListChangeListener
{
	
	public final MainActivity activity;
	
	public GameGridFragment(MainActivity activity)
	{
		super(com.kunpo88.baba2.say.R.layout.fragment_game_grid);
		this.activity = activity;
	}
	
	
	@Override
	public void onGameListChanged()
	{
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		activity.gameList.listeners.remove(this);
	}
	
	public SwipeRefreshLayout swipeRefresh;
	public RecyclerView gameList;
	public GridLayoutManager twoColumnLayout;
	public GridLayoutManager fourColumnLayout;
	public GameGridAdapter adapter;

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		adapter = new GameGridAdapter(activity, activity.gameList);
		// Registration happens on each view creation. The matching removal is in onDestroyView() above.
		activity.gameList.listeners.add(this);
		gameList = view.findViewById(com.kunpo88.baba2.say.R.id.game_list_view);
		gameList.setAdapter(adapter);
		
		twoColumnLayout = new GridLayoutManager(getContext(), 2);
		fourColumnLayout = new GridLayoutManager(getContext(), 4);
		updateLayoutManager();
		
		swipeRefresh = view.findViewById(com.kunpo88.baba2.say.R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SettingsEventHandler(this));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateLayoutManager();
	}
	
	/**
	 * Any orientation other than portrait, including undefined, gets four columns. The two
	 * managers are built once per view and only swapped here.
	 */
	public final void updateLayoutManager()
	{
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			gameList.setLayoutManager(twoColumnLayout);
		}
		else
		{
			gameList.setLayoutManager(fourColumnLayout);
		}
	}
	
	public static class GameGridAdapter
			extends RecyclerView.Adapter<GameViewHolder>
	{
		public final LayoutInflater inflater;
		public final GameListModel gameListModel;
		public final MainActivity activity;
		
		public GameGridAdapter(MainActivity activity, GameListModel gameListModel)
		{
			this.activity = activity;
			this.inflater = LayoutInflater.from(activity);
			this.gameListModel = gameListModel;
		}
		
		@Override
		public int getItemCount()
		{
			// Must pick the same source as onBindViewHolder so positions line up. Before any scan
			// the count is 0, because the model starts with an empty array.
			return (gameListModel.filteredEntries != null)
					? gameListModel.filteredEntries.size()
					: gameListModel.entries.length;
		}
		
		@Override
		public void onBindViewHolder(GameViewHolder holder, int position)
		{
			final GameListEntry entry = (gameListModel.filteredEntries != null)
					? gameListModel.filteredEntries.get(position)
					: gameListModel.entries[position];
			holder.entry = entry;
			// Passing true makes an entry without a cover path start a cover lookup.
			gameListModel.loadCover(holder.entry, holder.coverImage, true);
		}
		
		@Override
		public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new GameViewHolder(
					activity,
					inflater.inflate(com.kunpo88.baba2.say.R.layout.layout_game_grid_entry, parent, false)
			);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// The layout id serves as the one view type for every cell.
			return com.kunpo88.baba2.say.R.layout.layout_game_grid_entry;
		}
	}
	
	public static class GameViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener
	{
		public final ImageView coverImage;
		/**
		 * Reassigned on each bind, so clicks act on the entry the recycled holder shows now.
		 */
		public GameListEntry entry;
		public final MainActivity activity;
		
		public GameViewHolder(MainActivity activity, View itemView)
		{
			super(itemView);
			this.activity = activity;
			coverImage = itemView.findViewById(com.kunpo88.baba2.say.R.id.imageView);
			coverImage.setOnClickListener(this);
			coverImage.setOnLongClickListener(this);
		}
		
		@Override
		public void onClick(View v)
		{
			String path = entry.getPath();
			activity.startEmulation(path);
		}
		
		@Override
		public boolean onLongClick(View v)
		{
			activity.showEntryMenu(v, entry);
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}
}
