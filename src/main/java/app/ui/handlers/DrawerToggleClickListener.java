/*
 * One click listener class serves two MainActivity buttons, chosen by action: 0 toggles the
 * navigation drawer on the start edge, and any other value opens the disc image picker.
 */
package app.ui.handlers;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import xyz.calvevia.android.MainActivity;

public final class DrawerToggleClickListener implements View.OnClickListener {
public final int action;
public final MainActivity activity;

@Override
public final void onClick(View view) {
switch (this.action) {
case 0: {
MainActivity activity = this.activity;
// An open drawer closes; a closed one opens with animation, which is what the true argument asks
// for.
if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
activity.drawerLayout.closeDrawer(GravityCompat.START);
return;
}
DrawerLayout drawerLayout = activity.drawerLayout;
drawerLayout.openDrawer(GravityCompat.START, true);
return;
}
default: {
MainActivity activity = this.activity;
activity.openDiscImagePicker();
return;
}
}
}

public DrawerToggleClickListener(MainActivity mainActivity, int i) {
this.action = i;
this.activity = mainActivity;
}
}
