/*
 * Click handler for the emulation menu's buttons. Kind 0 and any unlisted kind close the menu, and
 * kinds 1 to 4 switch to a menu page.
 */
package app.ui.handlers;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final EmulationActivity.MenuFragment menu;

    public EmulationMenuClickListener(EmulationActivity.MenuFragment menu, int kind) {
        this.kind = kind;
        this.menu = menu;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                menu.closeMenu(true);
                return;
            }
            // Kind numbers and page numbers do not match one to one: kind 1 opens page 1, kind 2
            // opens page 4, kind 3 opens page 3 and kind 4 opens page 2.
            case 1: {
                menu.showMenuPage(1, true);
                return;
            }
            case 2: {
                menu.showMenuPage(4, true);
                return;
            }
            case 3: {
                menu.showMenuPage(3, true);
                return;
            }
            case 4: {
                menu.showMenuPage(2, true);
                return;
            }
            default: {
                menu.closeMenu(true);
            }
        }
    }

}
