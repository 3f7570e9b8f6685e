/*
 * Handles clicks in the binding dialog's sensor menus. Type 0 only dismisses, type 1 clears the
 * binding to null and saves it, and any other type saves the value at the clicked index of the
 * sensor values array before dismissing.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.kunpo88.baba2.say.R;

public final class SensorBindingClickListener implements DialogInterface.OnClickListener {
   public final int type;
   public final ControllerBindingDialog owner;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ControllerBindingDialog bindingDialog;
      switch(this.type) {
      case 0:
         this.owner.dismiss();
         return;
      case 1:
         bindingDialog = this.owner;
         bindingDialog.binding = null;
         bindingDialog.saveBinding();
         bindingDialog.dismiss();
         return;
      default:
         bindingDialog = this.owner;
         // which indexes the values array, so that array must match the entries array the menu
         // showed, row for row.
         bindingDialog.binding = bindingDialog.getContext().getResources().getStringArray(R.array.controller_sensor_binding_values)[which];
         bindingDialog.saveBinding();
         bindingDialog.dismiss();
      }
   }

   public SensorBindingClickListener(ControllerBindingDialog owner, int type) {
		this.type = type;
		this.owner = owner;
   }
}
