package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.LocalizedActivity;

/**
 * Hosts the controller settings pages (touchscreen, ports 1 and 2, hotkeys), opened from the drawer.
 */
public class ControllerSettingsActivity extends LocalizedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null stops saved fragments from being restored: the pages are built with their
        // owner fragment and have no empty constructor.
        super.onCreate(null);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ControllerSettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.controller_settings_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
