package xyz.calvevia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    @After
    public void tearDown() {
        NativeLibrary.stopEmulationThread();
    }

    @Test
    public void appendPatchesKeepsOldAndNewCodesOnSeparateLines() throws Exception {
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication());
        // No game running: there is no patch file to write.
        assertFalse(NativeLibrary.appendPatches("patch=1"));

        EmulationActivityTest.boot(EmulationActivityTest.gameIntent("AppendTest.iso"));
        Path pnach = NativeLibrary.getGameInfo().getPnachPath();
        // {existing file (null: none), appended, result}: a newline goes between old and new and
        // after new; an empty or missing file takes the data as given.
        String[][] cases = {{"a", "b", "a\nb\n"}, {"a\n", "b\n", "a\nb\n"}, {"", "b", "b"}, {null, "b", "b"}};
        for (String[] c : cases) {
            Files.deleteIfExists(pnach);
            if (c[0] != null)
                Files.write(pnach, c[0].getBytes(UTF_8));
            assertTrue(NativeLibrary.appendPatches(c[1]));
            assertEquals(c[2], new String(Files.readAllBytes(pnach), UTF_8));
        }
    }
}
