package xyz.calvevia.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.DialogActionListener;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.SettingsDialogClickListener;

/**
 * Hosts the tabbed settings pages. The main screen opens it with request code 1 and applies the
 * theme and language when it closes.
 */
public class SettingsActivity extends LocalizedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null stops saved fragments from being restored, so a reset that recreates the
        // screen builds every page again.
        super.onCreate(null);

        setContentView(R.layout.settings_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings, new SettingsCollectionFragment());
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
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
        // Safe loads the safe defaults, unsafe the unsafe ones; both recreate the screen.
        if (item.getItemId() == R.id.action_reset_settings)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reset_settings_title);
            builder.setMessage(R.string.reset_settings_message);
            builder.setPositiveButton(R.string.reset_settings_safe, new SettingsDialogClickListener(this, false));
            builder.setNegativeButton(R.string.reset_settings_unsafe, new SettingsDialogClickListener(this, true));
            builder.setNeutralButton(R.string.dialog_cancel, DialogActionListener.ACTION_7);
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
