/*
 * Draws a round button labelled with its tag and forwards its pressed state to the core as 1 or 0,
 * using the bind that the tag names.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One pad button; its config name (the layout's tag) is also its bind name and its label. Each
 * change of the pressed state is sent to the core.
 */
public class TouchscreenControllerButtonView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -2 means not looked up yet; getBindIndex itself returns -1 for an unknown name, so a -1 is
	 * cached like any other index and not retried.
	 */
	private int bindIndex = -2;

	public TouchscreenControllerButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getConfigName() {
		return (String) getTag();
	}

	@Override
	public void setPressed(boolean pressed) {
		// An unchanged state returns before anything is sent, so a caller may set the state on
		// every touch event.
		if (pressed == isPressed())
			return;

		super.setPressed(pressed);
		if (bindIndex == -2)
			bindIndex = TouchscreenControllerOverlay.getBindIndex(getConfigName());
		NativeLibrary.setPadValue(bindIndex, TouchscreenControllerOverlay.PAD_INDEX, pressed ? 1.0f : 0.0f);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float radius = Math.min(getWidth(), getHeight()) / 2.0f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isPressed() ? Color.rgb(255, 152, 0) : Color.rgb(69, 90, 100));
		canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius * 0.55f);
		// Because ascent is negative, (height - ascent - descent) / 2 puts the midpoint between
		// ascent and descent at the view's vertical centre.
		canvas.drawText(getConfigName(), getWidth() / 2.0f, (getHeight() - paint.ascent() - paint.descent()) / 2.0f, paint);
	}
}
