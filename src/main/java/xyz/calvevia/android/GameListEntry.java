/*
 * Holds one game-list record built from integer codes and strings, and derives per-game outputs
 * from it: a save-state file path, a drawable id for its type, a launcher icon, and a
 * case-insensitive title search. The launcher icon uses the stored cover image when it decodes,
 * and otherwise falls back to generateCover, which paints the title over the placeholder cover
 * bitmap.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.kunpo88.baba2.say.R;

import java.nio.file.Path;
import java.nio.file.Paths;

public class GameListEntry {
    public enum Region
    {
        NTSC_UC,
        NTSC_J,
        PAL,
        Other,
    }
    public enum EntryType
    {
        Disc,
        Executable,
        Playlist
    }
    public enum CompatibilityRating {
        Unknown,
        Nothing,
        Intro,
        Menu,
        InGame,
        Playable,
        Perfect
    }

    public GameListEntry.Region region;
    public GameListEntry.EntryType type;
    public String path;
    public String serial;
    public String title;
    public long size;
    public String modifiedTime;
    public int crc;
    public GameListEntry.CompatibilityRating compatibilityRating;

    public String coverPath;

    /**
     * Region, type and compatibility rating arrive as ordinals and are looked up with values(), so
     * the order of the enum constants must match the caller's numbering. An index outside
     * 0..length-1 throws ArrayIndexOutOfBoundsException; for example compatibilityRating 4 maps to
     * InGame.
     */
    public GameListEntry(int region, int type, String path, String serial, String title, long size, String modifiedTime, int crc, int compatibilityRating, String coverPath)
    {
        this.region = GameListEntry.Region.values()[region];
        this.type = GameListEntry.EntryType.values()[type];
        this.path = path;
        this.serial = serial;
        this.title = title;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.crc = crc;
        this.compatibilityRating = GameListEntry.CompatibilityRating.values()[compatibilityRating];
        this.coverPath = coverPath;
    }

    public GameListEntry.Region getRegion()
    {
        return this.region;
    }
    public GameListEntry.EntryType getType()
    {
        return this.type;
    }
    public String getPath()
    {
        return this.path;
    }
    public String getSerial()
    {
        return this.serial;
    }
    public String getTitle()
    {
        return this.title;
    }
    public long getSize() { return this.size; }
    public String getModifiedTime() { return this.modifiedTime; }
    public int getCRC() { return this.crc; }
    public GameListEntry.CompatibilityRating getCompatibilityRating() { return this.compatibilityRating; }
    public String getCoverPath() { return this.coverPath; }
    public void setCoverPath(String coverPath) { this.coverPath = coverPath; }

    /**
     * Matches anywhere in the title, ignoring case; an empty search text matches every entry.
     */
    public boolean titleMatchesForSearch(String searchText)
    {
        return GameListEntry.containsIgnoreCase(this.title, searchText);
    }
    /**
     * Builds <external files dir>/sstates/<serial> (<crc as 8 upper-case hex digits>).<slot as 2
     * digits>.p2s. For serial ABC-1, crc 0x1A2B and slot 3 the file name is ABC-1
     * (00001A2B).03.p2s, and a negative crc prints as its 32-bit two's-complement hex.
     */
    public String getSaveStatePath(Context context, int slot)
    {
        String serial = this.serial;
        String saveStateFile = String.format("%s (%08X).%02d.p2s", serial, this.crc, slot);
        Path path = Paths.get(context.getExternalFilesDir(null).getAbsolutePath(), "sstates", saveStateFile);
        return path.toString();
    }

    /**
     * Executable and Playlist entries get fixed icons; Disc and any other type get the placeholder
     * cover when usePlaceholder is set, otherwise the disc-case icon.
     */
    public int getTypeDrawableId(boolean usePlaceholder) {
        switch (this.type)
        {
            case Executable:
                return R.drawable.ic_emblem_system;
            case Playlist:
                return R.drawable.ic_baseline_playlist_play_24;
            case Disc:
            default:
                if (usePlaceholder) {
                    return R.mipmap.cover_placeholder;
                }
                return R.drawable.ic_media_cdrom_case;
        }
    }

    /**
     * An empty or undecodable cover path falls through to the generated cover; null is returned
     * only when that also fails.
     */
    public Icon getIconForLauncher(Context context) {
        if (this.coverPath != null && this.coverPath.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(this.coverPath);
            if (bitmap != null) {
                return Icon.createWithBitmap(bitmap);
            }
        }
        Bitmap bitmap = GameListEntry.generateCover(context, this.title);
        if (bitmap != null) {
            return Icon.createWithBitmap(bitmap);
        }
        return null;
    }

    /**
     * Copies the placeholder into a new bitmap of the same size and config, then draws the title
     * wrapped to the canvas width in white 75-pixel text with a dark shadow. Returns null if the
     * placeholder resource cannot be decoded.
     */
    public static Bitmap generateCover(Context context, String title) {
        Bitmap base = BitmapFactory.decodeResource(context.getResources(), R.mipmap.cover_placeholder);
        if (base == null) {
            return null;
        }
        Bitmap ret = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        final Canvas c = new Canvas(ret);
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        c.drawBitmap(base, 0, 0, paint);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(75);
        paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Lines wrap at the full canvas width; with CENTER paint alignment each line is drawn
        // centered on the layout's x origin, which the translate below moves to the horizontal
        // middle.
        final StaticLayout layout = new StaticLayout(title, paint, c.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        c.save();
        // Centers the text block vertically: with a 600-pixel canvas and a 150-pixel layout,
        // drawing starts at y = 300 - 75 = 225. save and restore keep this translation from
        // affecting later drawing on the canvas.
        c.translate(c.getWidth() / 2, c.getHeight() / 2 - layout.getHeight() / 2);
        layout.draw(c);
        c.restore();
        return ret;
    }

    /**
     * Tries start positions from the last one where searchString still fits, down to 0. When
     * source is shorter than searchString the loop never runs and the result is false; for source
     * "Ape" and search "pe" it checks i=1, then i=0.
     */
    public static boolean containsIgnoreCase(String source, final String searchString)
    {
        final int length = searchString.length();
        if (length == 0)
            return true; // Empty string is contained

        final char firstLo = Character.toLowerCase(searchString.charAt(0));
        final char firstUp = Character.toUpperCase(searchString.charAt(0));

        for (int i = source.length() - length; i >= 0; --i)
        {
            // Quick check before calling the more expensive regionMatches() method:
            final char ch = source.charAt(i);
            // Only a position whose character equals the lower- or upper-case form of the first
            // search character goes on to the full comparison.
            if (ch != firstLo && ch != firstUp)
                continue;

            if (source.regionMatches(true, i, searchString, 0, length))
                return true;
        }

        return false;
    }
}
