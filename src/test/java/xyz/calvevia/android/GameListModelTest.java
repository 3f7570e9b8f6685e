package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameListModelTest {
    private static GameListEntry entry(int type, String title) {
        return new GameListEntry(0, type, "/g/" + title, "S", title, 0, "", 1, 0, null);
    }

    @Test
    public void typeFilterAndSearchCombineAndClearTogether() {
        GameListModel model = new GameListModel(null);
        GameListEntry quest = entry(0, "Final Quest"), box = entry(2, "Quest Box"), tool = entry(1, "tool");
        model.entries = new GameListEntry[]{quest, box, tool};
        int[] changes = {0};
        model.listeners.add(() -> changes[0]++);

        model.setSearchKeyword("qUEST");
        assertEquals(Arrays.asList(quest, box), model.filteredEntries);
        model.typeFilter = GameListEntry.EntryType.Playlist;
        model.filterByType = true;
        model.applyFilter();
        assertEquals(Arrays.asList(box), model.filteredEntries);

        model.filterByType = false;
        model.setSearchKeyword("");
        assertNull(model.filteredEntries);
        assertEquals(3, changes[0]);
        // Nothing to clear: no notification.
        model.applyFilter();
        assertEquals(3, changes[0]);
    }

    @Test
    public void searchMatchesAnywhereIgnoringCase() {
        assertTrue(GameListEntry.containsIgnoreCase("Quest Box", "quest"));
        assertTrue(GameListEntry.containsIgnoreCase("Final Quest", "EST"));
        assertTrue(GameListEntry.containsIgnoreCase("tool", ""));
        assertFalse(GameListEntry.containsIgnoreCase("Ab", "abc"));
        assertFalse(GameListEntry.containsIgnoreCase("Quest", "quiz"));
    }
}
