/*
 * Static tables of theme attribute ids. FULL_ATTRS and SECONDARY_ATTRS begin with the same four
 * ids as PRIMARY_ATTRS, while ALT_ATTRS shares none of them.
 */
package app.ui.handlers;

public final class ThemeAttributes {
    public static final int[] PRIMARY_ATTRS;
    public static final int[] FULL_ATTRS;
    public static final int[] SECONDARY_ATTRS;
    public static final int[] ALT_ATTRS;

    static {
        PRIMARY_ATTRS = new int[]{2130969004, 2130969058, 2130969225, 2130969240};
        FULL_ATTRS = new int[]{2130969004, 2130969058, 2130969225, 2130969240, 2130969278, 2130969289};
        SECONDARY_ATTRS = new int[]{2130969004, 2130969058, 2130969225, 2130969240, 2130969289};
        ALT_ATTRS = new int[]{2130969355, 2130969615};
    }
}
