/*
 * Shared event handler for the settings, game list and save state screens. Each constructor
 * records its owner and a kind from 0 to 7, and each callback casts owner according to kind. Tab
 * labels are set for kind 0 and, in the default branch, for a SettingsCollectionFragment. Swipe
 * refresh rescans the game list for kinds 1 and 2 and reloads save states for kind 4. Navigation
 * clicks go to MainActivity. Preference clicks open a file picker for a BIOS import for kind 6,
 * and otherwise open memory card creation.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.CreateMemoryCardActivity;
import xyz.calvevia.android.GameGridFragment;
import xyz.calvevia.android.GameListFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveStateManagerActivity;
import xyz.calvevia.android.SettingsCollectionFragment;

/**
 * Handles tab configuration and preference clicks for settings screens.
 */
public final class SettingsEventHandler implements TabLayoutMediator.TabConfigurationStrategy,
		SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener, Preference.OnPreferenceClickListener {
	
	/**
	 * The screen this handler acts on. Its actual type is fixed by kind.
	 */
	public final Object owner;
	public final int kind;
	
	public SettingsEventHandler(ControllerSettingsFragment fragment) {
		kind = 0;
		owner = fragment;
	}
	
	public SettingsEventHandler(GameGridFragment fragment) {
		kind = 1;
		owner = fragment;
	}
	
	public SettingsEventHandler(GameListFragment fragment) {
		kind = 2;
		owner = fragment;
	}
	
	public SettingsEventHandler(MainActivity activity) {
		kind = 3;
		owner = activity;
	}
	
	public SettingsEventHandler(SaveStateManagerActivity activity) {
		kind = 4;
		owner = activity;
	}
	
	public SettingsEventHandler(SettingsCollectionFragment fragment) {
		kind = 5;
		owner = fragment;
	}
	
	public SettingsEventHandler(SettingsCollectionFragment.BiosPreferencesFragment fragment) {
		kind = 6;
		owner = fragment;
	}
	
	public SettingsEventHandler(SettingsCollectionFragment.MemoryCardPreferencesFragment fragment) {
		kind = 7;
		owner = fragment;
	}
	
	@Override
	public void onConfigureTab(TabLayout.Tab tab, int position) {
		switch (kind) {
			case 0: {
				ControllerSettingsFragment fragment = (ControllerSettingsFragment) owner;
				// Tab 0 is the touchscreen tab and tabs 1 and 2 are controller ports labelled with
				// their position, so position 2 reads as port 2. Positions above 2 show the
				// hotkeys tab.
				if (position == 0)
					tab.setText(R.string.controller_settings_tab_touchscreen);
				else if (position <= 2)
					tab.setText(fragment.getString(R.string.controller_settings_tab_port, position));
				else
					tab.setText(R.string.controller_settings_tab_hotkeys);
				break;
			}
			default: {
				SettingsCollectionFragment fragment = (SettingsCollectionFragment) owner;
				// The label is the entry at this position in settings_tabs, so the array needs an
				// entry for each tab.
				tab.setText(fragment.getResources().getStringArray(R.array.settings_tabs)[position]);
			}
		}
	}
	
	@Override
	public void onRefresh() {
		// Kinds other than 1, 2 and 4 ignore the refresh.
		switch (kind) {
			case 1: {
				GameGridFragment fragment = (GameGridFragment) owner;
				// The scan ends on a background thread; the spinner is stopped on the UI thread.
				fragment.activity.gameList.rescanAll(() -> fragment.activity.runOnUiThread(new RefreshOrVibrateTask(fragment)));
				break;
			}
			case 2: {
				GameListFragment fragment = (GameListFragment) owner;
				// This follows the same rescan flow as the grid screen, with the list fragment
				// given to the completion task.
				fragment.activity.gameList.rescanAll(() -> fragment.activity.runOnUiThread(new RefreshOrVibrateTask(fragment)));
				break;
			}
			case 4: {
				SaveStateManagerActivity activity = (SaveStateManagerActivity) owner;
				// Pull to refresh reads the save state folder again.
				activity.reloadSaveStates();
				break;
			}
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Kind 3: the main screen's drawer.
		return MainActivity.handleMenuItem((MainActivity) owner, item);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (kind) {
			case 6: {
				SettingsCollectionFragment.BiosPreferencesFragment fragment = (SettingsCollectionFragment.BiosPreferencesFragment) owner;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// The result comes back under REQUEST_IMPORT_BIOS, which the fragment matches in its
				// result handling.
				fragment.startActivityForResult(intent, fragment.REQUEST_IMPORT_BIOS);
				break;
			}
			default: {
				SettingsCollectionFragment.MemoryCardPreferencesFragment fragment = (SettingsCollectionFragment.MemoryCardPreferencesFragment) owner;
				// Opens CreateMemoryCardActivity with request code 1 for the fragment's own result
				// handling.
				fragment.startActivityForResult(new Intent(fragment.getActivity(), CreateMemoryCardActivity.class), 1);
			}
		}
		return true;
	}
}
