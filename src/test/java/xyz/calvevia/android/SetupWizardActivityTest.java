/*
 * On first start MainActivity launches the setup wizard for a result with request code 6. Each
 * test builds the wizard from that intent and steps through its six pages, 0 to 5, with the next
 * and back buttons. Each step checks the current page, whether the back button is visible and what
 * the next button says. Page 2 adds game folders and page 4 holds a safe/unsafe preset radio group
 * that writes EE cycle skip. When the finish result is sent back to main, main rescans its game
 * list; the scan is seen by polling.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {
    /**
     * Serves as the game folder that the wizard adds.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity main;
    /**
     * Set by startWizard(), so it must run before the fields are used.
     */
    private ShadowActivity.IntentForResult started;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, for about 5 seconds. Each round idles the main
        // looper so results posted from other threads are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition never became true within the polls.
        assertTrue(done.getAsBoolean());
    }

    private boolean listed(String fileName) {
        // Matches by the end of the path, since the listed path is a full URI or path.
        return Arrays.stream(main.gameList.entries).anyMatch(entry -> entry.getPath().endsWith(fileName));
    }

    private static void click(SetupWizardActivity wizard, View button, int page) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, wizard.viewPager.getCurrentItem());
        // Back is INVISIBLE on page 0, so the layout keeps its place. Next reads "Finish" only on
        // the last page, 5.
        assertEquals(page == 0 ? View.INVISIBLE : View.VISIBLE, wizard.backButton.getVisibility());
        assertEquals(page == 5 ? "Finish" : "Next", wizard.nextButton.getText().toString());
    }

    // The page's fragment has its view on screen, with something in it.
    private static void shows(SetupWizardActivity wizard, int page) {
        View view = wizard.getSupportFragmentManager().findFragmentByTag("f" + page).getView();
        // isShown needs the view and all its ancestors to be visible and attached.
        assertTrue(view != null && view.isShown() && ((ViewGroup) view).getChildCount() > 0);
    }

    private ActivityController<SetupWizardActivity> startWizard() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started on first run. The wizard is built from it.
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SetupWizardActivity.class, started.intent).setup();
    }

    @Test
    public void firstStartRunsWizardWhoseFinishRescans() throws Exception {
        SetupWizardActivity wizard = startWizard().get();
        // Shows that the first start launched the wizard with request code 6.
        assertEquals(6, started.requestCode);
        click(wizard, wizard.nextButton, 1);
        click(wizard, wizard.nextButton, 2);
        // The game directories page adds a folder the way its picker result does.
        Files.write(temp.newFile("Wizard Game.iso").toPath(), new byte[]{1, 2, 3});
        // Sends the folder result straight to the page fragment with request code 1 and a file
        // URI, in place of a real tree picker.
        wizard.getSupportFragmentManager().findFragmentByTag("f2")
                .onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(temp.getRoot())));
        for (int page = 3; page <= 5; page++)
            click(wizard, wizard.nextButton, page);
        // Goes back one page and forward again before finishing, checking the button states on the
        // way.
        click(wizard, wizard.backButton, 4);
        click(wizard, wizard.nextButton, 5);
        // Pressing next on page 5 finishes the wizard.
        wizard.nextButton.performClick();
        assertTrue(wizard.isFinishing());

        // The game is not listed until main gets the wizard's result.
        assertFalse(listed("Wizard Game.iso"));
        shadowOf(main).receiveResult(started.intent, shadowOf(wizard).getResultCode(), null);
        // The rescan is asynchronous, so the game is waited for.
        waitFor(() -> listed("Wizard Game.iso"));
    }

    @Test
    public void presetRadioGroupKeepsOneCheckedAndAppliesIt() throws Exception {
        SetupWizardActivity wizard = startWizard().get();
        // Jumps straight to the preset page without going through the others.
        wizard.viewPager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        SetupWizardActivity.SettingsPage page =
                (SetupWizardActivity.SettingsPage) wizard.getSupportFragmentManager().findFragmentByTag("f4");
        // Index 0 is the safe preset and index 1 the unsafe one.
        RadioButtonPreference safe = page.group.radioButtons.get(0), unsafe = page.group.radioButtons.get(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wizard);
        // The safe preset is checked when the page opens.
        assertTrue(safe.isChecked());

        // Clicking the checked button twice leaves it checked.
        for (int i = 0; i < 2; i++) {
            unsafe.performClick();
            assertTrue(unsafe.isChecked());
            assertFalse(safe.isChecked());
            assertEquals("1", prefs.getString("EmuCore/Speedhacks/EECycleSkip", null));
        }
        safe.performClick();
        assertTrue(safe.isChecked());
        assertFalse(unsafe.isChecked());
        // Going back to safe writes "0" again.
        assertEquals("0", prefs.getString("EmuCore/Speedhacks/EECycleSkip", null));
    }

    @Test
    public void pagesKeepTheirContentGoingBackAndForth() throws Exception {
        SetupWizardActivity wizard = startWizard().get();
        // Goes forward, back to page 0 and forward to the end. Pages the pager drops and rebuilds
        // must still show content.
        for (int page = 1; page <= 4; page++) {
            click(wizard, wizard.nextButton, page);
            shows(wizard, page);
        }
        for (int page = 3; page >= 0; page--) {
            click(wizard, wizard.backButton, page);
            shows(wizard, page);
        }
        for (int page = 1; page <= 5; page++) {
            click(wizard, wizard.nextButton, page);
            shows(wizard, page);
        }
        wizard.nextButton.performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void recreateKeepsThePageAndTheAppliedPreset() throws Exception {
        ActivityController<SetupWizardActivity> controller = startWizard();
        // Each of these pages must come back after a recreate as the current page, with its
        // content shown.
        for (int page : new int[]{0, 3, 4, 5}) {
            controller.get().viewPager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            if (page == 4) {
                SetupWizardActivity.SettingsPage presets =
                        (SetupWizardActivity.SettingsPage) controller.get().getSupportFragmentManager().findFragmentByTag("f4");
                // Picks the unsafe preset on page 4 just before the recreate.
                presets.group.radioButtons.get(1).performClick();
            }
            // Destroys the wizard and builds a new instance from its saved state. controller.get()
            // then returns the new one.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            SetupWizardActivity wizard = controller.get();
            assertEquals(page, wizard.viewPager.getCurrentItem());
            shows(wizard, page);
        }
        // The unsafe preset, applied before the recreate, is still the checked one.
        controller.get().viewPager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        SetupWizardActivity.SettingsPage presets =
                (SetupWizardActivity.SettingsPage) controller.get().getSupportFragmentManager().findFragmentByTag("f4");
        // The new instance's radio group matches the stored preset, not the default safe choice.
        assertFalse(presets.group.radioButtons.get(0).isChecked());
        assertTrue(presets.group.radioButtons.get(1).isChecked());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("EmuCore/Speedhacks/EECycleSkip", null));
    }
}
