/*
 * Fragment shown when the game list is empty. It inflates fragment_empty_game_list, fills the
 * supported-formats text with a fixed list of disc image extensions, and hooks the add-directory
 * button to a ButtonClickListener built on this fragment.
 */
package app.ui.handlers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kunpo88.baba2.say.R;

import xyz.calvevia.android.MainActivity;

public class EmptyGameListFragment extends Fragment {
	public MainActivity activity;

	public EmptyGameListFragment(MainActivity activity) {
		super(R.layout.fragment_empty_game_list);
		this.activity = activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// One format per line; the whole string is passed as the format argument of the
		// supported-formats string resource.
		String extensions = ".bin/.iso (ISO Disc Images)\n" +
			    ".chd (Compressed Hunks of Data)\n" +
			    ".cso (Compressed ISO)\n" +
			    ".gz (Gzip Compressed ISO)";
		((TextView)view.findViewById(R.id.supported_formats)).setText(
			getString(R.string.main_activity_empty_game_list_supported_formats, extensions));
		((Button)view.findViewById(R.id.add_game_directory)).setOnClickListener(
			new ButtonClickListener(this));
	}
}
