/*
 * Sets a button's background to a colour and chooses black or white text from that colour's
 * weighted brightness, so the label stays readable on light and dark colours alike.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose background shows a colour; its word stays readable in black or white.
 */
public class ColorButton extends Button
{
	public ColorButton(Context context)
	{
		super(context);
	}

	public ColorButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setColor(int color)
	{
		setBackgroundColor(color);
		// Red, green and blue are weighted 299, 587 and 114 per thousand. Pure green gives 255 *
		// 587 / 1000 = 149, which is above 128, so the text is black; pure blue gives 29, so the
		// text is white.
		int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		setTextColor(luminance > 128 ? Color.BLACK : Color.WHITE);
	}
}
