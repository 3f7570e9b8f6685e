/*
 * DialogInterface click handler whose behaviour is chosen by an integer action. Twenty-one
 * preallocated ACTION_0 to ACTION_20 instances let many dialogs share one listener per action.
 * Most actions dismiss the dialog, actions 8, 9, 11, 12, 13 and 17 do nothing, and actions 14 and
 * 15 forward the click to native-library callbacks.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import xyz.calvevia.android.NativeLibrary;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Any value without its own case, such as 20 or a negative
     * number, falls to the default and dismisses.
     */
    public final int action;

    /**
     * action is the only field and is final, so one instance can serve any number of dialogs at
     * the same time.
     */
    public static final DialogActionListener ACTION_0;
    public static final DialogActionListener ACTION_1;
    public static final DialogActionListener ACTION_2;
    public static final DialogActionListener ACTION_3;
    public static final DialogActionListener ACTION_4;
    public static final DialogActionListener ACTION_5;
    public static final DialogActionListener ACTION_6;
    public static final DialogActionListener ACTION_7;
    public static final DialogActionListener ACTION_8;
    public static final DialogActionListener ACTION_9;
    public static final DialogActionListener ACTION_10;
    public static final DialogActionListener ACTION_11;
    public static final DialogActionListener ACTION_12;
    public static final DialogActionListener ACTION_13;
    public static final DialogActionListener ACTION_14;
    public static final DialogActionListener ACTION_15;
    public static final DialogActionListener ACTION_16;
    public static final DialogActionListener ACTION_17;
    public static final DialogActionListener ACTION_18;
    public static final DialogActionListener ACTION_19;
    public static final DialogActionListener ACTION_20;

    public DialogActionListener(int action) {
        super();
        this.action = action;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.action) {
            // Actions 0 to 7, 10, 16, 18, 19 and the default all close the dialog explicitly.
            case 0: {
                dialog.dismiss();
                break;
            }
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                dialog.dismiss();
                break;
            }
            case 3: {
                dialog.dismiss();
                break;
            }
            case 4: {
                dialog.dismiss();
                break;
            }
            case 5: {
                dialog.dismiss();
                break;
            }
            case 6: {
                dialog.dismiss();
                break;
            }
            case 7: {
                dialog.dismiss();
                break;
            }
            // A no-op branch. When it is used as an AlertDialog button listener, the dialog still
            // dismisses itself after the click.
            case 8: {
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                dialog.dismiss();
                break;
            }
            case 11: {
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                break;
            }
            case 14: {
                // The dialog and the clicked button index are passed through unchanged, so the
                // native callback decides whether and how the dialog closes.
                NativeLibrary.onBiosTooLargeDismissed(dialog, which);
                break;
            }
            case 15: {
                // Same pass-through as action 14, but to the write-error callback.
                NativeLibrary.onBiosWriteErrorDismissed(dialog, which);
                break;
            }
            case 16: {
                // Save state delete dialog close
                dialog.dismiss();
                break;
            }
            case 17: {
                break;
            }
            case 18: {
                dialog.dismiss();
                break;
            }
            case 19: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
            }
        }
    }

    static {
        // Each instance is built once when the class initialises, with its matching number. For
        // example, ACTION_16 carries 16 and therefore dismisses on click.
        ACTION_0 = new DialogActionListener(0);
        ACTION_1 = new DialogActionListener(1);
        ACTION_2 = new DialogActionListener(2);
        ACTION_3 = new DialogActionListener(3);
        ACTION_4 = new DialogActionListener(4);
        ACTION_5 = new DialogActionListener(5);
        ACTION_6 = new DialogActionListener(6);
        ACTION_7 = new DialogActionListener(7);
        ACTION_8 = new DialogActionListener(8);
        ACTION_9 = new DialogActionListener(9);
        ACTION_10 = new DialogActionListener(10);
        ACTION_11 = new DialogActionListener(11);
        ACTION_12 = new DialogActionListener(12);
        ACTION_13 = new DialogActionListener(13);
        ACTION_14 = new DialogActionListener(14);
        ACTION_15 = new DialogActionListener(15);
        ACTION_16 = new DialogActionListener(16);
        ACTION_17 = new DialogActionListener(17);
        ACTION_18 = new DialogActionListener(18);
        ACTION_19 = new DialogActionListener(19);
        ACTION_20 = new DialogActionListener(20);
    }
}
