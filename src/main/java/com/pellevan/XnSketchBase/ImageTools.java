/*
 * Static bitmap helpers for cropping, scaling, loading and color-filtering images. Each transform
 * allocates a new ARGB_8888 bitmap and draws the source into it through a Matrix or a
 * color-filtering Paint on a Canvas. The three loadBitmap variants share a two-pass decode: a
 * bounds-only pass reads the image size, then a second decode uses an inSampleSize chosen so the
 * result fits inside w_scr by h_scr. The Uri variant also asks getOrientation for a rotation and
 * applies it after decoding.
 */
package com.pellevan.XnSketchBase;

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
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

public class ImageTools {

	/**
	 * The area holds fractions of the bitmap size, not pixels; e.g. area (0.25, 0.5, 0.75, 1.0) on
	 * a 400x200 bitmap gives w=200, h=100, x=100, y=100, and translating by (-100, -100) puts that
	 * region at the origin of the new bitmap. An area that is empty after truncation makes
	 * createBitmap throw.
	 */
	public static Bitmap cropImage(Bitmap bm, RectF area) {
		
		Matrix matrix = new Matrix();
		matrix.reset();
		int w = (int) (area.width() * bm.getWidth());
		int h = (int) (area.height() * bm.getHeight());
		int x = (int) (area.left * bm.getWidth());
		int y = (int) (area.top * bm.getHeight());
		
		matrix.postTranslate(-x, -y);
		
		Bitmap bmNew = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(bmNew);
		canvas.drawBitmap(bm, matrix, null);
		
		return bmNew;
	}
	
	/// ImageView.ScaleType.MATRIX, CENTER, CENTER_CROP, CENTER_INSIDE, FIT_CENTER, FIT_END, FIT_START, FIT_XY;
	public static Bitmap scaleImage(Bitmap bm, int w_ref, int h_ref, ImageView.ScaleType type) {

		Matrix matrix = new Matrix();
		RectF  tempSrc = new RectF();
		RectF  tempDst = new RectF();
		
		if (bm == null)
			return null;
		matrix.reset();
			
		float scale;
		float dx = 0, dy = 0;
		int w = bm.getWidth();
		int h = bm.getHeight();
		
		switch (type) {
		case CENTER_CROP:
			// Compares aspect ratios by cross-multiplying, with no division; e.g. 400x200 into
			// 100x100 gives 40000 > 20000, so scale = 0.5 and dx = (100 - 200) / 2 = -50, cutting
			// 50 pixels from each side.
			if (w*h_ref > w_ref*h) {
				scale = (float) h_ref / h;
				dx = (w_ref - w*scale) * 0.5f;
			} else {
				scale = (float) w_ref / w;
				dy = (h_ref - h * scale) * 0.5f;
			}
			matrix.setScale(scale, scale);
			matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));			
			break;
			
		case CENTER:
			// No scaling here: a source larger than the target is clipped evenly on both sides.
			dx = (int) ((w_ref - w) * 0.5f + 0.5f);
			dy = (int) ((h_ref - h) * 0.5f + 0.5f);
			matrix.setTranslate(dx, dy);
			break;
			
		case CENTER_INSIDE:
			// Never enlarges: a source that already fits keeps scale 1 and is only centered.
			if (w <= w_ref && h <= h_ref) {
				scale = 1.0f;
			} else {
				scale = Math.min((float) w_ref / (float) w, (float) h_ref / (float) h);
			}
			dx = (int) ((w_ref - w * scale) * 0.5f + 0.5f);
			dy = (int) ((h_ref - h * scale) * 0.5f + 0.5f);
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
			break;
			
		case FIT_CENTER:
			// the output bitmap takes the aspect ratio of the source
			int nw = w * h_ref / h;
			if (nw > w_ref) {
				h_ref = h * w_ref / w;
			} else {
				w_ref = nw;
			}
			scale = (float) w_ref / w;

			dx = (int) ((w_ref - w * scale) * 0.5f + 0.5f);
			dy = (int) ((h_ref - h * scale) * 0.5f + 0.5f);
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
			break;
			
		// MATRIX, FIT_START and FIT_END also land here, so all of them stretch to fill the target
		// without keeping the aspect ratio.
		case FIT_XY:
		case FIT_START:
		case FIT_END:
		default:
			tempSrc.set(0, 0, w, h);
			tempDst.set(0, 0, w_ref, h_ref);
			matrix.setRectToRect(tempSrc, tempDst, Matrix.ScaleToFit.FILL);
			break;
		}

		// Output size is the requested box, except under FIT_CENTER, where one side was shrunk
		// above.
		Bitmap bmNew = Bitmap.createBitmap(w_ref, h_ref, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmNew);
		canvas.drawBitmap(bm, matrix, null);

		return bmNew;
	}


	/**
	 * Returns the MediaStore ORIENTATION value in degrees, 0 when there is no cursor or the query
	 * throws, and -1 when the row count is not exactly one; loadBitmap rotates only for values
	 * above 0.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		
	    Cursor cursor = null;
	    int orientation;
	    try {
		    cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
	    	if (cursor == null) {
	    		orientation = 0;
	    	} else if (cursor.getCount() != 1) {
	    		orientation = -1;
	    	} else {
	    		cursor.moveToFirst();
	    		orientation = cursor.getInt(0);
	    	}
    	} catch (Exception e) {
    		orientation = 0;
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
	    return orientation;
	}
	
	
	public static Bitmap loadBitmap(Context context, Uri uri, int w_scr, int h_scr) {
		Bitmap bm;
		
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		boundsOptions.inScaled = true;				
		bm = null;
		// The bounds pass returns no bitmap and consumes the stream, so the second pass below
		// opens a fresh stream.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			bm = BitmapFactory.decodeStream(in, null, boundsOptions);
		} catch (Exception e2) {
			return bm;
		}
		
		int w = boundsOptions.outWidth;
		int h = boundsOptions.outHeight;
		boolean loadfull = true;
		
		if (w > w_scr || h > h_scr) {
			loadfull = false;
		}	
		
		BitmapFactory.Options opt = new BitmapFactory.Options();			
		if (loadfull == false) {
			// The larger ceiling ratio wins; e.g. 4000x3000 into 1080x1920 gives ratio1 = 2 and
			// ratio2 = 4, so inSampleSize = 4.
			int ratio1 = (int)Math.ceil((float)h/(float)h_scr);
			int ratio2 = (int)Math.ceil((float)w/(float)w_scr);
			if (ratio1 > ratio2)
				opt.inSampleSize = ratio1;
			else
				opt.inSampleSize = ratio2;
			Log.d("PelleVan", "SCALE " + w + " " + h + " / " + w_scr + " " + h_scr + " => " + opt.inSampleSize);
		}
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		opt.inScaled = false;			
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// Out-of-memory and other decode failures are swallowed and leave bm null.
			bm = BitmapFactory.decodeStream(in, null, opt);
		} catch (OutOfMemoryError e1) {
		} catch (Exception e2) {
		}
		
		{
			int orientation = getOrientation(context, uri);
			// Rotation uses filtering, and the unrotated bitmap is recycled only after the copy
			// succeeds; on failure bm stays unrotated.
			if (orientation > 0) {
				Log.d("PelleVan", "ORIENT " + orientation);
				try {
					Matrix mat = new Matrix();
					mat.postRotate(orientation);
					Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
					bm.recycle();
					bm = nbm;
				
				} catch (OutOfMemoryError e) {
				} catch (Exception e2) {
				}				
			} else if (bm != null && bm.getConfig() != Bitmap.Config.ARGB_8888) { 
				Bitmap b = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
		         
				Matrix paintMatrix = new Matrix();
				c.drawBitmap(bm, paintMatrix, null);
				bm.recycle();
				bm = b;
			}
		}
		
		return bm;
	}	

	public static Bitmap loadBitmap(InputStream is, int w_scr, int h_scr, boolean in_grey) {
		Bitmap bm;
		
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		boundsOptions.inScaled = true;				
		// The same stream is decoded twice, so the second pass depends on the reset below; if
		// reset fails, the error is ignored and decoding continues from the current stream
		// position.
		bm = BitmapFactory.decodeStream(is, null, boundsOptions);
		
		int w = boundsOptions.outWidth;
		int h = boundsOptions.outHeight;
		boolean loadfull = true;
		
		if (w > w_scr || h > h_scr) {
			loadfull = false;
		}	
		
		BitmapFactory.Options opt = new BitmapFactory.Options();			
		if (loadfull == false) {
			int ratio1 = (int)Math.ceil((float)h/(float)h_scr);
			int ratio2 = (int)Math.ceil((float)w/(float)w_scr);
			if (ratio1 > ratio2)
				opt.inSampleSize = ratio1;
			else
				opt.inSampleSize = ratio2;
			// Keeps inSampleSize at least 1.
			if (opt.inSampleSize == 0)
			    opt.inSampleSize = 1;
		}
		
		try {
			is.reset();
		} catch (Exception e) {
		}
		
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		opt.inScaled = false;			
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		bm = null;
		try {
			bm = BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
		}

		if (bm != null)
			Log.d("pellevan", " " + bm.getWidth() + " " + bm.getHeight() + " " + bm.getRowBytes());		
		return bm;
	}	

	public static Bitmap loadBitmap(Context context, String filename, int w_scr, int h_scr) {
		Bitmap bm;
		
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		boundsOptions.inScaled = true;				
		// decodeFile reopens the file on each call, so unlike the stream variant it needs no reset
		// between passes.
		BitmapFactory.decodeFile(filename, boundsOptions);
		
		int w = boundsOptions.outWidth;
		int h = boundsOptions.outHeight;
		boolean loadfull = true;
		
		if (w > w_scr || h > h_scr) {
			loadfull = false;
		}	
		
		BitmapFactory.Options opt = new BitmapFactory.Options();			
		if (loadfull == false) {
			int ratio1 = (int)Math.ceil((float)h/(float)h_scr);
			int ratio2 = (int)Math.ceil((float)w/(float)w_scr);
			if (ratio1 > ratio2)
				opt.inSampleSize = ratio1;
			else
				opt.inSampleSize = ratio2;
			if (opt.inSampleSize == 0)
			    opt.inSampleSize = 1;
		}
		
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		opt.inScaled = false;			
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		bm = null;
		try {
			bm = BitmapFactory.decodeFile(filename, opt);
		} catch (OutOfMemoryError e) {
		}
				
		return bm;
	}	

	public static Bitmap toGrayscale(Bitmap org) {
		int height = org.getHeight();
	    int width = org.getWidth();        
	    
	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    
	    ColorMatrix cm = new ColorMatrix();
	    // Saturation 0 maps every pixel to its luminance-weighted gray.
	    cm.setSaturation(0);
	    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(filter);
	    c.drawBitmap(org, 0, 0, paint);
	    
		return bmpGrayscale;
	}

	public static Bitmap toSepia(Bitmap org, float perc) {
		int height = org.getHeight();
	    int width = org.getWidth();        

	    Bitmap bmpSepia = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpSepia);
	    Paint paint = new Paint();
	    
	    ColorMatrix cm = new ColorMatrix();
	    // Red is untouched while green, blue and alpha are multiplied by 0.95, 0.82 and 1.0 times
	    // perc, so perc = 1 gives an opaque warm tint and perc = 0 zeroes green, blue and alpha.
	    cm.setScale(1, .95f*perc, .82f*perc, 1f*perc);
	    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(filter);
	    c.drawBitmap(org, 0, 0, paint);
	    
		return bmpSepia;
	}	
	
	
}
