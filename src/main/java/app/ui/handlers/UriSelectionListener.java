/*
 * Dialog button handler that imports the memory card at uri through MainActivity, passing 1 for
 * action 0 and 2 for any other action; the pressed button index is not used.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.net.Uri;

import xyz.calvevia.android.MainActivity;

public final class UriSelectionListener implements DialogInterface.OnClickListener {
	public final int action;
	public final MainActivity activity;
	public final Uri uri;

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		switch (this.action) {
			case 0: {
				this.activity.importMemoryCard(this.uri, 1);
				return;
			}
			default: {
				this.activity.importMemoryCard(this.uri, 2);
				return;
			}
		}
	}

	public UriSelectionListener(MainActivity mainActivity, Uri uri, int i) {
		this.action = i;
		this.activity = mainActivity;
		this.uri = uri;
	}
}
