/*
 * Shows the properties screen for one game. It reads the "path" extra, looks the entry up through
 * NativeLibrary.getGameListEntry, and hosts a GamePropertiesFragment for it in the settings
 * container under the game's title. When the path is missing or empty, or the lookup returns null,
 * the activity finishes without building any UI.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.LocalizedActivity;

public class GamePropertiesActivity extends LocalizedActivity {
    public GameListEntry mGameEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        String path = getIntent().getStringExtra("path");
        if (path == null || path.isEmpty()) {
            finish();
            return;
        }

        mGameEntry = NativeLibrary.getGameListEntry(path);
        if (mGameEntry == null) {
            finish();
            return;
        }

        setContentView(R.layout.settings_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings, new GamePropertiesFragment(this, mGameEntry));
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mGameEntry.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow, enabled in onCreate, behaves like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
