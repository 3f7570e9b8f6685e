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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SetupWizardPagerAdapter(this));
        // Swiping is off so that every page change goes through updateNavigation, and the
        // controller page's own tabs keep their swipe.
        viewPager.setUserInputEnabled(false);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new SetupWizardNavListener(this, 0));
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new SetupWizardNavListener(this, 1));
        updateNavigation();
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
     * Offers the safe and the unsafe default settings. The safe ones start checked: MainActivity
     * applies them before it opens the wizard.
     */
    public static class SettingsPage extends PreferenceFragmentCompat {
        public RadioPreferenceGroup group;

        @Override
        public void onCreatePreferences(Bundle b, String s) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
            group = new RadioPreferenceGroup(requireContext());
            group.setTitle(R.string.setup_wizard_settings_preset);
            getPreferenceScreen().addPreference(group);
            group.addRadioButton(R.string.setup_wizard_settings_safe, R.string.setup_wizard_settings_safe_summary, false, true);
            group.addRadioButton(R.string.setup_wizard_settings_unsafe, R.string.setup_wizard_settings_unsafe_summary, true, false);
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
