/*
 * Maps a touch point to at most two pressed directions and sends the core only the directions
 * whose state changed. setPosition splits the hit rectangle into thirds on each axis, and release
 * clears all four directions. Both feed setDirections, which looks up the bind indices on first
 * use and keeps the public pressed array equal to what was last sent. onDraw colours the four arms
 * from that array.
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
 * The d-pad: a point in its outer thirds presses that direction (Up, Right, Down, Left bind
 * names), so a corner presses two.
 */
public class TouchscreenControllerDPadView extends View {
	private static final String[] DIRECTIONS = {"Up", "Right", "Down", "Left"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect rect = new Rect();
	/**
	 * Indexed like DIRECTIONS; it holds the state the core was last told.
	 */
	public final boolean[] pressed = new boolean[DIRECTIONS.length];
	private int[] bindIndices;

	public TouchscreenControllerDPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getConfigName() {
		return (String) getTag();
	}

	/**
	 * Presses the directions under a point in the parent's coordinates.
	 */
	public void setPosition(float x, float y) {
		getHitRect(rect);
		final float third = 1.0f / 3.0f;
		// Fraction of the width from the left edge; it can leave 0 to 1 when the pointer has moved
		// off the view, and -0.2 still counts as Left.
		final float dx = (x - rect.left) / rect.width();
		final float dy = (y - rect.top) / rect.height();
		// The middle third of an axis presses neither direction on it: dx = 0.5, dy = 0.1 presses
		// only Up, and dx = 0.9, dy = 0.9 presses Right and Down.
		setDirections(dy < third, dx > 1.0f - third, dy > 1.0f - third, dx < third);
	}

	public void release() {
		setDirections(false, false, false, false);
	}

	/**
	 * The arguments must follow DIRECTIONS order, and there must be at least four of them.
	 */
	private void setDirections(boolean... state) {
		if (bindIndices == null) {
			bindIndices = new int[DIRECTIONS.length];
			for (int i = 0; i < DIRECTIONS.length; i++)
				bindIndices[i] = TouchscreenControllerOverlay.getBindIndex(DIRECTIONS[i]);
		}

		for (int i = 0; i < DIRECTIONS.length; i++) {
			// Comparing with the stored state means only real changes reach the core and trigger a
			// redraw.
			if (pressed[i] != state[i]) {
				pressed[i] = state[i];
				NativeLibrary.setPadValue(bindIndices[i], TouchscreenControllerOverlay.PAD_INDEX, state[i] ? 1.0f : 0.0f);
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float w = getWidth() / 3.0f;
		final float h = getHeight() / 3.0f;
		// Up, Right, Down, Left arms as column/row cells of a 3x3 grid.
		final int[][] cells = {{1, 0}, {2, 1}, {1, 2}, {0, 1}};
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.3f);
		for (int i = 0; i < DIRECTIONS.length; i++) {
			final float left = cells[i][0] * w;
			final float top = cells[i][1] * h;
			paint.setColor(pressed[i] ? Color.rgb(255, 152, 0) : Color.rgb(69, 90, 100));
			canvas.drawRect(left, top, left + w, top + h, paint);
			paint.setColor(Color.WHITE);
			// Centres each label in its cell: (h - ascent - descent) / 2 below the cell top puts
			// the midpoint of the text at the cell's middle.
			canvas.drawText(DIRECTIONS[i], left + w / 2.0f, top + (h - paint.ascent() - paint.descent()) / 2.0f, paint);
		}
	}
}
