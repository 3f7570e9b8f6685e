/*
 * Handles touches on the controller overlay in one of two roles, set by the overlay's touchMode.
 * In mode 1, pointer events go to the overlay's controller handler, and when the last finger
 * lifts, every button, axis and d-pad is released. In other modes, touches edit the layout: a down
 * on a control starts a drag, moves translate it (mode 2) or scale it, and the up saves its
 * position and scale. All shared state, including the pointer map and drag fields, lives on the
 * overlay.
 */
package app.ui.handlers;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.TouchscreenControllerAxisView;
import xyz.calvevia.android.TouchscreenControllerButtonView;
import xyz.calvevia.android.TouchscreenControllerOverlay;

public final class TouchscreenDragListener implements View.OnTouchListener {
	public final TouchscreenControllerOverlay overlay;
	public boolean onTouch(View v, MotionEvent ev)
	{
		if (overlay.touchMode == 1)
		{
			switch (ev.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
				{
					// A pointer going down or up first loses any entry it has in the pointer map,
					// and then the overlay handles the event.
					int trackingID = ev.getPointerId(ev.getActionIndex());
					if (overlay.pointerMap.containsKey(trackingID))
					{
						overlay.pointerMap.remove(Integer.valueOf(trackingID));
					}
					return overlay.handleControllerTouch(ev);
				}
				case MotionEvent.ACTION_MOVE:
					return overlay.handleControllerTouch(ev);
				case MotionEvent.ACTION_UP:
				{
					// Without a running emulation thread, the final lift is not consumed and
					// nothing is released.
					if (!NativeLibrary.hasEmulationThread())
						return false;

					// Release all pointers and controls
					overlay.pointerMap.clear();

					for (TouchscreenControllerButtonView button : overlay.buttonViews)
						button.setPressed(false);

					for (TouchscreenControllerAxisView axis : overlay.axisViews)
						axis.release();

					if (overlay.dpadView != null)
						overlay.dpadView.release();
				}

				return true;

				default:
					return false;
			}
		}
		else
		{
			// While a drag is active, up, move and down events are consumed, and other actions are
			// not.
			if (overlay.draggedView != null)
			{
				if (ev.getActionMasked() == MotionEvent.ACTION_UP)
				{
					View snappingTgtView = overlay.draggedView;
					String configName = overlay.draggedConfigName;

					// Translation and scale X are stored under keys built from the config name;
					// scale Y is not stored because both are set equal. commit writes
					// synchronously, and then the drag fields reset.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(overlay.getContext()).edit();
					editor.putFloat(overlay.getTranslationXKey(configName), snappingTgtView.getTranslationX());
					editor.putFloat(overlay.getTranslationYKey(configName), snappingTgtView.getTranslationY());
					editor.putFloat(overlay.getScaleKey(configName), snappingTgtView.getScaleX());
					editor.commit();

					overlay.draggedView = null;
					overlay.draggedConfigName = null;
					overlay.dragX = 0.0f;
					overlay.dragY = 0.0f;
					overlay.dragStartScale = 0.0f;
				}
				else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
				{
					float x = overlay.adjustPosition(ev.getX());
					float y = overlay.adjustPosition(ev.getY());

					if (overlay.touchMode == 2)
					{
						// Drag this view using the new pointer position
						float xOff = x - overlay.dragX;
						float yOff = y - overlay.dragY;
						overlay.dragX = x;
						overlay.dragY = y;
						float newX = overlay.draggedView.getX() + xOff;
						float newY = overlay.draggedView.getY() + yOff;
						overlay.draggedView.setX(newX);
						overlay.draggedView.setY(newY);
					}
					else
					{
						// Resize this view based on the new pointer position, in steps of 0.1 of the starting scale
						float startSize = Math.max(Math.abs(overlay.dragX - overlay.draggedView.getX()), Math.abs(overlay.dragY - overlay.draggedView.getY()));
						float currentSize = Math.max(Math.abs(x - overlay.draggedView.getX()), Math.abs(y - overlay.draggedView.getY()));
						float scaleFactor = (currentSize - startSize) / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, overlay.getResources().getDisplayMetrics());
						int scaleFactorSnap = Math.round(scaleFactor / 0.1f);
						float scaleStep = (float)scaleFactorSnap * 0.1f;
						float newScale = Math.max(Math.min(scaleStep * overlay.dragStartScale + overlay.dragStartScale, 10.0f), 0.25f);
						overlay.draggedView.setScaleX(newScale);
						overlay.draggedView.setScaleY(newScale);
					}

					overlay.draggedView.invalidate();
					overlay.mainLayout.requestLayout();
				}
				else if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
					return false;

				return true;
			}

			// With no drag active, only a down can start one. It takes the first control whose hit
			// rectangle holds the raw touch point, checking buttons, then axes, then the d-pad.
			Rect rect = new Rect();

			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				float x = ev.getX();
				float y = ev.getY();

				for (TouchscreenControllerButtonView button : overlay.buttonViews)
				{
					button.getHitRect(rect);

					if (rect.contains((int)x, (int)y))
					{
						overlay.draggedView = button;
						overlay.draggedConfigName = button.getConfigName();
						overlay.dragX = overlay.adjustPosition(x);
						overlay.dragY = overlay.adjustPosition(y);
						overlay.dragStartScale = button.getScaleX();
						return true;
					}
				}

				for (TouchscreenControllerAxisView axis : overlay.axisViews)
				{
					axis.getHitRect(rect);

					if (rect.contains((int)x, (int)y))
					{
						overlay.draggedView = axis;
						overlay.draggedConfigName = axis.getConfigName();
						overlay.dragX = overlay.adjustPosition(x);
						overlay.dragY = overlay.adjustPosition(y);
						overlay.dragStartScale = axis.getScaleX();
						return true;
					}
				}

				if (overlay.dpadView != null)
				{
					overlay.dpadView.getHitRect(rect);

					if (rect.contains((int)x, (int)y))
					{
						overlay.draggedView = overlay.dpadView;
						overlay.draggedConfigName = overlay.dpadView.getConfigName();
						overlay.dragX = overlay.adjustPosition(x);
						overlay.dragY = overlay.adjustPosition(y);
						overlay.dragStartScale = overlay.dpadView.getScaleX();
						return true;
					}
				}
			}
			else if (ev.getActionMasked() != MotionEvent.ACTION_UP && ev.getActionMasked() != MotionEvent.ACTION_MOVE)
				return false;
		}

		return true;
	}
	public TouchscreenDragListener(final TouchscreenControllerOverlay overlay) {this.overlay = overlay;}
}
