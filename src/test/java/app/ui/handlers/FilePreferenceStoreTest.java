/*
 * Checks how FilePreferenceStore turns slash-separated keys into INI sections and names. It checks
 * that written values can be read by ini4j and by a fresh store, that a null value removes the
 * key, and that a malformed file sets loadFailed while a missing one does not.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.ini4j.Ini;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePreferenceStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keysSplitAtLastSlashIntoSectionAndName() throws Exception {
        // Only the last slash splits, so a section may itself contain slashes. A key without a
        // slash has no section, and a trailing slash leaves the whole key as the name.
        assertEquals("EmuCore/GS", FilePreferenceStore.getParentPath("EmuCore/GS/Renderer"));
        assertEquals("Renderer", FilePreferenceStore.getFileName("EmuCore/GS/Renderer"));
        assertNull(FilePreferenceStore.getParentPath("Renderer"));
        assertEquals("Renderer", FilePreferenceStore.getFileName("Renderer"));
        assertEquals("Graphics/", FilePreferenceStore.getFileName("Graphics/"));

        File file = new File(tmp.getRoot(), "game.ini");
        FilePreferenceStore store = new FilePreferenceStore(file.getPath());
        // The value contains a slash too; only the key is split, so the value is stored whole.
        store.putString("EmuCore/GS/AspectRatio", "Auto 4:3/3:2");
        store.putString("EmuCore/GS/upscale_multiplier", "3");
        store.putString("Framerate/NominalScalar", "fast");
        // ini4j reads the file independently, which shows the section and name came out as
        // expected.
        Ini written = new Ini(file);
        assertEquals("Auto 4:3/3:2", written.get("EmuCore/GS", "AspectRatio"));
        assertEquals("3", written.get("EmuCore/GS", "upscale_multiplier"));

        // A second store reads the file back; a value that does not parse gives the default.
        FilePreferenceStore reread = new FilePreferenceStore(file.getPath());
        assertEquals(3, reread.getInt("EmuCore/GS/upscale_multiplier", 1));
        // "fast" does not parse as a float, so the given default 1.0 is returned.
        assertEquals(1.0f, reread.getFloat("Framerate/NominalScalar", 1.0f), 0f);
        // Writing null deletes the entry from the file, and it does not store an empty value.
        reread.putString("EmuCore/GS/upscale_multiplier", null);
        assertNull(new Ini(file).get("EmuCore/GS", "upscale_multiplier"));
        // Removing one key leaves the other entries of the same section intact.
        assertEquals("Auto 4:3/3:2", new FilePreferenceStore(file.getPath()).getString("EmuCore/GS/AspectRatio", null));
    }

    @Test
    public void corruptFileFailsToLoadAndMissingFileDoesNot() throws Exception {
        File file = new File(tmp.getRoot(), "bad.ini");
        // A file that does not exist yet is not a load failure; the store starts empty.
        assertFalse(new FilePreferenceStore(file.getPath()).loadFailed);
        // The unclosed section header is what makes loading fail here.
        Files.write(file.toPath(), "Renderer = vulkan\n[EmuCore/GS\n".getBytes());
        FilePreferenceStore store = new FilePreferenceStore(file.getPath());
        assertEquals(true, store.loadFailed);
        // After a failed load, reads still return the caller's default.
        assertEquals("auto", store.getString("EmuCore/GS/Renderer", "auto"));
    }
}
