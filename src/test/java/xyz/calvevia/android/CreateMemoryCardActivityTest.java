/*
 * Drives the memory card creation screen under Robolectric. The test types a name into the name
 * field and clicks the create button, then reads the outcome from the latest toast, the card
 * folder under the core's data directory, and the activity's result and finishing state. One test
 * runs the rejected names before the accepted one, so each rejection has to leave the screen open
 * for the next try.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules behind job 15's "create a new memory card", started as the memory card page starts it. */
@RunWith(RobolectricTestRunner.class)
public class CreateMemoryCardActivityTest {
    /**
     * Every attempt goes through the button's click handler rather than a direct call, so the
     * activity's own checks decide the outcome.
     */
    private static void create(CreateMemoryCardActivity creator, String name) {
        ((EditText) creator.binding.nameInput).setText(name);
        creator.createButton.performClick();
    }

    @Test
    public void onlyANewNameOfFiveCharactersWithATypeCreatesACard() {
        Context context = RuntimeEnvironment.getApplication();
        CreateMemoryCardActivity creator = Robolectric.buildActivity(CreateMemoryCardActivity.class,
                new Intent(context, CreateMemoryCardActivity.class)).setup().get();
        // No type is chosen yet, so the button starts disabled.
        assertFalse(creator.createButton.isEnabled());

        ((RadioButton) creator.binding.firstSizeOption).setChecked(true);
        ((RadioButton) creator.binding.otherTypeOption).setChecked(true);
        // Checking the other type unchecks the size option, so the two share one group, and
        // choosing a type is what enables the button.
        assertFalse(((RadioButton) creator.binding.firstSizeOption).isChecked());
        assertTrue(creator.createButton.isEnabled());

        create(creator, "Abcd");
        // Four characters is one short of the five-character minimum, so no card is made under
        // that name.
        assertNull(NativeLibrary.getMemoryCardInfo("Abcd"));
        assertEquals("The memory card name must have at least 5 characters.", ShadowToast.getTextOfLatestToast());
        // A bare folder under memcards is enough for the name check to treat 'Taken' as an
        // existing card.
        new File(NativeLibrary.getDataDirectory(), "memcards/Taken").mkdirs();
        create(creator, "Taken");
        assertEquals("A memory card named 'Taken' already exists.", ShadowToast.getTextOfLatestToast());
        // A rejected name keeps the screen open so another name can be tried.
        assertFalse(creator.isFinishing());

        // This card type is stored as a directory, and a name with a space is accepted.
        File folder = new File(NativeLibrary.getDataDirectory(), "memcards/Folder Card");
        create(creator, "Folder Card");
        assertTrue(folder.isDirectory());
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertTrue(creator.isFinishing());
    }
}
