/*
 * Contract for an indexed set of image options: count bounds the indices, and each index yields a
 * label, a thumbnail and a processed image.
 */
package com.pellevan.XnSketch;

import android.content.res.Resources;
import android.graphics.Bitmap;

public interface ImageProcess
{
	public int count();
	public Bitmap processImage(int index,Bitmap bitmap);
	public Bitmap processThumbnail(int index,Bitmap bitmap,Resources res);
	public String getLabel(int index);
}
