/*
 * Static bitmap helpers. They decode from a content URI, a stream or a file path in two passes: a
 * bounds pass, then a subsampled pixel pass. They also read a stored orientation and rotate to it,
 * scale into a target size by ImageView scale type, crop by a fractional rectangle, and redraw
 * through grey or sepia color matrices. Results are new ARGB_8888 bitmaps drawn through a Canvas.
 * Decode failures and OutOfMemoryError in the loaders mostly come back as null rather than being
 * thrown.
 */
package com.pellevan.XnSketch;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

public class ImageTools
{
	/**
	 * r is in fractions of the source size: r=(0.25,0,0.75,1) on a 400x200 bitmap gives a 200x200
	 * output with dx=100, so the source shifts left by 100 and the window lands at the origin.
	 */
	public static Bitmap cropImage(Bitmap bitmap,RectF r)
	{
		Matrix matrix=new Matrix();
		matrix.reset();

		int w=(int)(r.width()*bitmap.getWidth());
		int h=(int)(r.height()*bitmap.getHeight());
		int dx=(int)(r.left*bitmap.getWidth());
		int dy=(int)(r.top*bitmap.getHeight());
		
		matrix.postTranslate(-dx,-dy);

		Bitmap result=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(result);
		c.drawBitmap(bitmap,matrix,null);
		return result;
	}

    public static Bitmap scaleImage(Bitmap bitmap,int w,int h,ImageView.ScaleType scaleType)
	{
		Matrix matrix =new Matrix();
		RectF tempSrc=new RectF();
		RectF tempDst=new RectF();
		Bitmap result;
		
		// A null input yields null instead of throwing, so loader failures can pass straight
		// through.
		if (bitmap==null) result=null;
		else
		{			
			matrix.reset();

			int bmWidth=bitmap.getWidth();
			int bmHeight=bitmap.getHeight();
			switch (scaleType)
			{
				case CENTER:
					// No scaling; a larger image gets negative offsets and its edges are clipped.
					// For 200x100 into 100x100, dx=(int)(-49.5)=-49, since the cast truncates
					// toward zero.
					int dx=(int)((w-bmWidth)*0.5f+0.5f);
					int dy=(int)((h-bmHeight)*0.5f+0.5f);
					matrix.setTranslate(dx,dy);
					break;
					
		            case CENTER_CROP:
					float scale;
					float cropDx=0,cropDy=0;

					// Compares aspect ratios by cross-multiplying. A relatively wider image scales
					// to the target height and overflows sideways; for example, 400x200 into
					// 100x100 gives scale 0.5 and cropDx = (100-200)/2 = -50.
					if (bmWidth*h>w*bmHeight)
					{
						scale=(float)h/(float)bmHeight;
						cropDx=(w-bmWidth*scale)*0.5f;
					}
					else
					{
						scale=(float)w/(float)bmWidth;
						cropDy=(h-bmHeight*scale)*0.5f;
					}
	
					matrix.setScale(scale,scale);
					matrix.postTranslate((int)(cropDx+0.5f),(int)(cropDy+0.5f));
		
					break;
					
		            case CENTER_INSIDE:
					float insideScale;
					float insideDx,insideDy;
	
					// The image only shrinks, never enlarges. For 400x200 into 100x100 the scale
					// is 0.25, giving 100x50 with insideDy=(int)25.5=25.
					if (bmWidth<=w&&bmHeight<=h) insideScale=1.0f;
					else
						insideScale=Math.min((float)w/(float)bmWidth,(float)h/(float)bmHeight);
					insideDx=(int)((w-bmWidth*insideScale)*0.5f+0.5f);
					insideDy=(int)((h-bmHeight*insideScale)*0.5f+0.5f);
					matrix.setScale(insideScale,insideScale);
					matrix.postTranslate(insideDx,insideDy);
					break;
				case FIT_CENTER:
					// the output size shrinks to the image's aspect ratio
					int fitWidth=bmWidth*h/bmHeight;
					if (fitWidth>w)
					{
						h=bmHeight*w/bmWidth;
					}
					else
					{
						w=fitWidth;
					}
		
					float fitScale=(float)w/(float)bmWidth;
					float fitDx=(int)((w-bmWidth*fitScale)*0.5f+0.5f);
					float fitDy=(int)((h-bmHeight*fitScale)*0.5f+0.5f);
					matrix.setScale(fitScale,fitScale);
					matrix.postTranslate(fitDx,fitDy);
					break;
				default:
					// Every other scale type stretches the image to fill w by h, ignoring its
					// aspect ratio.
					tempSrc.set(0,0,bmWidth,bmHeight);
					tempDst.set(0,0,w,h);
					matrix.setRectToRect(tempSrc,tempDst,Matrix.ScaleToFit.FILL);
					break;
			}
			result=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(result);
			c.drawBitmap(bitmap,matrix,null);
		}
		return result;
	}

	
    /**
     * Returns the provider's "orientation" value in degrees. It returns 0 when the query gives no
     * cursor and -1 when the row count is not exactly one. The cursor is closed on both paths.
     */
    public static int getOrientation(Context context, Uri photoUri)
	{
		Cursor cursor=context.getContentResolver().query(photoUri,new String[]{"orientation"},null,null,null);
		int value=0;
		
		if (cursor==null) value=0;
		else if (cursor.getCount()!=1) value=-1;
		else
		{
			cursor.moveToFirst();
			value=cursor.getInt(0);
		}
		if (cursor!=null) cursor.close();
		return value;
    }	
	/**
	 * Opens the URI twice because the bounds pass consumes the first stream. Returns null if the
	 * URI cannot be opened for that pass.
	 */
	public static Bitmap loadBitmap(Context context,Uri uri,int w,int h)
	{
		BitmapFactory.Options boundsOptions=new BitmapFactory.Options();
		
		boundsOptions.inJustDecodeBounds=true;
		boundsOptions.inScaled=true;
		Bitmap bitmap;
		
		try (InputStream in=context.getContentResolver().openInputStream(uri))
		{
			BitmapFactory.decodeStream(in, null,boundsOptions);
		}
		catch(Exception e)
		{
			return null;
		}
		int imageWidth=boundsOptions.outWidth;
		int imageHeight=boundsOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			// The sample size is the larger of the rounded-up ratios. 4000x3000 into 1000x1000
			// gives widthRatio 4 and heightRatio 3, so 4, about 1000x750. BitmapFactory may round
			// this down to a power of two.
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) decodeOptions.inSampleSize=heightRatio;
			else
				decodeOptions.inSampleSize=widthRatio;
			Log.d("PelleVan","SCALE "+imageWidth+" "+imageHeight+" / "+w+" "+h+" => "+decodeOptions.inSampleSize);
		}

		decodeOptions.inJustDecodeBounds=false;
		decodeOptions.inDither=false;
		decodeOptions.inScaled=false;
		decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try (InputStream in=context.getContentResolver().openInputStream(uri))
		{
			bitmap=BitmapFactory.decodeStream(in, null, decodeOptions);
		}
		catch (OutOfMemoryError e){
		}
		catch (Exception e){
		}
			
		// Only positive angles rotate; 0 and the -1 ambiguity value leave the bitmap as decoded.
		// The unrotated bitmap is recycled once the rotated copy exists.
		int rot=getOrientation(context,uri);
		if (rot>0)
		{
			Log.d("PelleVan","ORIENT "+rot);
			try
			{
				Matrix mat=new Matrix();
				mat.postRotate(rot);
				Bitmap newbit=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),mat,true);
				bitmap.recycle();
				bitmap=newbit;
			}
			catch (OutOfMemoryError e)
			{
			}
			catch (Exception e)
			{
			}
		}
		else if (bitmap!=null&&bitmap.getConfig()!=Bitmap.Config.ARGB_8888)
		{
			Bitmap bm=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
			Matrix matrix=new Matrix();
			Canvas c=new Canvas(bm);
			c.drawBitmap(bitmap,matrix,null);
			bitmap.recycle();
			bitmap=bm;
		}
			
		return bitmap;
	}

	/**
	 * Same bounds and sampling scheme as the URI loader, but over a single stream. The stream must
	 * support reset for the second pass to read anything.
	 */
	public static Bitmap loadBitmap(InputStream stream,int w,int h,boolean in_grey)
	{
		BitmapFactory.Options boundsOptions=new BitmapFactory.Options();
		
		boundsOptions.inJustDecodeBounds=true;
		boundsOptions.inScaled=true;
		Bitmap bitmap=BitmapFactory.decodeStream(stream, null,boundsOptions);
			
		int imageWidth=boundsOptions.outWidth;
		int imageHeight=boundsOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) decodeOptions.inSampleSize=heightRatio;
			else
				decodeOptions.inSampleSize=widthRatio;
			// A zero ratio is treated as no subsampling.
			if (decodeOptions.inSampleSize==0) decodeOptions.inSampleSize=1;
		}
		// The bounds pass consumed the stream, so it goes back to its start for the pixel pass.
		try
		{
			stream.reset();
		}
		catch (Exception e){}
		decodeOptions.inJustDecodeBounds=false;
		decodeOptions.inDither=false;
		decodeOptions.inScaled=false;
		decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try
		{
			bitmap=BitmapFactory.decodeStream(stream, null, decodeOptions);
		}
		catch (OutOfMemoryError e){}
		 
		if (bitmap!=null) Log.d("pellevan"," "+bitmap.getWidth()+" "+bitmap.getHeight()+" "+bitmap.getRowBytes());
		return bitmap;
	}
	
	/**
	 * Decodes the path twice, once for bounds and once for pixels, so no stream rewind is
	 * involved. OutOfMemoryError yields null.
	 */
	public static Bitmap loadBitmap(Context context,String filename,int w,int h)
	{
		BitmapFactory.Options boundsOptions=new BitmapFactory.Options();
		
		boundsOptions.inJustDecodeBounds=true;
		boundsOptions.inScaled=true;
		Bitmap bitmap=BitmapFactory.decodeFile(filename, boundsOptions);
			
		int imageWidth=boundsOptions.outWidth;
		int imageHeight=boundsOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) decodeOptions.inSampleSize=heightRatio;
			else
				decodeOptions.inSampleSize=widthRatio;
			if (decodeOptions.inSampleSize==0) decodeOptions.inSampleSize=1;
		}
		decodeOptions.inJustDecodeBounds=false;
		decodeOptions.inDither=false;
		decodeOptions.inScaled=false;
		decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try
		{
			bitmap=BitmapFactory.decodeFile(filename,decodeOptions);
		}
		catch (OutOfMemoryError e){}
		 
		return bitmap;
	}

    public static Bitmap toGrayscale(Bitmap org)
	{
		int height=org.getHeight();
		int width=org.getWidth();    

		Bitmap bmpGrayscale=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(bmpGrayscale);
		Paint paint=new Paint();
		ColorMatrix cm=new ColorMatrix();
		// Saturation 0 maps each pixel to a luminance-weighted grey; the input bitmap is left
		// unchanged.
		cm.setSaturation(0);
		ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(org,0,0,paint);
		return bmpGrayscale;
    }

    public static Bitmap toSepia(Bitmap org,float perc)
	{
        int height=org.getHeight();
        int width=org.getWidth();    
  
        Bitmap bmpSepia=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(bmpSepia);
        Paint paint=new Paint();
        ColorMatrix cm=new ColorMatrix();
        // Scales the channels: red stays, green by .95*perc, blue by .82*perc and alpha by perc.
        // So perc=0.5 halves the opacity as well. The scaling applies to whatever colors the input
        // has; it does not desaturate first.
        cm.setScale(1f,.95f*perc,.82f*perc,1.0f*perc);
        ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(org,0,0,paint);
        return bmpSepia;
	}
}
