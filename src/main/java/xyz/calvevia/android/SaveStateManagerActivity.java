/*
 * Lists the save state folder in a RecyclerView. onCreate wires the views and calls
 * reloadSaveStates, which runs again when a game started with request code 1 returns.
 * reloadSaveStates calls listSaveStates and swaps in a fresh SaveStateAdapter. listSaveStates
 * turns each matching file into a SaveState with a slot, size, time, path, title and formatted
 * date. The adapter binds each SaveState to a row with its screenshot and two listeners: one loads
 * the state and the other deletes it.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.SaveStateActionClickListener;
import app.ui.handlers.SaveStateTimestampComparator;
import app.ui.handlers.SettingsEventHandler;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Lists every save state file in the save state folder, newest first, to load or delete.
 */
public class SaveStateManagerActivity extends LocalizedActivity {
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public TextView emptyText;
    public SaveStateAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_state_manager);
        setTitle(R.string.save_state_manager_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Draws a line between rows of the vertical list.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        emptyText = findViewById(R.id.empty_text);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SettingsEventHandler(this));
        // The first listing is built here, before the screen is shown.
        reloadSaveStates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A game loaded from a row (request 1) may have saved states.
        if (requestCode == 1)
            reloadSaveStates();
    }

    /**
     * Reads the folder again and replaces the whole list.
     */
    public void reloadSaveStates() {
        // A new adapter replaces the old one instead of updating it, so rows of deleted or new
        // files never linger.
        adapter = new SaveStateAdapter(this, listSaveStates(this));
        recyclerView.setAdapter(adapter);
        // The empty text shows only when no file qualified, which includes a missing folder.
        emptyText.setVisibility(adapter.saveStates.isEmpty() ? View.VISIBLE : View.GONE);
        // Stops the swipe spinner whatever started the reload; if no refresh is running this has
        // no visible effect.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Each ".p2s" file becomes one entry titled with its game's name (the serial when the game is
     * not in the list) and slot. A name that does not parse is shown as it is.
     */
    public static List<SaveState> listSaveStates(Context context) {
        ArrayList<SaveState> saveStates = new ArrayList<>();
        // One formatter, using the device locale, is shared by every entry: a medium date with a
        // short time.
        final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        File[] files = NativeLibrary.getSaveStateDirectory().toFile().listFiles();
        // listFiles returns null when the folder is missing, which is an empty list.
        if (files == null)
            return saveStates;

        for (File file : files) {
            // Folders and files with other endings are skipped; the check is case sensitive, so
            // "X.P2S" is left out.
            if (!file.isFile() || !file.getName().endsWith(".p2s"))
                continue;

            // The defaults for a name that does not match: slot 0 and the raw file name as title.
            int slot = 0;
            String title = file.getName();
            Matcher matcher = SaveState.SAVE_FILE_PATTERN.matcher(title);
            if (matcher.matches()) {
                // Group 1 of the match is taken as the serial and group 3 as the slot number.
                slot = Integer.parseInt(matcher.group(3));
                // A null result means the serial is not known, so the serial itself goes into the
                // title.
                String gameName = NativeLibrary.lookupGameNameBySerial(matcher.group(1));
                title = context.getString(R.string.save_state_manager_entry_title,
                        gameName != null ? gameName : matcher.group(1), slot);
            }
            // Read once so the stored time and the shown date come from the same value.
            long lastModified = file.lastModified();
            saveStates.add(new SaveState(slot, file.length(), lastModified, file.getAbsolutePath(), title, dateTimeFormat.format(new Date(lastModified))));
        }
        // The order comes entirely from the comparator; the activity's description calls it newest
        // first.
        Collections.sort(saveStates, SaveStateTimestampComparator.INSTANCE);
        return saveStates;
    }

    /**
     * Shows a list that it never changes; a reload builds a new adapter instead.
     */
    public static class SaveStateAdapter extends RecyclerView.Adapter<SaveStateAdapter.SaveStateViewHolder> {
        public final List<SaveState> saveStates;
        public final Context context;
        public final SaveStateManagerActivity activity;

        public SaveStateAdapter(SaveStateManagerActivity activity, List<SaveState> saveStates) {
            this.activity = activity;
            // The activity doubles as the context used for inflating rows.
            this.context = activity;
            this.saveStates = saveStates;
        }

        @Override
        public SaveStateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself, while the parent
            // still supplies the layout parameters.
            return new SaveStateViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_save_state_manager_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(SaveStateViewHolder holder, int position) {
            SaveState saveState = saveStates.get(position);
            // The screenshot is read again on every bind, including when a row scrolls back into
            // view.
            Bitmap screenshot = SaveState.loadScreenshot(saveState.path);
            // Both branches are needed because a recycled holder still shows the previous row's
            // image.
            if (screenshot != null)
                holder.image.setImageBitmap(screenshot);
            else
                holder.image.setImageResource(R.drawable.ic_placeholder);
            holder.title.setText(saveState.slotName);
            holder.timestamp.setText(saveState.summary);
            // Tapping the row loads the state; the button deletes it after asking.
            holder.itemView.setOnClickListener(new SaveStateActionClickListener(this, saveState, 1));
            // Both listeners are set anew on every bind, so a recycled row acts on the save state
            // it now shows.
            holder.delete.setOnClickListener(new SaveStateActionClickListener(this, saveState, 0));
        }

        @Override
        public int getItemCount() {
            return saveStates.size();
        }

        /**
         * Finds the four child views once per row so binding does not look them up again.
         */
        public static class SaveStateViewHolder extends RecyclerView.ViewHolder {
            public final ImageView image;
            public final TextView title;
            public final TextView timestamp;
            public final View delete;

            public SaveStateViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.image);
                title = view.findViewById(R.id.title);
                timestamp = view.findViewById(R.id.timestamp);
                delete = view.findViewById(R.id.delete);
            }
        }
    }
}
