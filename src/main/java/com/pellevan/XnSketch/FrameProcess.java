/*
 * Supplies frame images under "Frame/" to FileImageProcess. Slot 0 is an empty path that stands
 * for no frame and is labelled "None"; the others are "Frame n".
 */
package com.pellevan.XnSketch;

import android.content.res.AssetManager;

public class FrameProcess extends FileImageProcess
{
	FrameProcess(AssetManager assets)
	{
		super(assets);
		mList=new String[]{"","Frame/BlackVintageMask.jpg","Frame/border-08.jpg","Frame/border-09.jpg","Frame/border-16.jpg","Frame/border1.png","Frame/Photo01.jpg"};
	}
	public String getLabel(int index)
	{
		return index==0 ? "None" : "Frame "+index;
	}
}
