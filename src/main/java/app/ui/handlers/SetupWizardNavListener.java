/*
 * Handles the back and next buttons of the setup wizard's pager. Mode 0 moves one page back and
 * any other mode moves forward, and updateNavigation runs after each move.
 */
package app.ui.handlers;

import android.view.View;

import xyz.calvevia.android.SetupWizardActivity;

public final class SetupWizardNavListener implements View.OnClickListener {
	public final int mode;
	public final SetupWizardActivity wizard;
	public void onClick(View v) { switch (mode) {
		// previous page
		case 0:
		{
			wizard.viewPager.setCurrentItem(wizard.viewPager.getCurrentItem() - 1);
			wizard.updateNavigation();
		}
		break;
		// next page, finishing on the last one
		default:
		{
			// On page index 5, next finishes the wizard instead of moving on to page 6.
			if (wizard.viewPager.getCurrentItem() == 5)
				wizard.finish();
			else
			{
				wizard.viewPager.setCurrentItem(wizard.viewPager.getCurrentItem() + 1);
				wizard.updateNavigation();
			}
		}
	}}
	public SetupWizardNavListener(SetupWizardActivity wizard, int mode) {this.mode = mode; this.wizard = wizard;}
}
