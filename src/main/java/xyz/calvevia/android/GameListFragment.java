/*
 * Displays the game list in a RecyclerView and keeps it in step with the shared GameListModel held
 * by MainActivity. The fragment builds an adapter that reads the model's entries directly,
 * registers itself as a change listener, and answers each change by rebinding every row. Each
 * row's holder keeps the entry it was last bound to, so a tap starts emulation of that entry's
 * path and a long press opens the entry menu. Pulling down to refresh asks the model to rescan,
 * and the spinner stops once the scan reports completion.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kunpo88.baba2.say.R;

/**
 * Shows the game list and redraws it whenever the model reports a change. It registers as a model
 * listener in onViewCreated and unregisters in onDestroyView().
 */
public class GameListFragment extends Fragment implements GameListModel.GameListChangeListener
{
    /**
     * Supplies the shared model and receives row actions; set once in the constructor and used by
     * the adapter and holders built from it.
     */
    public MainActivity activity;
    public RecyclerView recyclerView;
    public GameListAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;

    public GameListFragment(MainActivity activity)
    {
        // Fragment inflates the layout passed to super itself, so no onCreateView override is
        // needed; onViewCreated then finds the list and refresh views inside it.
        super(R.layout.fragment_game_list);
        this.activity = activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in onViewCreated. Without it, the model keeps this fragment among its
        // listeners after onDestroyView() runs.
        activity.gameList.listeners.remove(this);
    }

    /**
     * Listeners are attached once per holder in the constructor, while entry is reassigned on
     * every bind, so a recycled row always acts on the entry it currently shows.
     */
    public static class GameListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View itemView;
        public MainActivity activity;
        public GameListEntry entry;

        public GameListViewHolder(MainActivity activity, View itemView) {
            super(itemView);
            this.activity = activity;
            this.itemView = itemView;
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the entry from the latest onBindViewHolder call for this holder.
            String path = entry.getPath();
            activity.startEmulation(path);
        }

        @Override
        public boolean onLongClick(View v) {
            activity.showEntryMenu(v, entry);
            // Returning true consumes the long press, so no click, and so no emulation start,
            // follows it.
            return true;
        }
    }

    public static class GameListAdapter extends RecyclerView.Adapter {
        public LayoutInflater inflater;
        public MainActivity activity;
        public GameListModel gameList;

        public GameListAdapter(MainActivity activity, GameListModel gameList)
        {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.gameList = gameList;
        }

        @Override
        public int getItemCount() {
            // A non-null filtered list takes precedence over the full array, and onBindViewHolder
            // makes the same choice, so positions always index the same collection. A filter that
            // matches nothing gives a count of 0, not the full array length.
            return (gameList.filteredEntries != null) ? gameList.filteredEntries.size() : gameList.entries.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GameListViewHolder(activity, inflater.inflate(R.layout.layout_game_list_entry, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the one layout, so its resource id serves as the single view type and
            // onCreateViewHolder can ignore viewType.
            return R.layout.layout_game_list_entry;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            final GameListViewHolder vh = (GameListViewHolder)holder;
            final GameListEntry entry = (gameList.filteredEntries != null) ? gameList.filteredEntries.get(index) : gameList.entries[index];
            // Stored before the views are filled so the click handlers act on this entry. The
            // subtitle is the file name then the size: bytes divided by 1048576 with two decimals,
            // so 734003200 bytes shows as 700.00 MB.
            vh.entry = entry;
            ((TextView)vh.itemView.findViewById(R.id.game_list_view_entry_title)).setText(entry.getTitle());
            ((TextView)vh.itemView.findViewById(R.id.game_list_view_entry_subtitle)).setText(String.format("%s (%s)",
                    FileHelper.getFileNameForPath(vh.entry.getPath()),
                    String.format("%.2f MB", vh.entry.getSize() / 1048576.0)));

            int regionResId;
            // Chosen by ordinal: 1 shows the JP flag, 2 the EU flag, 3 a help icon, and 0 or any
            // other value the US flag.
            switch (entry.getRegion().ordinal()) {
                case 1:
                    regionResId = R.drawable.flag_jp;
                    break;

                case 2:
                    regionResId = R.drawable.flag_eu;
                    break;

                case 3:
                    regionResId = R.drawable.ic_baseline_help_24;
                    break;

                default:
                    regionResId = R.drawable.flag_us;
                    break;
            }

            ((ImageView)vh.itemView.findViewById(R.id.game_list_view_entry_region_icon)).setImageDrawable(
                    vh.itemView.getContext().getDrawable(regionResId));

            // The model loads the entry's cover into the type icon view.
            gameList.loadCover(entry, ((ImageView)vh.itemView.findViewById(R.id.game_list_view_entry_type_icon)), false);

            int compatResId;
            // Ordinals 2 to 6 map to one to five stars; 0, 1 and any value above 6 fall to the
            // zero-star icon. For example ordinal 4 shows three stars.
            switch (entry.getCompatibilityRating().ordinal()) {
                case 2:
                    compatResId = R.drawable.ic_star_1;
                    break;
                case 3:
                    compatResId = R.drawable.ic_star_2;
                    break;
                case 4:
                    compatResId = R.drawable.ic_star_3;
                    break;
                case 5:
                    compatResId = R.drawable.ic_star_4;
                    break;
                case 6:
                    compatResId = R.drawable.ic_star_5;
                    break;

                default:
                    compatResId = R.drawable.ic_star_0;
                    break;
            }

            ((ImageView)vh.itemView.findViewById(R.id.game_list_view_compatibility_icon)).setImageDrawable(
                    vh.itemView.getContext().getDrawable(compatResId));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter holds the model itself rather than a copy of its entries, so
        // notifyDataSetChanged alone is enough to show new data.
        this.adapter = new GameListAdapter(activity, activity.gameList);
        // Removed again in onDestroyView(), so every view creation must be matched by one removal.
        this.activity.gameList.listeners.add(this);
        this.recyclerView = view.findViewById(R.id.game_list_view);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        this.swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Only onComplete of the scan listener is overridden. runOnUiThread puts the spinner reset
        // on the UI thread whichever thread the callback comes from; until it runs the spinner
        // keeps turning.
        this.swipeRefresh.setOnRefreshListener(() -> {
            activity.gameList.rescanAll(new GameListModel.GameListScanProgressListener() {
                @Override
                public void onComplete() {
                    activity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
                }
            });
        });
    }

    @Override
    public void onGameListChanged() {
        // Rebinds every row and recounts items, since the callback does not say which entries
        // changed.
        adapter.notifyDataSetChanged();
    }
}
