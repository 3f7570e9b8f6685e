/*
 * Backs preferences with an INI file. Each key, such as "EmuCore/EnableCheats", is split at its
 * last slash into section "EmuCore" and entry "EnableCheats". Reads come from an in-memory ini4j
 * Ini loaded at construction, and each putString writes the whole file back at once. The numeric
 * getters parse the stored text and fall back to the default on a missing or unparsable value.
 * loadFailed records that the read, or a later write, hit an error.
 */
package app.ui.handlers;

import java.io.File;
import java.io.IOException;

import androidx.preference.PreferenceDataStore;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

/**
 * Custom store that saves all properties to an arbitrary file.
 * Keys are split at the last '/' into a section and an entry name.
 */
public class FilePreferenceStore extends PreferenceDataStore {
    public String filePath;
    public Ini store;
    public boolean loadFailed = false;

    public static String getFileName(String key) {
        int i = key.lastIndexOf('/');
        // With no slash, or a slash as the last character, the whole key is returned; "a/b/c"
        // gives "c".
        if (i < 0 || i >= key.length() - 1) {
            return key;
        }
        return key.substring(i + 1);
    }

    public static String getParentPath(String key) {
        int i = key.lastIndexOf('/');
        if (i < 0) {
            return null;
        }
        // "a/b/c" gives section "a/b"; a key with no slash gives null.
        return key.substring(0, i);
    }

    public FilePreferenceStore(String path) {
        super();
        filePath = path;
        load();
    }

    @Override
    public float getFloat(String key, float defValue) {
        String root = getParentPath(key);
        String entry = getFileName(key);
        String value = store.get(root, entry);
        if (value == null) {
            return defValue;
        }
        try {
            // "abc" or an empty value throws NumberFormatException, so defValue is returned.
            return Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    @Override
    public int getInt(String key, int defValue) {
        String root = getParentPath(key);
        String entry = getFileName(key);
        String value = store.get(root, entry);
        if (value == null) {
            return defValue;
        }
        try {
            // "1.5" doesn't parse as an int, so defValue is returned.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defValue;
        }
    }

    @Override
    public String getString(String key, String defValue) {
        String root = getParentPath(key);
        String entry = getFileName(key);
        String value = store.get(root, entry);
        if (value == null) {
            return defValue;
        } else {
            return value;
        }
    }

    @Override
    public void putString(String key, String value) {
        String root = getParentPath(key);
        String entry = getFileName(key);
        // Null removes the entry; an empty string is stored as an empty value.
        if (value == null) {
            Profile.Section subSection = store.get(root);
            if (subSection != null) {
                subSection.remove(entry);
            }
        } else {
            store.put(root, entry, value);
        }
        // Each write saves the whole Ini to filePath right away.
        save();
    }

    public void load() {
        loadFailed = false;
        // A fresh Ini drops everything read earlier, so a reload never merges with old
        // entries.
        store = new Ini();
        // Turns off ini4j's escape processing, so backslashes in values are stored and read as
        // written.
        store.getConfig().setEscape(false);
        try {
            File file = new File(filePath);
            // A missing file is not an error; the store just starts empty.
            if (file.exists())
                store.load(file);
        } catch (InvalidFileFormatException ex) {
            ex.printStackTrace();
            loadFailed = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            loadFailed = true;
        }
    }

    public final void save() {
        File file = new File(filePath);
        try {
            store.store(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            loadFailed = true;
        }
    }
}
