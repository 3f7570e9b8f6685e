/*
 * Stores and picks the memory card filename for one slot, under the key
 * "MemoryCards/SlotN_Filename". The summary provider rereads the stored value on each call and
 * turns it into text: null means "use global" when useGlobal is set, "" means an empty slot, and
 * any other value is shown through the native card lookup. A click builds two parallel lists,
 * filenames and descriptions, then shows them in a single-choice dialog with the current value
 * preselected. The listener receives the filenames list, so the index of a dialog row is the index
 * of its filename in that list. Cards already set for another slot are left out of the dialog.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import app.ui.handlers.ActionClickListener;

import com.kunpo88.baba2.say.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MemoryCardNamePreference extends Preference {
  /**
   * Public, but the key only changes through setSlot, so assigning this field directly leaves the
   * stored key on the old slot.
   */
  public int slot = 0;

  /**
   * When set, null becomes a real choice meaning "use the global setting", shown both in the
   * dialog and in the summary.
   */
  public boolean useGlobal = false;

  public MemoryCardNamePreference(Context context) {
    super(context);
    setIconSpaceReserved(false);
    setSummaryProvider(new MemoryCardSummaryProvider());
    notifyChanged();
    // Until the caller sets the real slot, the key is "MemoryCards/Slot0_Filename".
    setSlot(0);
  }

  public static final String slotFilenameKey(int slot) {
    // For example, slot 2 gives "MemoryCards/Slot2_Filename". The in-use check in onClick builds
    // the other slots' keys the same way.
    return String.format("MemoryCards/Slot%d_Filename", slot);
  }

  /**
   * The data store is checked before the shared preferences. Null means nothing is stored, which
   * is distinct from "", the empty-slot choice.
   */
  public final String savedFilename() {
    PreferenceDataStore persistentStorage = getPreferenceDataStore();
    if (persistentStorage != null)
      return persistentStorage.getString(getKey(), null);

    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null)
      return sharedPreferences.getString(getKey(), null);

    return null;
  }

  public void setSlot(int slot) {
    this.slot = slot;
    setKey(slotFilenameKey(slot));
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
  }

  @Override
  public void notifyChanged() {
    super.notifyChanged();
  }

  @Override
  public void onClick() {
    MemoryCardInfo[] cards = NativeLibrary.getAvailableMemoryCards(true);

    ArrayList<String> filenames = new ArrayList<>();
    ArrayList<String> descriptions = new ArrayList<>();
    String currentFilename = savedFilename();
    // Stays -1 if the current value matches no row, for example a card that is filtered out or
    // missing. In that case no row is preselected.
    int defaultIndex = -1;

    if (useGlobal) {
      // The global row is added first, at index 0, and is preselected only when nothing is stored.
      if (currentFilename == null)
        defaultIndex = filenames.size();
      filenames.add(null);
      descriptions.add(getContext().getString(R.string.game_properties_use_global_setting));
    }

    // With useGlobal and a null value, the global row keeps the selection. Otherwise a null or ""
    // value selects the empty-slot row. For example, with useGlobal false and a null value,
    // defaultIndex becomes 0.
    if (defaultIndex < 0 && TextUtils.isEmpty(currentFilename))
      defaultIndex = filenames.size();
    // "" stands for an empty slot, as distinct from null. Each add to filenames is matched by an
    // add to descriptions, which keeps both lists the same length.
    filenames.add("");
    descriptions.add(getContext().getString(R.string.memory_card_empty_slot));

    if (cards != null) {
      // Cards are listed in MemoryCardInfo's natural ordering.
      Arrays.sort(cards);
      for (MemoryCardInfo card : cards) {
        String name = card.getName();
        boolean isInUse = false;

        // check the other slots and see if this card is already in use
        PreferenceDataStore persistentStorage = getPreferenceDataStore();
        if (persistentStorage != null) {
          // Only slots 1 and 2 are checked, and this preference's own slot is skipped. For slot 1,
          // only the slot 2 key is read.
          for (int i = 1; i <= 2; i++) {
            if (i == slot)
              continue;

            if (TextUtils.equals(persistentStorage.getString(slotFilenameKey(i), null), name)) {
              isInUse = true;
              break;
            }
          }
        }

        // Shared preferences are consulted only if the data store found no match, or if there is
        // no data store.
        if (!isInUse) {
          SharedPreferences sharedPreferences = getSharedPreferences();
          if (sharedPreferences != null) {
            for (int i = 1; i <= 2; i++) {
              if (i == slot)
                continue;

              if (TextUtils.equals(sharedPreferences.getString(slotFilenameKey(i), null), name)) {
                isInUse = true;
                break;
              }
            }
          }
        }

        if (isInUse)
          continue;

        // Set before the add, so the index points at the row being added.
        if (TextUtils.equals(currentFilename, card.getName()))
          defaultIndex = filenames.size();
        filenames.add(card.getName());
        descriptions.add(card.getDescription(getContext()));
      }
    }

    String[] descriptionStr = new String[descriptions.size()];
    descriptions.toArray(descriptionStr);

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // The slot number is passed as the format argument of the title string.
    String title = getContext().getString(R.string.memory_card_select_title, slot);
    builder.setTitle(title);
    ActionClickListener listener = new ActionClickListener(this, filenames);
    builder.setSingleChoiceItems(descriptionStr, defaultIndex, listener);
    builder.create().show();
  }

  public static class MemoryCardSummaryProvider implements Preference.SummaryProvider {
    @Override
    public CharSequence provideSummary(Preference preference) {
      // The cast requires this provider to be attached only to a MemoryCardNamePreference. Any
      // other preference throws ClassCastException.
      MemoryCardNamePreference mcPreference = (MemoryCardNamePreference)preference;

      String filename = mcPreference.savedFilename();
      // The order matters. The null check for the global case runs before isEmpty, which would
      // otherwise treat null as an empty slot.
      if (mcPreference.useGlobal && filename == null)
        return mcPreference.getContext().getString(R.string.game_properties_use_global_setting);

      if (TextUtils.isEmpty(filename))
        return mcPreference.getContext().getString(R.string.memory_card_empty_slot);

      // A filename the native side cannot resolve gives null, which is shown as an unknown file.
      MemoryCardInfo mcInfo = NativeLibrary.getMemoryCardInfo(mcPreference.savedFilename());
      if (mcInfo == null)
        return mcPreference.getContext().getString(R.string.memory_card_unknown_file);

      return mcInfo.getDescription(mcPreference.getContext());
    }
  }
}
