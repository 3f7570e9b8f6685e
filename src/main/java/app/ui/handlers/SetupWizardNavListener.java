package app.ui.handlers;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import xyz.calvevia.android.SetupWizardActivity;

/**
 * Mode 0 steps back one page. Any other mode steps forward, and on page index 5 it finishes the
 * wizard instead.
 */
public final class SetupWizardNavListener implements View.OnClickListener {
	public final int mode;
	public final SetupWizardActivity wizard;
	public void onClick(View v) { switch (mode) {
		// previous page
		case 0:
		{
			final SetupWizardActivity s = wizard;
			ViewPager2 m = s.viewPager;
			m.setCurrentItem(m.getCurrentItem() - 1);
			s.updateNavigation();
		}
		break;
		// next page, finishing on the last one
		default:
		{
        	final SetupWizardActivity s = wizard;
			if (s.viewPager.getCurrentItem() == 5)
				s.finish();
			else
			{
				ViewPager2 m = s.viewPager;
				m.setCurrentItem(m.getCurrentItem() + 1);
				s.updateNavigation();
			}
		}
	}}
	public SetupWizardNavListener(SetupWizardActivity w, int m) {mode = m; wizard = w;}
}
