/*
 * Describes one bindable hotkey by category, name and display label; its binding is stored under
 * "Hotkeys/" plus the name, e.g. "Hotkeys/Pause".
 */
package xyz.calvevia.android;

public class HotkeyInfo {
    public String category;
    public String name;
    public String displayName;

    public HotkeyInfo(final String category, final String name, final String displayName) {
        this.category = category;
        this.name = name;
        this.displayName = displayName;
    }

    public String getBindingConfigKey() {
        return String.format("Hotkeys/%s", this.name);
    }
    public String getCategory() { return this.category; }
    public String getDisplayName() { return this.displayName; }
    public String getName() { return this.name; }
}
