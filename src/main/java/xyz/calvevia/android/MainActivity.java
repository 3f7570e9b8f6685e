/*
 * Hosts the game library screen. It reads the theme, language and view-mode preferences, builds
 * the game list model along with list, grid and empty fragments, and routes toolbar, drawer,
 * search and per-entry popup selections to emulator actions. Actions that open another screen or a
 * document picker come back through onActivityResult under request codes 1 to 8, where each code
 * gets its own handling step. NativeLibrary must initialize in onCreate before the list is first
 * refreshed, and the activity registers itself with it only between onStart and onStop. Shared
 * state such as gameList, isGridView, currentFragment and pendingCoverPath is kept in public
 * fields.
 */
package xyz.calvevia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.kunpo88.baba2.say.R;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.SupportMenuInflater;
import app.ui.handlers.BiosPreferenceListener;
import app.ui.handlers.DialogActionListener;
import app.ui.handlers.DismissCallback;
import app.ui.handlers.DismissOnCancelListener;
import app.ui.handlers.ActionClickListener;
import app.ui.handlers.DrawerToggleClickListener;
import app.ui.handlers.GameDirectoriesFragment;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.MainActivityCallback;
import app.ui.handlers.MainMenuDialogListener;
import app.ui.handlers.SettingsEventHandler;
import app.ui.handlers.UriSelectionListener;
import app.ui.handlers.EmptyGameListFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MainActivity extends LocalizedActivity {
    /**
     * Mirrors the "UI/GameGridView" preference. switchFragment uses it to pick the grid fragment
     * over the list fragment, and onCreateOptionsMenu uses it to label the switch-view item.
     */
    public boolean isGridView = false;

    /**
     * Created in onCreate. This class reads its entries, filter state and cover cache, and
     * registers the activity callback on it.
     */
    public GameListModel gameList;
    public DrawerLayout drawerLayout;

    /**
     * These three fragments are created once in onCreate and reused on every switch, so
     * switchFragment can compare them by identity.
     */
    public GameListFragment listFragment;
    public GameGridFragment gridFragment;
    public Fragment emptyFragment;
    /**
     * The fragment most recently committed. It stays null until the first switchFragment call, so
     * that first call always commits a transaction.
     */
    public Fragment currentFragment;

    /**
     * Last theme and language values acted on. They start as null, so the first apply call after
     * creation always reports a change.
     */
    public String currentTheme = null;
    public String currentLanguage = null;

    /**
     * Applies the theme selected in the preferences; returns true if it changed.
     */
    public final boolean applyThemeFromPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as "follow_system". A theme equal to the one already applied returns
        // false, so callers skip recreating the activity.
        String theme = preferences.getString("UI/Theme", "follow_system");
        //noinspection ConstantConditions
        if (theme == null || theme.equals(currentTheme)) {
            return false;
        }

        // Night mode follows the system only on API 29 and above. On older versions the mode is
        // left untouched, but the value is still recorded below, so the check is not repeated on
        // every call.
        if (theme.equals("follow_system")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        } else if (theme.equals("light")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else if (theme.equals("dark")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        currentTheme = theme;
        return true;
    }

    /**
     * Records the "UI/Language" value (default "none") and returns true only when it differs from
     * the last recorded one. Callers use that result to decide whether to recreate the activity.
     */
    public final boolean applyLanguageFromPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("UI/Language", "none");
        //noinspection ConstantConditions
        if (language == null || language.equals(currentLanguage)) {
            return false;
        }

        currentLanguage = language;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the night mode is already set when the delegate inflates
        // this activity's views.
        applyThemeFromPreferences();
        applyLanguageFromPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before switchFragment below, which needs it to pick grid or list.
        isGridView = prefs.getBoolean("UI/GameGridView", false);

        // The toolbar's own title view is filled by updateFilterMenu instead of the activity
        // title.
        setTitle(null);

        // The saved bundle is not passed on, so no earlier fragment state is restored and the
        // fragments built below start fresh.
        super.onCreate(null);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        // The toolbar navigation icon and the start button share one listener class, told apart by
        // its second argument.
        toolbar.setNavigationOnClickListener(new DrawerToggleClickListener(this, 0));

        drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new SettingsEventHandler(this));

        findViewById(R.id.fab_start).setOnClickListener(new DrawerToggleClickListener(this, 1));

        gameList = new GameListModel(this);
        MainActivityCallback callback = new MainActivityCallback(this);
        // Registered before any refresh, so the results of the first scan reach the activity.
        gameList.listeners.add(callback);

        listFragment = new GameListFragment(this);
        gridFragment = new GameGridFragment(this);
        emptyFragment = new EmptyGameListFragment(this);

        // Passing false never picks the empty fragment. Entries are not loaded yet at this point,
        // so the list or grid fragment is shown.
        switchFragment(false);
        updateFilterMenu();

        // Native initialization must succeed before the list is refreshed. On failure a dialog is
        // shown, the activity finishes, and the return skips the refresh.
        if (!NativeLibrary.initializeOnce(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setMessage("Failed to initialize native library")
                    .setOnDismissListener(new DismissCallback(this))
                    .show();
            finish();
            return;
        }
        // false scans only for new games, as the "scan for new games" drawer item does. "Rescan
        // all" passes true.
        gameList.refresh(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem switchView = menu.findItem(R.id.action_switch_view);
        if(switchView != null) {
            // The item offers the other mode. In grid view it reads "show game list" with a list
            // icon, and the reverse in list view.
            switchView.setTitle(isGridView ? R.string.action_show_game_list : R.string.action_show_game_grid);
            switchView.setIcon(isGridView ? R.drawable.ic_baseline_view_list_24 : R.drawable.ic_baseline_grid_view_24);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Clears the search field's underline background when the view has that child.
            View searchPlate = searchView.findViewById(R.id.search_plate);
            if(searchPlate != null)
                searchPlate.setBackgroundColor(Color.TRANSPARENT);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke refilters the list, so submit has nothing left to do.
                    gameList.setSearchKeyword(newText);
                    return true;
                }
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling.
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_switch_view) {
            isGridView = !isGridView;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes the preference synchronously, so a restart right after still sees
            // the new mode.
            prefs.edit().putBoolean("UI/GameGridView", isGridView).commit();
            // The cache is locked on its own object, the same object case 5 of onActivityResult
            // synchronizes on. Evicting it drops covers decoded for the old layout.
            synchronized (gameList.coverCache) {
                gameList.coverCache.evictAll();
            }
            // Passing true lets an empty game list show the empty fragment. invalidateOptionsMenu
            // then reruns onCreateOptionsMenu to flip the switch item's title and icon.
            switchFragment(true);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The native side holds this activity only while it is visible. onStop clears it again.
        NativeLibrary.setMainActivity(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("UI/HasRunWizard", false)) {
            // The flag is saved before the wizard starts, so the wizard runs once even if the user
            // leaves it early. Request code 6 refreshes the list when the wizard returns.
            prefs.edit().putBoolean("UI/HasRunWizard", true).commit();

            NativeLibrary.setDefaultSettings(false);

            startActivityForResult(new Intent(this, SetupWizardActivity.class), 6);
        }
        else {
            // The notes dialog appears only when the stored version is lower than
            // currentUpdateNotesVersion. Once shown, the current version is stored, so it appears
            // once per version.
            int currentUpdateNotesVersion = 1, shownUpdateNotesVersion = 1;
            try {
                // getInt throws if the key holds another type. The catch keeps the default of 1 in
                // that case.
                shownUpdateNotesVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("Main/UpdateNotesVersion", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(shownUpdateNotesVersion < currentUpdateNotesVersion) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.update_notes_title);

                StringBuilder sb = new StringBuilder();
                sb.append("This CalveVia update includes support for multiple controllers.");
                sb.append("\n\n");
                sb.append("If you experience performance loss after the update, please try resetting settings.");
                sb.append("\n\n");
                sb.append("If you are using a gamepad controller, you must re-bind it, otherwise it will no longer function.");
                sb.append("\n\n");
                sb.append("Do you want to bind your controller now?");

                builder.setMessage(sb.toString());
                builder.setPositiveButton(R.string.main_activity_yes, new MainMenuDialogListener(this, 3));
                builder.setNegativeButton(R.string.main_activity_no, DialogActionListener.ACTION_1);

                AlertDialog alert = builder.create();
                alert.show();

                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Main/UpdateNotesVersion", currentUpdateNotesVersion).commit();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NativeLibrary.clearMainActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 1:
                // Settings returned (request 1). The activity is recreated when the theme or
                // language preference differs from what was last applied.
                if(applyThemeFromPreferences() || applyLanguageFromPreferences())
                    recreate();
                break;

            case 2:
                // Disc picker result (request 2). The picked content URI string is passed as the
                // boot path, and a missing intent or URI does nothing.
                if(result == null)
                    return;

                Uri imageUri = result.getData();
                if(imageUri == null)
                    return;

                startEmulation(imageUri.toString());
                break;

            case 3:
                if(resultCode != RESULT_OK)
                    return;

                Uri resultData = result.getData();
                // BIOS import result (request 3). It proceeds only on RESULT_OK and hands the
                // picked URI to the native import.
                NativeLibrary.importBIOS(this, resultData);
                break;

            case 4:
                if(resultCode != RESULT_OK)
                    return;

                Uri memoryCardUri = result.getData();
                // Memory card result (request 4). A dialog lets the user pick slot 1 (negative
                // button) or slot 2 (positive button); the listener receives 0 or 1 for them.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.import_memory_card_title);
                builder.setMessage(R.string.import_memory_card_message);
                builder.setNegativeButton(R.string.import_memory_card_slot_1, new UriSelectionListener(this, memoryCardUri, 0));
                builder.setPositiveButton(R.string.import_memory_card_slot_2, new UriSelectionListener(this, memoryCardUri, 1));
                builder.setNeutralButton(R.string.dialog_cancel, DialogActionListener.ACTION_4);
                builder.create().show();
                break;

            case 5:
                // The pending path is read and cleared before the result check, so a cancelled
                // pick does not leave a stale path for the next cover request.
                String coverImagePath = pendingCoverPath;
                pendingCoverPath = null;

                if(resultCode != RESULT_OK)
                    return;

                Uri coverImageUri = result.getData();
                GameListEntry requestedEntry = null;
                // The entry is found again by its path. If the list no longer has it, the result
                // is dropped.
                for (GameListEntry entry : gameList.entries)
                {
                    if (entry.getPath().equals(coverImagePath))
                    {
                        requestedEntry = entry;
                        break;
                    }
                }

                if(requestedEntry == null)
                    break;

                Bitmap bitmap = FileHelper.loadBitmapFromUri(this, coverImageUri);
                if(bitmap == null) {
                    Toast.makeText(this, R.string.choose_cover_image_failed_decode, Toast.LENGTH_LONG).show();
                    break;
                }

                String title = requestedEntry.getTitle();
                // The cover is saved under the external files "covers" folder, named after the
                // game title. A title "Foo" becomes covers/Foo.png.
                String path = Paths.get(this.getExternalFilesDir(null).getAbsolutePath(), "covers", String.format("%s.png", title)).toString();
                try {
                    File file = new File(path);
                    OutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect. compress
                    // returns false when encoding fails.
                    boolean status = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    if(!status) {
                        // The partial file is deleted, and the thrown exception leads to the same
                        // "save failed" toast as an I/O error.
                        file.delete();
                        throw new Exception("Failed to compress bitmap.");
                    }

                    requestedEntry.setCoverPath(path);
                    synchronized (gameList.coverCache) {
                        // The cache is keyed by game path. Removing the entry forces the new cover
                        // to be loaded when the listeners redraw.
                        gameList.coverCache.remove(requestedEntry.getPath());
                    }
                    gameList.notifyListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.choose_cover_image_failed_save, Toast.LENGTH_LONG).show();
                }
                // The bitmap is released on both the success and the failure path, once the file
                // is written or abandoned.
                bitmap.recycle();
                break;

            case 6:
                // The setup wizard returned (request 6), so the list is refreshed with the
                // directories it may have added.
                gameList.refresh(false);
                break;

            case 7:
                if(resultCode != RESULT_OK || result.getData() == null)
                    return;

                try {
                    // Persisting read permission keeps the picked directory readable after a
                    // restart. A failure is reported, but the path is still added and scanned.
                    getContentResolver().takePersistableUriPermission(
                            result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                catch (Exception e) {
                    Toast.makeText(this, "Failed to take persistable permission.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                GameDirectoriesFragment.addPath(this, result.getDataString(), true);
                gameList.refresh(false);
                break;

            case 8:
                // Request 8 refreshes the list first, then recreates the activity if the theme or
                // language changed.
                gameList.refresh(false);
                if(applyThemeFromPreferences() || applyLanguageFromPreferences())
                    recreate();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    public final void closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public final void openDiscImagePicker() {
        // Accepts any MIME type, limited to documents that can be opened as a stream. The result
        // comes back as request code 2.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Choose Disc Image"), 2);
    }

    /**
     * Copies the picked file over the native memory card path for the given slot (1 or 2). The copy
     * goes to a temporary file beside the card, which replaces the card only once the whole image
     * is read, so a failed import leaves the card as it was.
     */
    public final void importMemoryCard(Uri uri, int slot) {
        InputStream inputStream;
        try {
            // If the URI cannot be opened, a toast shows the failure message with the exception
            // text appended.
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getString(R.string.import_memory_card_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        String memoryCardPath = NativeLibrary.getMemoryCardPath(slot);
        // The temporary file sits beside the card, for example card.mcd becomes card.mcd.tmp. This
        // keeps the move below within one directory.
        File tempFile = new File(memoryCardPath + ".tmp");
        try {
            // Copies in 512 KiB chunks.
            byte[] buf = new byte[1024 * 512];
            int count;
            int totalCount = 0;

            // Both streams close before the move, so the temp file is fully flushed when it
            // replaces the card.
            try (inputStream; FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                while((count = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, count);

                    totalCount += count;

                    // Stop importing once the image exceeds 70MB.
                    if (totalCount > 1024 * 1024 * 70) {
                        throw new IOException(getString(R.string.import_memory_card_too_large));
                    }
                }
            }
            // REPLACE_EXISTING overwrites the current card file.
            Files.move(tempFile.toPath(), Paths.get(memoryCardPath), StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e) {
            tempFile.delete();
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.import_memory_card_failed) + e.getMessage())
                    .setPositiveButton("OK", DialogActionListener.ACTION_6)
                    .create()
                    .show();
            return;
        }

        // The success message is formatted with the slot number passed in.
        Toast.makeText(this, getString(R.string.memory_card_imported, slot), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles a navigation drawer selection; unhandled or fall-through items go to the base class.
     */
    public static boolean handleMenuItem(MainActivity activity, MenuItem item) {
        int id = item.getItemId();

        // Both scan items close the drawer first. "Scan for new games" refreshes with false, and
        // "rescan all" refreshes with true.
        if (id == R.id.action_scan_for_new_games) {
            activity.closeDrawer();
            activity.gameList.refresh(false);
            return true;
        } else if (id == R.id.action_rescan_all_games) {
            activity.closeDrawer();
            activity.gameList.refresh(true);
            return true;
        } else if (id == R.id.action_reset_settings) {
            activity.closeDrawer();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.reset_settings_title);
            builder.setMessage(R.string.reset_settings_message);
            // The two reset choices use MainMenuDialogListener with modes 1 and 2, and cancel only
            // closes the dialog.
            builder.setPositiveButton(R.string.reset_settings_safe, new MainMenuDialogListener(activity, 1));
            builder.setNegativeButton(R.string.reset_settings_unsafe, new MainMenuDialogListener(activity, 2));
            builder.setNeutralButton(R.string.dialog_cancel, DialogActionListener.ACTION_7);
            builder.create().show();
            return activity.superOnOptionsItemSelected(item);
        } else if (id == R.id.action_settings) {
            activity.closeDrawer();
            // Settings return under request code 1, where theme and language are re-applied.
            activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 1);
            return true;
        } else if (id == R.id.action_controller_settings) {
            activity.closeDrawer();
            activity.startActivity(new Intent(activity, ControllerSettingsActivity.class));
            return true;
        } else if (id == R.id.action_start_bios) {
            activity.closeDrawer();
            // A null path starts emulation with no bootPath extra.
            activity.startEmulation(null);
            return true;
        } else if (id == R.id.action_start_file) {
            activity.closeDrawer();
            activity.openDiscImagePicker();
            return true;
        } else if (id == R.id.action_import_memory_card) {
            activity.closeDrawer();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // The picked card comes back under request code 4, which asks for the target slot.
            activity.startActivityForResult(Intent.createChooser(intent, "Choose Memory Card Image"), 4);
            return true;
        } else if (id == R.id.action_save_state_cleanup) {
            activity.closeDrawer();
            activity.startActivity(new Intent(activity, SaveStateManagerActivity.class));
            return true;
        } else if (id == R.id.game_list_filter_all) {
            // "All" turns off type filtering. typeFilter is set to Disc, but it has no effect
            // while filterByType is false, because updateFilterMenu checks filterByType first.
            activity.closeDrawer();
            GameListModel gameList = activity.gameList;
            gameList.typeFilter = GameListEntry.EntryType.Disc;
            gameList.filterByType = false;
            gameList.applyFilter();
            activity.updateFilterMenu();
            return true;
        } else if (id == R.id.game_list_filter_disc) {
            // Each type item sets the type and enables filtering, reapplies the filter, then
            // resyncs the checked item and the toolbar title.
            activity.closeDrawer();
            GameListModel gameList = activity.gameList;
            gameList.typeFilter = GameListEntry.EntryType.Disc;
            gameList.filterByType = true;
            gameList.applyFilter();
            activity.updateFilterMenu();
            return true;
        } else if (id == R.id.game_list_filter_playlist) {
            activity.closeDrawer();
            GameListModel gameList = activity.gameList;
            gameList.typeFilter = GameListEntry.EntryType.Playlist;
            gameList.filterByType = true;
            gameList.applyFilter();
            activity.updateFilterMenu();
            return true;
        } else if (id == R.id.game_list_filter_executable) {
            activity.closeDrawer();
            GameListModel gameList = activity.gameList;
            gameList.typeFilter = GameListEntry.EntryType.Executable;
            gameList.filterByType = true;
            gameList.applyFilter();
            activity.updateFilterMenu();
            return true;
        } else if (id == R.id.action_show_version) {
            activity.closeDrawer();

            StringBuilder sb = new StringBuilder();
            sb.append("Java Version:\n");
            // The Java version line is built from fixed literals. The native line comes from
            // NativeLibrary.
            sb.append(11596).append(" ").append("alpha-1334").append(" ").append("release");
            sb.append("\n");
            sb.append("Native Version:\n");
            sb.append(NativeLibrary.getFullScmVersion());

            String version = sb.toString();
            new AlertDialog.Builder(activity)
                    .setTitle("App Version")
                    .setMessage(version)
                    .setPositiveButton("Close", DialogActionListener.ACTION_10)
                    .setNeutralButton("Copy", new ActionClickListener(activity, sb))
                    .create()
                    .show();
            return true;
        } else if(id == R.id.action_show_news_updates) {
            activity.closeDrawer();
            activity.openUrl("https://www.calvevia.com/updates.html");
            return activity.superOnOptionsItemSelected(item);
        } else if(id == R.id.action_show_faq) {
            activity.closeDrawer();
            activity.openUrl("https://www.calvevia.com/faq.html");
            return activity.superOnOptionsItemSelected(item);
        } else if(id == R.id.action_discord_server) {
            activity.closeDrawer();
            activity.openUrl("https://www.calvevia.com/discord.html");
            return activity.superOnOptionsItemSelected(item);
        } else if(id == R.id.action_third_party_notices) {
            activity.closeDrawer();

            // The read acts as an existence check. The WebView below loads the same asset by its
            // asset URL, and the string itself is not displayed.
            String html = NativeLibrary.readPackageFileToString("3rdparty.html");
            if(html == null)
                return activity.superOnOptionsItemSelected(item);

            // Converts 10dp to pixels for the current screen density. At density 2.0 this gives 20
            // px of padding on each side.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setNegativeButton("Close", DialogActionListener.ACTION_18)
                    .create();

            WebView webView = new WebView(activity);
            webView.setVerticalScrollBarEnabled(true);
            webView.loadUrl("file:///android_asset/3rdparty.html");
            dialog.setView(webView, padding, padding, padding, padding);
            dialog.setOnCancelListener(DismissOnCancelListener.INSTANCE);
            dialog.show();
            return activity.superOnOptionsItemSelected(item);
        }

        return activity.superOnOptionsItemSelected(item);
    }

    public void startEmulation(String filePath) {
        // Without a BIOS image, a prompt is shown instead of launching. The yes choice goes to
        // MainMenuDialogListener mode 0.
        if (!NativeLibrary.isBIOSAvailable()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.main_activity_missing_bios_image)
                .setMessage(R.string.main_activity_missing_bios_image_prompt)
                .setPositiveButton(R.string.dialog_yes, new MainMenuDialogListener(this, 0))
                .setNegativeButton(R.string.dialog_no, DialogActionListener.ACTION_19)
                .create()
                .show();
            return;
        }

        Intent emulationIntent = new Intent(this, EmulationActivity.class);
        // The bootPath extra is added only when a path is given, so a BIOS-only start sends no
        // extra.
        if (filePath != null)
            emulationIntent.putExtra("bootPath", filePath);
        startActivity(emulationIntent);
    }

    public final void switchFragment(boolean notifyList) {
        Fragment next;
        // The empty fragment is chosen only when the caller asks (notifyList) and the list has
        // zero entries. Otherwise the view mode decides between grid and list.
        if(notifyList && gameList.entries.length == 0)
            next = emptyFragment;
        else
            next = isGridView ? gridFragment : listFragment;

        // Returning early when the choice is unchanged avoids a redundant replace transaction.
        if(currentFragment == next)
            return;

        currentFragment = next;

        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.content_fragment, next);
        // This allows committing after the state was saved, for example when a list callback
        // arrives while the activity is stopped. The cost is that the transaction may be lost if
        // the state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Keeps exactly one filter item checked, matching gameList's filter state. The toolbar title
     * is copied from the checked item's title.
     */
    public final void updateFilterMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        boolean filterByType = gameList.filterByType;
        GameListEntry.EntryType typeFilter = gameList.typeFilter;

        menu.findItem(R.id.game_list_filter_all).setChecked(!filterByType);
        menu.findItem(R.id.game_list_filter_disc).setChecked(filterByType && typeFilter == GameListEntry.EntryType.Disc);
        menu.findItem(R.id.game_list_filter_playlist).setChecked(filterByType && typeFilter == GameListEntry.EntryType.Playlist);
        menu.findItem(R.id.game_list_filter_executable).setChecked(filterByType && typeFilter == GameListEntry.EntryType.Executable);

        TextView titleView = findViewById(R.id.toolbar_title);
        if(!filterByType)
            titleView.setText(menu.findItem(R.id.game_list_filter_all).getTitle());
        else if(typeFilter == GameListEntry.EntryType.Disc)
            titleView.setText(menu.findItem(R.id.game_list_filter_disc).getTitle());
        else if(typeFilter == GameListEntry.EntryType.Playlist)
            titleView.setText(menu.findItem(R.id.game_list_filter_playlist).getTitle());
        else if(typeFilter == GameListEntry.EntryType.Executable)
            titleView.setText(menu.findItem(R.id.game_list_filter_executable).getTitle());
    }

    public final void openUrl(String url) {
        // Hands the URL to any app that handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Set before a cover image pick and consumed by request 5 in onActivityResult. There it is
     * matched against entry paths and cleared.
     */
    public String pendingCoverPath = null;
    public void showEntryMenu(View view, GameListEntry entry) {
        // Shows the per-entry menu anchored to the tapped view's top-right corner. The listener
        // receives the entry, so a selection acts on that game.
        PopupMenu popup = new PopupMenu(this, view, Gravity.TOP | Gravity.RIGHT);
        new SupportMenuInflater(this).inflate(R.menu.menu_game_list_entry, popup.getMenu());
        popup.setOnMenuItemClickListener(new BiosPreferenceListener(this, entry));
        popup.show();
    }

    /**
     * Lets the static handleMenuItem reach the base class's onOptionsItemSelected, which a static
     * method cannot call through super.
     */
    private boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
