package xyz.calvevia.android;

import android.content.Context;

import com.kunpo88.baba2.say.R;

/**
 * A memory card in the data folder's memcards directory, as the native core describes it: a file
 * of a fixed size, or a folder card (type 2). Sorted by name.
 */
public class MemoryCardInfo implements Comparable<MemoryCardInfo> {
    public static final int TYPE_FOLDER = 2;

    private final String name;
    private final int type;
    private final long size;

    public MemoryCardInfo(String name, int type, long size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String getName() { return this.name; }

    public String getDescription(Context context) {
        if (type == TYPE_FOLDER)
            return context.getString(R.string.memory_card_description_folder, name);

        return context.getString(R.string.memory_card_description_file, name, size / (1024 * 1024));
    }

    @Override
    public int compareTo(MemoryCardInfo other) {
        return name.compareToIgnoreCase(other.name);
    }
}
