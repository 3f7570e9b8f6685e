/*
 * Comparator with a single shared instance that orders SaveState objects by lastModified, newest
 * first.
 */
package app.ui.handlers;

import java.util.Comparator;

import xyz.calvevia.android.SaveState;

/**
 * Sort state files by timestamp (newest first)
 */
public final class SaveStateTimestampComparator implements Comparator {
    public static final SaveStateTimestampComparator INSTANCE;

    static {
        INSTANCE = new SaveStateTimestampComparator();
    }

    @Override  // java.util.Comparator
    public final int compare(Object first, Object second) {
        SaveState firstState = (SaveState)first;
        // Subtracting first from second reverses the order. For example, first=200 and second=100
        // give -100 and return -1, so first sorts earlier. Only the sign is returned, which avoids
        // narrowing the long to an int.
        long difference = ((SaveState)second).lastModified - firstState.lastModified;
        return difference < 0L ? -1 : difference > 0L ? 1 : 0;
    }
}
