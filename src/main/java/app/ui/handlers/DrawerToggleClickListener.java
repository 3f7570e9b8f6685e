package app.ui.handlers;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import xyz.calvevia.android.MainActivity;

/**
 * action 0 works on the drawer, and any other value opens the disc image picker.
 */
public final class DrawerToggleClickListener implements View.OnClickListener {
public final int action;
public final MainActivity activity;

@Override
public final void onClick(View view) {
switch (this.action) {
case 0: {
MainActivity activity = this.activity;
// The check, the lookup and both drawer calls all use gravity 8388611.
if (activity.drawerLayout.m(8388611)) {
activity.drawerLayout.b(8388611);
return;
}
DrawerLayout drawerLayout = activity.drawerLayout;
View drawerView = drawerLayout.e(8388611);
if (drawerView == null) {
// A layout without that drawer throws instead of doing nothing.
throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.j(8388611));
}
drawerLayout.q(drawerView, true);
return;
}
default: {
MainActivity activity = this.activity;
int i = MainActivity.DEFAULT_REQUEST_CODE;
activity.openDiscImagePicker();
return;
}
}
}

public DrawerToggleClickListener(MainActivity mainActivity, int i) {
this.action = i;
if (i != 1) {
this.activity = mainActivity;
return;
}
this.activity = mainActivity;
}
}
