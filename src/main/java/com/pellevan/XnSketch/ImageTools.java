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
	 * r is given in fractions of the bitmap size; for example, a width of 0.5 on a 400-pixel
	 * bitmap gives 200 pixels.
	 */
	public static Bitmap cropImage(Bitmap bitmap,RectF r)
	{
		Matrix mMatrix=new Matrix();
		mMatrix.reset();

		int w=(int)(r.width()*bitmap.getWidth());
		int h=(int)(r.height()*bitmap.getHeight());
		int dx=(int)(r.left*bitmap.getWidth());
		int dy=(int)(r.top*bitmap.getHeight());
		
		mMatrix.postTranslate(-dx,-dy);

		Bitmap result=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(result);
		c.drawBitmap(bitmap,mMatrix,null);
		return result;
	}

    /**
     * Draws bitmap into a new w x h ARGB_8888 bitmap, positioned the way the ImageView scale type
     * would place it. A null bitmap gives null.
     */
    public static Bitmap scaleImage(Bitmap bitmap,int w,int h,ImageView.ScaleType mScaleType)
	{
		Matrix mMatrix =new Matrix();
		RectF mTempSrc=new RectF();
		RectF mTempDst=new RectF();
		Bitmap result;
		
		if (bitmap==null) result=null;
		else
		{			
			mMatrix.reset();

			int bmWidth=bitmap.getWidth();
			int bmHeight=bitmap.getHeight();
			switch (mScaleType)
			{
				case CENTER:
					// Centers without scaling; adding 0.5 rounds the offset. The offset is
					// negative when the image is larger than the target, and the overflow is
					// clipped.
					int dx=(int)((w-bmWidth)*0.5f+0.5f);
					int dy=(int)((h-bmHeight)*0.5f+0.5f);
					mMatrix.setTranslate(dx,dy);
					break;
					
		            case CENTER_CROP:
					float scale;
					float dx1=0,dy1=0;

					// Compares aspect ratios by cross-multiplying. A relatively wider image scales
					// to the target height and overflows sideways; for example, 400x200 into
					// 100x100 gives scale 0.5 and dx1 = (100-200)/2 = -50.
					if (bmWidth*h>w*bmHeight)
					{
						scale=(float)h/(float)bmHeight;
						dx1=(w-bmWidth*scale)*0.5f;
					}
					else
					{
						scale=(float)w/(float)bmWidth;
						dy1=(h-bmHeight*scale)*0.5f;
					}
	
					mMatrix.setScale(scale,scale);
					mMatrix.postTranslate((int)(dx1+0.5f),(int)(dy1+0.5f));
		
					break;
					
		            case CENTER_INSIDE:
					float mScaleFactor;
					float dx2,dy2;
	
					// Never enlarges; it only shrinks when either side exceeds the target.
					if (bmWidth<=w&&bmHeight<=h) mScaleFactor=1.0f;
					else
						mScaleFactor=Math.min((float)w/(float)bmWidth,(float)h/(float)bmHeight);
					dx2=(int)((w-bmWidth*mScaleFactor)*0.5f+0.5f);
					dy2=(int)((h-bmHeight*mScaleFactor)*0.5f+0.5f);
					mMatrix.setScale(mScaleFactor,mScaleFactor);
					mMatrix.postTranslate(dx2,dy2);
					break;
				case FIT_CENTER:
					// the output size shrinks to the image's aspect ratio
					int w1=bmWidth*h/bmHeight;
					if (w1>w)
					{
						h=bmHeight*w/bmWidth;
					}
					else
					{
						w=w1;
					}
		
					float mScaleFactor1=(float)w/(float)bmWidth;
					float dx3=(int)((w-bmWidth*mScaleFactor1)*0.5f+0.5f);
					float dy3=(int)((h-bmHeight*mScaleFactor1)*0.5f+0.5f);
					mMatrix.setScale(mScaleFactor1,mScaleFactor1);
					mMatrix.postTranslate(dx3,dy3);
					break;
				default:
					// Any other scale type stretches the image to fill w x h and ignores the
					// aspect ratio.
					mTempSrc.set(0,0,bmWidth,bmHeight);
					mTempDst.set(0,0,w,h);
					mMatrix.setRectToRect(mTempSrc,mTempDst,Matrix.ScaleToFit.FILL);
					break;
			}
			result=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(result);
			c.drawBitmap(bitmap,mMatrix,null);
		}
		return result;
	}

	
    /**
     * Returns the "orientation" column in degrees. It returns 0 when the query yields no cursor,
     * and -1 when the query does not return exactly one row.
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
	public static Bitmap loadBitmap(Context context,Uri uri,int w,int h)
	{
		BitmapFactory.Options mBitmapOptions=new BitmapFactory.Options();
		
		// This pass only fills outWidth and outHeight; no pixels are decoded.
		mBitmapOptions.inJustDecodeBounds=true;
		mBitmapOptions.inScaled=true;
		Bitmap bitmap;
		
		try (InputStream in=context.getContentResolver().openInputStream(uri))
		{
			BitmapFactory.decodeStream(in, null,mBitmapOptions);
		}
		catch(Exception e)
		{
			return null;
		}
		int imageWidth=mBitmapOptions.outWidth;
		int imageHeight=mBitmapOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options mBitmapOptions1=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			// The sample size is the larger of the two rounded-up ratios, so both sides fit. For
			// example, 4000x3000 into 1024x1024 gives ceil(3.91)=4 and ceil(2.93)=3, so 4.
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) mBitmapOptions1.inSampleSize=heightRatio;
			else
				mBitmapOptions1.inSampleSize=widthRatio;
			Log.d("PelleVan","SCALE "+imageWidth+" "+imageHeight+" / "+w+" "+h+" => "+mBitmapOptions1.inSampleSize);
		}

		mBitmapOptions1.inJustDecodeBounds=false;
		mBitmapOptions1.inDither=false;
		mBitmapOptions1.inScaled=false;
		mBitmapOptions1.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try (InputStream in=context.getContentResolver().openInputStream(uri))
		{
			// Opens a fresh stream for the pixel pass. On a decode failure or out-of-memory error,
			// bitmap stays null.
			bitmap=BitmapFactory.decodeStream(in, null, mBitmapOptions1);
		}
		catch (OutOfMemoryError e){
		}
		catch (Exception e){
		}
			
		int rot=getOrientation(context,uri);
		// Only positive values rotate; 0 and -1 leave the image as decoded.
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
			// A decode in any other config is redrawn into ARGB_8888, so this path returns that
			// config.
			Bitmap bm=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
			Matrix matrix=new Matrix();
			Canvas c=new Canvas(bm);
			c.drawBitmap(bitmap,matrix,null);
			bitmap.recycle();
			bitmap=bm;
		}
			
		return bitmap;
	}

	public static Bitmap loadBitmap(InputStream stream,int w,int h,boolean in_grey)
	{
		BitmapFactory.Options mBitmapOptions=new BitmapFactory.Options();
		
		mBitmapOptions.inJustDecodeBounds=true;
		mBitmapOptions.inScaled=true;
		Bitmap bitmap=BitmapFactory.decodeStream(stream, null,mBitmapOptions);
			
		int imageWidth=mBitmapOptions.outWidth;
		int imageHeight=mBitmapOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options mBitmapOptions1=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) mBitmapOptions1.inSampleSize=heightRatio;
			else
				mBitmapOptions1.inSampleSize=widthRatio;
			// A zero ratio comes from a zero-sized dimension and falls back to 1, meaning no
			// subsampling.
			if (mBitmapOptions1.inSampleSize==0) mBitmapOptions1.inSampleSize=1;
		}
		// The bounds pass consumed the stream, so it goes back to its start for the pixel pass.
		try
		{
			stream.reset();
		}
		catch (Exception e){}
		mBitmapOptions1.inJustDecodeBounds=false;
		mBitmapOptions1.inDither=false;
		mBitmapOptions1.inScaled=false;
		mBitmapOptions1.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try
		{
			bitmap=BitmapFactory.decodeStream(stream, null, mBitmapOptions1);
		}
		catch (OutOfMemoryError e){}
		 
		if (bitmap!=null) Log.d("pellevan"," "+bitmap.getWidth()+" "+bitmap.getHeight()+" "+bitmap.getRowBytes());
		return bitmap;
	}
	
	/**
	 * Uses the same two-pass scheme as the stream version, but reads the file by path. It returns
	 * null when decoding fails or runs out of memory.
	 */
	public static Bitmap loadBitmap(Context context,String filename,int w,int h)
	{
		BitmapFactory.Options mBitmapOptions=new BitmapFactory.Options();
		
		mBitmapOptions.inJustDecodeBounds=true;
		mBitmapOptions.inScaled=true;
		Bitmap bitmap=BitmapFactory.decodeFile(filename, mBitmapOptions);
			
		int imageWidth=mBitmapOptions.outWidth;
		int imageHeight=mBitmapOptions.outHeight;
		bitmap=null;
		boolean fitsOnScreen=(imageWidth <=w && imageHeight <=h);
		BitmapFactory.Options mBitmapOptions1=new BitmapFactory.Options();
		if (!fitsOnScreen)
		{
			int heightRatio=(int)Math.ceil(imageHeight/(float)h);
			int widthRatio=(int)Math.ceil(imageWidth/(float)w);
			if (heightRatio>widthRatio) mBitmapOptions1.inSampleSize=heightRatio;
			else
				mBitmapOptions1.inSampleSize=widthRatio;
			if (mBitmapOptions1.inSampleSize==0) mBitmapOptions1.inSampleSize=1;
		}
		mBitmapOptions1.inJustDecodeBounds=false;
		mBitmapOptions1.inDither=false;
		mBitmapOptions1.inScaled=false;
		mBitmapOptions1.inPreferredConfig=Bitmap.Config.ARGB_8888;

		try
		{
			bitmap=BitmapFactory.decodeFile(filename,mBitmapOptions1);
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
		// Saturation 0 maps each pixel to its luminance and leaves alpha as it was.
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
  
        Bitmap bmpGrayscale=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(bmpGrayscale);
        Paint paint=new Paint();
        ColorMatrix cm=new ColorMatrix();
        // Scales red by 1, green by 0.95*perc, blue by 0.82*perc and alpha by perc. For example,
        // perc 0.5 gives green 0.475, blue 0.41 and half opacity.
        cm.setScale(1f,.95f*perc,.82f*perc,1.0f*perc);
        ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(org,0,0,paint);
        return bmpGrayscale;
	}
}
