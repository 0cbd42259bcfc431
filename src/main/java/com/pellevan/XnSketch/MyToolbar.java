/*
 * A horizontal LinearLayout that inflates R.layout.toolbar into itself, only when built from XML
 * with attributes. The one-argument constructor leaves it empty.
 */
package com.pellevan.XnSketch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MyToolbar extends LinearLayout
{
	
	public MyToolbar(Context context)
	{
		super(context);
	}
	
	public MyToolbar(Context con,AttributeSet attrs)
	{
		super(con,attrs);

		setOrientation(HORIZONTAL);

		LayoutInflater inflater=(LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toolbar,this);
	}
}
