/*
 * Serves a fixed list of asset paths as selectable image options. loadBitmap decodes an asset, and
 * processThumbnail builds a square center-cropped preview, or a blank bitmap for index 0.
 * processImage returns its input unchanged. mList starts null, so a subclass must fill it before
 * count or any index-based call.
 */
package com.pellevan.XnSketch;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.InputStream;

public class FileImageProcess implements ImageProcess
{
	protected String[] mList=null;
	private AssetManager mAssets;
	FileImageProcess(AssetManager assets)
	{
		mAssets=assets;
	}
	
	public Bitmap loadBitmap(int index)
	{
		Bitmap bm=null;
		try (InputStream stream=mAssets.open(mList[index]))
		{
			// With bounds of -1 the image never fits, so the sample size comes out negative, and
			// BitmapFactory treats that as 1: the asset decodes at full size.
			bm=ImageTools.loadBitmap(stream, -1, -1,false);
		}
		catch (Exception | OutOfMemoryError e)
		{
		}
		return bm;
	}
	public int count()
	{
		return mList.length;
	}
	public String getLabel(int index)
	{
		return new String();
	}

	@Override
	public Bitmap processThumbnail(int index,Bitmap bitmap,Resources res)
	{
		Bitmap newBitmap=null;
		// Slot 0 has no asset, so its thumbnail is a transparent bitmap the size of the input.
		if (index==0)
		{
			newBitmap=Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		}
		else
		{
			try (InputStream stream=mAssets.open(mList[index]))
			{
				// The longer side of the input sets the square, e.g. 120x80 gives a 120x120
				// thumbnail.
				int size=Math.max(bitmap.getWidth(),bitmap.getHeight());
				Bitmap bm=ImageTools.loadBitmap(stream,size,size,false);
				newBitmap=ImageTools.scaleImage(bm, size, size, ImageView.ScaleType.CENTER_CROP);
				bm.recycle();
			}
			catch (Exception e) {}
		}
		return newBitmap;
	}
	public Bitmap processImage(int index,Bitmap bitmap)
	{
		return bitmap;
	}
}
