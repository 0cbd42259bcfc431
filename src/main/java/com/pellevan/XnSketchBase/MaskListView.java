/*
 * Shows a horizontal strip of mask thumbnails and reports which one the user picks, by position,
 * to the optional click and select listeners. The adapter decodes each thumbnail from MASK_LIST,
 * clips it to a rounded rectangle and outlines the selected one, so every selection change is
 * followed by notifyDataSetChanged to redraw the outlines. The static loadBitmap turns the same
 * position into the full-size mask from MASKFILE_LIST.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pellevan.XnSketch.R;
import com.pellevan.common.HorizontalListView;

public class MaskListView extends HorizontalListView
{
	/**
	 * Thumbnail drawables in display order; the adapter's count comes from this array, and index 0
	 * is R.drawable.none.
	 */
	private static int [] MASK_LIST = {
		R.drawable.none, R.drawable.th_vignette, 
		R.drawable.th_mask1, R.drawable.th_mask2, R.drawable.th_mask3, R.drawable.th_mask4, R.drawable.th_mask5,
		R.drawable.th_mask6, R.drawable.th_mask7, R.drawable.th_mask8, R.drawable.th_mask9, R.drawable.th_mask10,
		R.drawable.th_maska, R.drawable.th_maskb, R.drawable.th_maskg, R.drawable.th_maskh,
		R.drawable.th_maskc, R.drawable.th_maskd, R.drawable.th_maski, R.drawable.th_maskj, 
		R.drawable.th_maske, R.drawable.th_maskf, R.drawable.th_maskk, R.drawable.th_maskl, 
		R.drawable.th_paint10, R.drawable.th_paint15, R.drawable.th_halftone2
	};
	
	/**
	 * Full-size masks for loadBitmap, in the same order as MASK_LIST (27 entries each) so a list
	 * position picks the matching file; a new mask goes into both arrays at the same index.
	 */
	private static int [] MASKFILE_LIST = {
		R.drawable.none, R.drawable.vignette, 
		R.drawable.mask1, R.drawable.mask2, R.drawable.mask3, R.drawable.mask4, R.drawable.mask5,
		R.drawable.mask6, R.drawable.mask7, R.drawable.mask8, R.drawable.mask9, R.drawable.mask10,
		R.drawable.maska, R.drawable.maskb, R.drawable.maskg, R.drawable.maskh,
		R.drawable.maskc, R.drawable.maskd, R.drawable.maski, R.drawable.maskj, 
		R.drawable.maske, R.drawable.maskf, R.drawable.maskk, R.drawable.maskl, 
		R.drawable.paint10, R.drawable.paint15, R.drawable.halftone2
	};	

	public interface OnActionClickListener
	{
		public abstract void onActionClicked(int position);
	}

	public interface OnActionSelectListener
	{
		public abstract void onActionSelected(int position);
	}

	private ImageAdapter mThumbAdapter;
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;

	public MaskListView(Context context)
	{
		super(context);
		create();
	}

	public MaskListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		create();
	}

	/**
	 * Called from both constructors, so every instance has its adapter and listeners before it is
	 * used.
	 */
	private void create()
    {
		mThumbAdapter = new ImageAdapter(getContext());
		setAdapter(mThumbAdapter);

        setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id)
			{
				if (mOnActionClickListener != null)
				{
					mOnActionClickListener.onActionClicked(position);
				}
			}
        });

        setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Selection is pushed back into the list and the adapter refreshed because getView
				// picks the outlined item by comparing each position with getSelectedItemPosition.
				setSelection(position);

				((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
				if (mOnActionSelectListener != null)
				{
					mOnActionSelectListener.onActionSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
    }

    public void setOnActionClickListener(OnActionClickListener l)
    {
    	mOnActionClickListener = l;
    }

	public void setOnActionSelectListener(OnActionSelectListener l)
	{
		mOnActionSelectListener  = l;
	}

    /**
     * Selects position + 1 and reports it to the click listener, not the select listener; with 27
     * masks and item 26 selected nothing happens.
     */
    public void goPrevious()
    {
    	if (getSelectedItemPosition() < getCount()-1)
    	{
    		int position = getSelectedItemPosition()+1;
        	setSelection(position, true);

        	((BaseAdapter) getAdapter()).notifyDataSetChanged();

        	if (mOnActionClickListener != null)
        	{
        		mOnActionClickListener.onActionClicked(position);
        	}
    	}
    }

    /**
     * Selects position - 1 and reports it to the click listener; at position 0 nothing happens.
     */
    public void goNext()
    {
    	if (getSelectedItemPosition() > 0)
    	{
    		int position = getSelectedItemPosition()-1;
        	setSelection(position, true);

        	((BaseAdapter) getAdapter()).notifyDataSetChanged();

        	if (mOnActionClickListener != null)
        	{
        		mOnActionClickListener.onActionClicked(position);
        	}
    	}
    }

    public class ImageAdapter extends BaseAdapter
	{
    	private Context mContext;

		public ImageAdapter(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			return MASK_LIST.length;
		}

		public Object getItem(int position)
		{
			if (position >= MASK_LIST.length) return null;
			return MASK_LIST[position];
		}

		public Bitmap processThumbnail(int position, boolean selected)
		{
			// Decoded afresh on every getView call; the source is recycled at the end since only
			// the composited copy is returned.
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), MASK_LIST[position]);
			Bitmap dstBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
			Paint paint = new Paint();

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            // Corner radius is width/16 in integer division with a floor of 4: a 100 px thumbnail
            // gives 6, a 48 px one gives 3, raised to 4.
            float round = bitmap.getWidth()/16;
            if (round < 4) round = 4;

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, round, round, paint);
            // The grey rounded rectangle serves only as a shape: with SRC_IN the thumbnail is kept
            // where that shape was drawn, so its corners come out transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, null, rect, paint);

        	if (selected)
	    	{
		    	paint.setColor(0xfff1aa00);
		    	paint.setStrokeWidth(5.0f);
		    	// The paint still carries SRC_IN, so the outline shows only where the canvas
		    	// already holds non-transparent pixels.
		    	paint.setStyle(Paint.Style.STROKE);

		    	canvas.drawRoundRect(rectF, round, round, paint);
	    	}

			bitmap.recycle();
			return dstBitmap;
		}

		public Bitmap processThumbnail2(int position, boolean selected)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), MASK_LIST[position]);

			return bitmap;
		}

		// inflate or reuse the item view and fill it with the thumbnail
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			LayoutInflater vi = LayoutInflater.from(mContext);
			if (v == null)
			{
				v = vi.inflate(R.layout.thumbnail_item, parent, false);
			}

            // Any failure, such as a decode error, is swallowed and the image view keeps what it
            // held, which for a reused view is an earlier thumbnail.
            try
            {
				ImageView imageView = v.findViewById(R.id.thumb);
            	Bitmap bitmap = processThumbnail(position, position == getSelectedItemPosition());
            	imageView.setImageBitmap(bitmap);
            } catch (Exception e) {}

			return v;
		}

		public long getItemId(int position)
		{
			return position;
		}
	}

    /**
     * An index outside MASKFILE_LIST or running out of memory yields null instead of throwing, so
     * callers must check for null.
     */
    static public Bitmap loadBitmap(Context context, int position)
    {
    	try {
	    	return BitmapFactory.decodeResource(context.getResources(), MASKFILE_LIST[position]);
    	} catch (Exception e) {
    		return null;
    	} catch (OutOfMemoryError e) {
    		return null;
    	}
    }

    static public boolean isPro(int position)
    {
		return false;
    }
}
