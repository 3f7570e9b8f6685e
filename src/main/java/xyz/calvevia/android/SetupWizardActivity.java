package xyz.calvevia.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.GameDirectoriesFragment;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.PreferenceExclusiveListener;
import app.ui.handlers.SetupWizardNavListener;

import java.util.ArrayList;

/**
 * First-start wizard: six pages (welcome, BIOS, game directories, controllers, settings preset,
 * done) moved through with the back and next buttons only.
 */
public class SetupWizardActivity extends LocalizedActivity {
    public ViewPager2 viewPager;
    public Button backButton;
    public Button nextButton;

    /**
     * The preset the settings preset page starts with checked, kept across a recreate.
     */
    public boolean unsafePreset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null stops saved pages from being restored: the controller page's own pages have
        // no empty constructor, and a new Fragment(layout) comes back without its layout. The
        // pages are built anew; only the page shown and the preset are kept.
        super.onCreate(null);
        setContentView(R.layout.activity_setup_wizard);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SetupWizardPagerAdapter(this));
        // Swiping is off so that every page change goes through updateNavigation, and the
        // controller page's own tabs keep their swipe.
        viewPager.setUserInputEnabled(false);
        // Every page stays alive, so going back and forth never saves and restores one; the pager
        // saves no pages for a recreate either.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setSaveEnabled(false);
        if (savedInstanceState != null) {
            unsafePreset = savedInstanceState.getBoolean("unsafePreset");
            viewPager.setCurrentItem(savedInstanceState.getInt("page"), false);
        }

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new SetupWizardNavListener(this, 0));
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new SetupWizardNavListener(this, 1));
        updateNavigation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", viewPager.getCurrentItem());
        SettingsPage presets = (SettingsPage) getSupportFragmentManager().findFragmentByTag("f4");
        outState.putBoolean("unsafePreset", presets != null ? presets.group.radioButtons.get(1).isChecked() : unsafePreset);
    }

    /**
     * Back is hidden on the first page and next reads "finish" on the last.
     */
    public void updateNavigation() {
        int page = viewPager.getCurrentItem();
        backButton.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(page == 5 ? R.string.setup_wizard_finish : R.string.setup_wizard_next);
    }

    public static class SetupWizardPagerAdapter extends FragmentStateAdapter {
        public SetupWizardPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new Fragment(R.layout.fragment_setup_wizard_welcome);
                case 1:
                    return new SettingsCollectionFragment.BiosPreferencesFragment();
                case 2:
                    return new GameDirectoriesFragment();
                case 3:
                    return new ControllerSettingsFragment();
                case 4:
                    return new SettingsPage();
                default:
                    return new Fragment(R.layout.fragment_setup_wizard_finish);
            }
        }

        @Override
        public int getItemCount() {
            // SetupWizardNavListener finishes on index 5, the last of these.
            return 6;
        }
    }

    /**
     * Offers the safe and the unsafe default settings. The safe ones start checked (MainActivity
     * applies them before it opens the wizard), or the unsafe ones after a recreate that kept them.
     */
    public static class SettingsPage extends PreferenceFragmentCompat {
        public RadioPreferenceGroup group;

        @Override
        public void onCreatePreferences(Bundle b, String s) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
            group = new RadioPreferenceGroup(requireContext());
            group.setTitle(R.string.setup_wizard_settings_preset);
            getPreferenceScreen().addPreference(group);
            boolean unsafe = ((SetupWizardActivity) requireActivity()).unsafePreset;
            group.addRadioButton(R.string.setup_wizard_settings_safe, R.string.setup_wizard_settings_safe_summary, false, !unsafe);
            group.addRadioButton(R.string.setup_wizard_settings_unsafe, R.string.setup_wizard_settings_unsafe_summary, true, unsafe);
        }

        public static class RadioPreferenceGroup extends PreferenceCategory {
            public final ArrayList<RadioButtonPreference> radioButtons = new ArrayList<>();

            public RadioPreferenceGroup(Context context) {
                super(context, null);
            }

            /**
             * Adds a button that unchecks the others and applies the safe (unsafe false) or the
             * unsafe defaults when clicked. Call it once the group is on the screen.
             */
            public void addRadioButton(int title, int summary, boolean unsafe, boolean checked) {
                RadioButtonPreference button = new RadioButtonPreference(getContext(), null);
                button.setTitle(title);
                button.setSummary(summary);
                button.setPersistent(false);
                button.setChecked(checked);
                button.setOnPreferenceClickListener(new PreferenceExclusiveListener(this, unsafe));
                addPreference(button);
                radioButtons.add(button);
            }
        }
    }
}
