/*
 * Shows a dialog whose single custom view is split in two halves. The top half draws a
 * full-saturation hue strip with a black mark at the initial colour's hue, and the bottom half is
 * filled with the default colour. On lifting a finger, the view maps the touch to a colour, hands
 * it and the caller's key to the listener exactly once, and dismisses the dialog. The listener,
 * key and both colours are fixed at construction and read by the inner view while it draws and
 * handles touches.
 */
package com.pellevan.XnSketchBase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A hue strip with the initial colour's hue marked, above a band of the default colour. A touch
 * on either picks that colour, reports it once and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(String key, int color);
	}

	/**
	 * The content view is requested 256 pixels wide and twice HEIGHT tall, so each half is 64
	 * pixels high.
	 */
	private static final int STRIP = 256;
	private static final int HEIGHT = 64;

	private final OnColorChangedListener mListener;
	private final String mKey;
	private final int mInitialColor;
	private final int mDefaultColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor)
	{
		super(context);
		mListener = listener;
		mKey = key;
		mInitialColor = initialColor;
		mDefaultColor = defaultColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		setContentView(new PickerView(getContext()), new ViewGroup.LayoutParams(STRIP, 2 * HEIGHT));
	}

	/**
	 * Maps x linearly onto hue 0..360 across the width, clamped to 0..359, at full saturation and
	 * value. For example, x = 85 of width 256 gives 360 * 85 / 256 ≈ 119.5, a green; x equal to
	 * the width is held at 359 rather than wrapping round to red at 360.
	 */
	static int hueAt(float x, int width)
	{
		float hue = Math.max(0, Math.min(359, 360f * x / width));
		return Color.HSVToColor(new float[]{hue, 1f, 1f});
	}

	private class PickerView extends View
	{
		private final Paint mPaint = new Paint();

		PickerView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int w = getWidth();
			// h is half the view's height; rows 0..h hold the hue strip and rows h..2h the default
			// colour. An odd height leaves the last pixel row undrawn.
			int h = getHeight() / 2;
			// Paints one pixel-wide column per x, each in the hue hueAt gives for it, so the strip
			// matches exactly what a touch at that column picks.
			for (int x = 0; x < w; x++)
			{
				mPaint.setColor(hueAt(x, w));
				canvas.drawRect(x, 0, x + 1, h, mPaint);
			}
			float[] hsv = new float[3];
			Color.colorToHSV(mInitialColor, hsv);
			mPaint.setColor(Color.BLACK);
			// Converts the initial colour's hue back to a pixel column; hue 120 on a 256-wide view
			// lands at about 85.3. The mark is drawn 4 pixels wide, centred there.
			float mark = hsv[0] * w / 360f;
			canvas.drawRect(mark - 2, 0, mark + 2, h, mPaint);
			mPaint.setColor(mDefaultColor);
			canvas.drawRect(0, h, w, 2 * h, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Acting only on ACTION_UP reports one colour per gesture. Returning true for every
			// event, ACTION_DOWN included, is what makes the view receive the later ACTION_UP at
			// all.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// A lift in the upper half picks the strip's hue at that x; anywhere lower picks
				// the default colour.
				int color = event.getY() < getHeight() / 2 ? hueAt(event.getX(), getWidth()) : mDefaultColor;
				mListener.colorChanged(mKey, color);
				dismiss();
			}
			return true;
		}
	}
}
