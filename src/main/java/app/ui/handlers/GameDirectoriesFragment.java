/*
 * Shows and edits the folders the game list scans, kept as two string sets in default shared
 * preferences: one for folders scanned with subdirectories and one for folders scanned without
 * them. The add button launches the system folder picker, and the picked folder comes back through
 * onActivityResult, is added as a recursive path, and the adapter reloads. Each row can switch its
 * folder between the two sets or remove it, and the adapter re-reads both sets and sorts them by
 * path whenever the list changes.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kunpo88.baba2.say.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import xyz.calvevia.android.PreferenceHelpers;

public class GameDirectoriesFragment extends Fragment {
   public RecyclerView recyclerView;
   public PathAdapter adapter;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_game_list_settings, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      // Creating the adapter reads both preference sets at once, so its rows exist before the
      // RecyclerView attaches.
      this.adapter = new PathAdapter(this.requireContext());
      this.recyclerView = view.findViewById(R.id.recycler_view);
      this.recyclerView.setAdapter(this.adapter);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
      this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
      // The add button uses ButtonClickListener type 4, which starts the picker from this fragment
      // with request code 1.
      view.findViewById(R.id.fab).setOnClickListener(new ButtonClickListener(this));
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only results for request code 1 with RESULT_OK are handled.
      if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.getData() != null) {
         try {
            // Read access is taken persistably so the folder stays readable after a restart. If
            // this fails the path is still added.
            this.requireContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
         } catch (Exception e) {
            Toast.makeText(this.requireContext(), R.string.game_list_settings_failed_to_take_persistable_permission, Toast.LENGTH_LONG).show();
            e.printStackTrace();
         }

         // New folders always go into the recursive set, so they start with subdirectory scanning
         // on; the list is then reloaded to show them.
         addPath(this.requireContext(), data.getDataString(), true);
         this.adapter.loadEntries();
      }

   }

   /**
    * The recursive flag picks which of the two preference keys is edited; the other set is not
    * touched.
    */
   public static void addPath(Context context, String newPath, boolean recursive) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String key = recursive ? "GameList/RecursivePaths" : "GameList/Paths";
      PreferenceHelpers.addToStringList(prefs, key, newPath);
      Log.i("GameDirectoriesActivity", "Added path '" + newPath + "' to game list search directories");
   }

   /**
    * Removes the path only from the set chosen by the recursive flag.
    */
   public static void removePath(Context context, String pathToRemove, boolean recursive) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String key = recursive ? "GameList/RecursivePaths" : "GameList/Paths";
      PreferenceHelpers.removeFromStringList(prefs, key, pathToRemove);
      Log.i("GameDirectoriesActivity", "Removed path '" + pathToRemove + "' from game list search directories");
   }

   public class PathAdapter extends RecyclerView.Adapter {
      public PathEntry[] entries;
      public Context context;

      /**
       * Rebuilds entries from scratch: non-recursive paths first, then recursive ones, each set in
       * its own iteration order, followed by a sort by path. An exception while reading either set
       * is ignored, so the other set still loads.
       */
      public void loadEntries() {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
         ArrayList<PathEntry> entryList = new ArrayList<>();

         Set<String> pathSet;
         try {
            pathSet = prefs.getStringSet("GameList/Paths", null);
            if (pathSet != null) {
               for (String path : pathSet) {
                  entryList.add(new PathEntry(path, false));
               }
            }
         } catch (Exception e) {
         }

         try {
            pathSet = prefs.getStringSet("GameList/RecursivePaths", null);
            if (pathSet != null) {
               for (String path : pathSet) {
                  entryList.add(new PathEntry(path, true));
               }
            }
         } catch (Exception e) {
         }

         this.entries = new PathEntry[entryList.size()];
         entryList.toArray(this.entries);
         // Arrays.sort on objects is stable, so a path stored in both sets shows its non-recursive
         // row first, because that set was added first.
         Arrays.sort(this.entries, new PathComparator());
         // A full refresh is signalled because the array is replaced as a whole.
         notifyDataSetChanged();
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
         return new PathViewHolder(view);
      }

      @Override
      public int getItemViewType(int position) {
         // There is one row type. The layout id doubles as the view type that onCreateViewHolder
         // inflates.
         return R.layout.layout_game_directory_entry;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         PathViewHolder pathHolder = (PathViewHolder)holder;
         // The holder keeps a reference to the entry itself, so a toggle in onClick changes the
         // object this array holds.
         pathHolder.entry = this.entries[position];
         pathHolder.bind();
      }

      @Override
      public long getItemId(int position) {
         // Ids come from the path string's hash, so two rows for the same path share an id.
         return this.entries[position].path.hashCode();
      }

      @Override
      public int getItemCount() {
         return this.entries.length;
      }

      public PathAdapter(Context context) {
         this.context = context;
         // Entries load in the constructor, so entries is non-null before getItemCount is first
         // called.
         this.loadEntries();
      }

      public class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
         public TextView pathText;
         public TextView subdirText;
         public ImageButton removeButton;
         public ImageButton toggleButton;
         public PathEntry entry;

         public PathViewHolder(View view) {
            super(view);
            this.pathText = view.findViewById(R.id.path);
            this.subdirText = view.findViewById(R.id.recursive);
            this.toggleButton = view.findViewById(R.id.toggle_recursive);
            this.toggleButton.setOnClickListener(this);
            this.removeButton = view.findViewById(R.id.remove);
            this.removeButton.setOnClickListener(this);
         }

         @Override
         public void onClick(View view) {
            // Toggling moves the path from its current set to the other, flips the entry in place,
            // and rebinds only this row; the order needs no change because sorting is by path
            // alone. Example: a recursive entry is removed from GameList/RecursivePaths and added
            // to GameList/Paths.
            if (this.toggleButton == view) {
               GameDirectoriesFragment.removePath(PathAdapter.this.context, this.entry.path, this.entry.recursive);
               this.entry.recursive = !this.entry.recursive;
               GameDirectoriesFragment.addPath(PathAdapter.this.context, this.entry.path, this.entry.recursive);
               this.bind();
            } else if (this.removeButton == view) {
               // Removal reloads the whole list instead, because the row count changes.
               GameDirectoriesFragment.removePath(PathAdapter.this.context, this.entry.path, this.entry.recursive);
               PathAdapter.this.loadEntries();
            }

         }

         /**
          * Both the text and the toggle icon follow the recursive flag: ic_baseline_folder_24
          * marks subdirectory scanning and ic_baseline_folder_open_24 marks top level only.
          */
         public final void bind() {
            this.pathText.setText(this.entry.path);
            int subdirTextId = this.entry.recursive ? R.string.game_directories_scanning_subdirectories : R.string.game_directories_not_scanning_subdirectories;
            this.subdirText.setText(GameDirectoriesFragment.this.getString(subdirTextId));
            int folderIconId = this.entry.recursive ? R.drawable.ic_baseline_folder_24 : R.drawable.ic_baseline_folder_open_24;
            this.toggleButton.setImageDrawable(GameDirectoriesFragment.this.requireContext().getDrawable(folderIconId));
         }
      }

      public class PathComparator implements Comparator<PathEntry> {
         public PathComparator() {
         }

         @Override
         public int compare(PathEntry lhs, PathEntry rhs) {
            // Plain String.compareTo, so the order is case-sensitive by character code: "/B" sorts
            // before "/a".
            return lhs.path.compareTo(rhs.path);
         }
      }

      public class PathEntry {
         public String path;
         /**
          * Mutable so that a row's toggle can update it without rebuilding the list.
          */
         public boolean recursive;

         public PathEntry(String path, boolean recursive) {
            this.path = path;
            this.recursive = recursive;
         }
      }
   }
}
