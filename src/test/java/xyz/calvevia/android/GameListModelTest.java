/*
 * Checks how GameListModel filters three hand-built entries. A case-insensitive title search and
 * an optional type filter narrow filteredEntries together, and turning both off sets it back to
 * null. A listener counts how many times the model notifies.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameListModelTest {
    /**
     * Only type and title vary between entries, and the path is built from the title.
     */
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
        // With both filters off, filteredEntries is null rather than a full list.
        assertNull(model.filteredEntries);
        // Clearing twice notifies once.
        model.applyFilter();
        // There are three notifications: the search, the type filter and the first clear. The
        // second applyFilter adds none.
        assertEquals(3, changes[0]);
    }
}
