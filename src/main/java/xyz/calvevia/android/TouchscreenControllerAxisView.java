/*
 * Turns a touch point into a stick deflection and passes it to the core as four one-sided
 * direction values. setPosition takes a point in the parent's coordinates, normalizes it against
 * the view's hit rectangle and marks the stick held. release recentres the stick, but only once
 * per hold. Both go through sendValues, which looks up the four bind indices on first use from the
 * Left/Right prefix of the config name, pushes the values and redraws, so the tag must be set
 * before the first call.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * An analog stick. Its config name starts with "Left" or "Right", which picks the L or R stick's
 * bind names (LUp, LRight, LDown, LLeft); each direction gets a value from 0 to 1.
 */
public class TouchscreenControllerAxisView extends View {
	private static final String[] DIRECTIONS = {"Up", "Right", "Down", "Left"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect rect = new Rect();
	/**
	 * Bind index for each entry of DIRECTIONS, in the same order; null until sendValues first
	 * fills it.
	 */
	private int[] bindIndices;
	/**
	 * Deflection in [-1, 1]; positive y points down, as screen coordinates do.
	 */
	public float axisX;
	public float axisY;
	/**
	 * True from setPosition until release; it lets release skip resending zeros and picks the knob
	 * colour.
	 */
	private boolean held;

	public TouchscreenControllerAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getConfigName() {
		return (String) getTag();
	}

	/**
	 * Moves the stick to a point in the parent's coordinates; the edge of the control is full
	 * deflection.
	 */
	public void setPosition(float x, float y) {
		getHitRect(rect);
		// Offset from the hit rectangle's centre divided by its half-width, then clamped: on a
		// 200-pixel-wide rect centred at x = 300, x = 350 gives 0.5 and x = 450 gives 1.5, clamped
		// to 1.0.
		axisX = Math.max(-1.0f, Math.min(1.0f, (x - rect.exactCenterX()) / (rect.width() / 2.0f)));
		axisY = Math.max(-1.0f, Math.min(1.0f, (y - rect.exactCenterY()) / (rect.height() / 2.0f)));
		held = true;
		sendValues();
	}

	public void release() {
		// Only the first release after a hold sends zeros, so callers can release on every event
		// without repeated core calls.
		if (!held)
			return;

		axisX = 0.0f;
		axisY = 0.0f;
		held = false;
		sendValues();
	}

	private void sendValues() {
		if (bindIndices == null) {
			bindIndices = new int[DIRECTIONS.length];
			final String stick = getConfigName().startsWith("Left") ? "L" : "R";
			for (int i = 0; i < DIRECTIONS.length; i++)
				bindIndices[i] = TouchscreenControllerOverlay.getBindIndex(stick + DIRECTIONS[i]);
		}

		final int pad = TouchscreenControllerOverlay.PAD_INDEX;
		// Each axis splits into two non-negative halves: axisY = -0.6 sends 0.6 to Up and 0 to
		// Down, because screen y grows downward.
		NativeLibrary.setPadValue(bindIndices[0], pad, Math.max(-axisY, 0.0f));
		NativeLibrary.setPadValue(bindIndices[1], pad, Math.max(axisX, 0.0f));
		NativeLibrary.setPadValue(bindIndices[2], pad, Math.max(axisY, 0.0f));
		NativeLibrary.setPadValue(bindIndices[3], pad, Math.max(-axisX, 0.0f));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float cx = getWidth() / 2.0f;
		final float cy = getHeight() / 2.0f;
		final float radius = Math.min(getWidth(), getHeight()) / 2.0f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(55, 71, 79));
		canvas.drawCircle(cx, cy, radius, paint);

		final float knobRadius = radius * 0.4f;
		paint.setColor(held ? Color.rgb(255, 152, 0) : Color.rgb(120, 144, 156));
		// The knob centre moves at most radius - knobRadius from the middle, so at full deflection
		// the knob's edge meets the base circle's edge.
		canvas.drawCircle(cx + axisX * (radius - knobRadius), cy + axisY * (radius - knobRadius), knobRadius, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius * 0.25f);
		// The baseline sits one descent above the bottom edge, so descenders stay inside the view.
		canvas.drawText(getConfigName(), cx, getHeight() - paint.descent(), paint);
	}
}
