/*
 * Labels the game properties tabs by position, from 0 for the summary through 5 for advanced
 * settings; any other position leaves the tab text unset. One shared, stateless instance serves
 * every mediator.
 */
package app.ui.handlers;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kunpo88.baba2.say.R;

public final class TabTitleBinder implements TabLayoutMediator.TabConfigurationStrategy {
   public static final TabTitleBinder INSTANCE = new TabTitleBinder();

   @Override
   public final void onConfigureTab(TabLayout.Tab tab, int position) {
      // Positions must follow the page order of the pager this strategy is attached to.
      switch(position) {
      case 0:
         tab.setText(R.string.game_properties_tab_summary);
         break;
      case 1:
         tab.setText(R.string.game_properties_tab_system_settings);
         break;
      case 2:
         tab.setText(R.string.game_properties_tab_graphics_settings);
         break;
      case 3:
         tab.setText(R.string.game_properties_tab_memory_card_settings);
         break;
      case 4:
         tab.setText(R.string.game_properties_tab_game_fixes);
         break;
      case 5:
         tab.setText(R.string.game_properties_tab_advanced_settings);
      }

   }
}
