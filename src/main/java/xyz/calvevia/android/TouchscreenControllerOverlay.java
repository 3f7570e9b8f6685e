package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kunpo88.baba2.say.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.ui.handlers.ButtonClickListener;
import app.ui.handlers.DialogActionListener;
import app.ui.handlers.TouchscreenChoiceListener;
import app.ui.handlers.TouchscreenDragListener;

/**
 * The touchscreen controller laid over the emulation surface. Touch mode 1 plays, 2 moves a
 * control and 3 scales it; each control's position, scale and visibility are stored under its
 * config name and read back when the overlay is built.
 */
public class TouchscreenControllerOverlay extends FrameLayout {
	public static final int DEFAULT_LAYOUT = R.layout.layout_touchscreen_controller;

	public static final String OPACITY_KEY = "TouchscreenController/Opacity";
	public static final int DEFAULT_OPACITY = 100;

	/**
	 * The pad the controls drive, and the pad type whose bind names give the button and axis
	 * indices passed to the core.
	 */
	public static final int PAD_INDEX = 0;
	public static final String PAD_TYPE = "DualShock2";

	public final ArrayList<TouchscreenControllerButtonView> buttonViews = new ArrayList<>();
	public final ArrayList<TouchscreenControllerAxisView> axisViews = new ArrayList<>();
	public TouchscreenControllerDPadView dpadView;
	public ViewGroup mainLayout;
	public View editLayoutButton;

	// Pointer id to the axis or d-pad it went down on; that pointer drives it until it lifts.
	public final HashMap<Integer, View> pointerMap = new HashMap<>();
	public int touchMode = 1;

	public View draggedView;
	public String draggedConfigName;
	public float dragX;
	public float dragY;
	public float dragStartScale;

	public int opacity;

	public TouchscreenControllerOverlay(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(DEFAULT_LAYOUT, this, true);
		mainLayout = findViewById(R.id.controller_layout);
		editLayoutButton = findViewById(R.id.edit_layout);
		editLayoutButton.setOnClickListener(new ButtonClickListener(this));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			View child = mainLayout.getChildAt(i);
			String configName;
			if (child instanceof TouchscreenControllerButtonView) {
				buttonViews.add((TouchscreenControllerButtonView) child);
				configName = ((TouchscreenControllerButtonView) child).getConfigName();
			} else if (child instanceof TouchscreenControllerAxisView) {
				axisViews.add((TouchscreenControllerAxisView) child);
				configName = ((TouchscreenControllerAxisView) child).getConfigName();
			} else if (child instanceof TouchscreenControllerDPadView) {
				dpadView = (TouchscreenControllerDPadView) child;
				configName = dpadView.getConfigName();
			} else {
				continue;
			}

			child.setTranslationX(prefs.getFloat(getTranslationXKey(configName), 0.0f));
			child.setTranslationY(prefs.getFloat(getTranslationYKey(configName), 0.0f));
			final float scale = prefs.getFloat(getScaleKey(configName), 1.0f);
			child.setScaleX(scale);
			child.setScaleY(scale);
			child.setVisibility(prefs.getBoolean(getVisibleKey(configName), true) ? View.VISIBLE : View.INVISIBLE);
		}

		opacity = prefs.getInt(OPACITY_KEY, DEFAULT_OPACITY);
		mainLayout.setAlpha(opacity / 100.0f);
		setOnTouchListener(new TouchscreenDragListener(this));
	}

	public String getTranslationXKey(String configName) {
		return "TouchscreenController/" + configName + "TranslationX";
	}

	public String getTranslationYKey(String configName) {
		return "TouchscreenController/" + configName + "TranslationY";
	}

	public String getScaleKey(String configName) {
		return "TouchscreenController/" + configName + "Scale";
	}

	public String getVisibleKey(String configName) {
		return "TouchscreenController/" + configName + "Visible";
	}

	public void saveVisibility(String configName, boolean visible) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(getVisibleKey(configName), visible).commit();
	}

	/**
	 * Sets the controls' opacity (0 to 100) and stores it.
	 */
	public static void applySeekBarProgress(TouchscreenControllerOverlay overlay, int progress) {
		overlay.opacity = progress;
		overlay.mainLayout.setAlpha(progress / 100.0f);
		PreferenceManager.getDefaultSharedPreferences(overlay.getContext()).edit().putInt(OPACITY_KEY, progress).commit();
	}

	/**
	 * A pointer coordinate in the controls' frame, for the drag anchor and each move alike. The
	 * controls' layout fills the overlay from its corner, so that is the coordinate itself.
	 */
	public float adjustPosition(float pos) {
		return pos;
	}

	/**
	 * A button is pressed while any free pointer is over it. A pointer that goes down on an axis or
	 * the d-pad is mapped to it in pointerMap and moves it until it lifts.
	 */
	public boolean handleControllerTouch(MotionEvent event) {
		final int action = event.getActionMasked();
		final int liftedIndex = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		final int downIndex = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) ? event.getActionIndex() : -1;
		final Rect rect = new Rect();

		ArrayList<View> stickViews = new ArrayList<>(axisViews);
		if (dpadView != null)
			stickViews.add(dpadView);

		for (View view : stickViews) {
			int pointerIndex = -1;
			if (view.getVisibility() == View.VISIBLE) {
				view.getHitRect(rect);
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (i == liftedIndex)
						continue;
					final int id = event.getPointerId(i);
					if (pointerMap.get(id) == view) {
						pointerIndex = i;
						break;
					}
					if (i == downIndex && !pointerMap.containsKey(id) && rect.contains((int) event.getX(i), (int) event.getY(i))) {
						pointerMap.put(id, view);
						pointerIndex = i;
						break;
					}
				}
			}

			if (view instanceof TouchscreenControllerAxisView) {
				if (pointerIndex >= 0)
					((TouchscreenControllerAxisView) view).setPosition(event.getX(pointerIndex), event.getY(pointerIndex));
				else
					((TouchscreenControllerAxisView) view).release();
			} else {
				if (pointerIndex >= 0)
					((TouchscreenControllerDPadView) view).setPosition(event.getX(pointerIndex), event.getY(pointerIndex));
				else
					((TouchscreenControllerDPadView) view).release();
			}
		}

		for (TouchscreenControllerButtonView button : buttonViews) {
			boolean pressed = false;
			if (button.getVisibility() == View.VISIBLE) {
				button.getHitRect(rect);
				for (int i = 0; i < event.getPointerCount() && !pressed; i++) {
					pressed = i != liftedIndex && !pointerMap.containsKey(event.getPointerId(i))
							&& rect.contains((int) event.getX(i), (int) event.getY(i));
				}
			}
			button.setPressed(pressed);
		}

		return true;
	}

	/**
	 * The add/remove buttons dialog: buttons, then axes, then the d-pad, checked while visible.
	 */
	public AlertDialog.Builder createDialogBuilder(Context context) {
		final int count = buttonViews.size() + axisViews.size() + (dpadView != null ? 1 : 0);
		final CharSequence[] items = new CharSequence[count];
		final boolean[] checked = new boolean[count];
		int i = 0;
		for (TouchscreenControllerButtonView button : buttonViews) {
			items[i] = button.getConfigName();
			checked[i++] = button.getVisibility() == View.VISIBLE;
		}
		for (TouchscreenControllerAxisView axis : axisViews) {
			items[i] = axis.getConfigName();
			checked[i++] = axis.getVisibility() == View.VISIBLE;
		}
		if (dpadView != null) {
			items[i] = dpadView.getConfigName();
			checked[i] = dpadView.getVisibility() == View.VISIBLE;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_touchscreen_controller_buttons);
		builder.setMultiChoiceItems(items, checked, new TouchscreenChoiceListener(this));
		builder.setNegativeButton(R.string.dialog_done, DialogActionListener.ACTION_0);
		return builder;
	}

	/**
	 * Mode 2 moves controls, 3 scales them; the edit layout button opens the layout menu.
	 */
	public void startEditMode(int mode) {
		touchMode = mode;
		editLayoutButton.setVisibility(View.VISIBLE);
	}

	public void stopEditing() {
		touchMode = 1;
		draggedView = null;
		draggedConfigName = null;
		editLayoutButton.setVisibility(View.GONE);
	}

	/**
	 * The index of a bind name in the pad type's bind names, as the core numbers the pad's buttons
	 * and axes; -1 when the core does not know it.
	 */
	public static int getBindIndex(String bindName) {
		final String[] bindNames = NativeLibrary.getPadBindNames(PAD_TYPE);
		return (bindNames != null) ? Arrays.asList(bindNames).indexOf(bindName) : -1;
	}
}
