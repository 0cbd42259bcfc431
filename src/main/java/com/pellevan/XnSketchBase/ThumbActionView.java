/*
 * Shows a horizontal strip of previews of one bitmap, each rendered by an ImageProcess with its
 * label, and reports picks by position. Nothing is wired until setImageProcess runs create, which
 * installs the adapter and listeners; setThumbnail supplies the source bitmap every item is
 * rendered from. Item count and labels come from the ImageProcess, and the selected item gets an
 * orange outline, so selection changes call notifyDataSetChanged to redraw it.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevan.XnSketch.ImageProcess;
import com.pellevan.XnSketch.R;
import com.pellevan.common.HorizontalListView;

public class ThumbActionView extends HorizontalListView
{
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
	/**
	 * Null until setImageProcess; while null the list reports zero items.
	 */
	ImageProcess mImageProcess = null;
	private Bitmap mBitmap;
	private Bitmap mNullBitmap;

	public ThumbActionView(Context context)
	{
		super(context);
	}

	public ThumbActionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Only drops the references; Bitmap.recycle is not called, so the bitmaps stay usable by
	 * anyone else holding them.
	 */
	public void recycle()
	{
		mBitmap = null;
		mNullBitmap = null;
	}

	/**
	 * Runs on every setImageProcess call, so each call replaces the adapter with a new one and
	 * re-registers both listeners.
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

	/**
	 * A null bitmap is ignored and the earlier one kept; the adapter is not notified here, so
	 * items already shown are not re-rendered by this call.
	 */
	public void setThumbnail(Bitmap bitmap)
	{
		if (bitmap == null) return;
		mBitmap = bitmap;
		mNullBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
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
     * Selects position + 1 and reports it to the click listener; on the last item nothing happens.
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
			return count();
		}

		public Object getItem(int position)
		{
			if (position >= count()) return null;
			return mImageProcess.getLabel(position);
		}

		/**
		 * An unselected item gets the input back as the same object; a selected one gets a new
		 * ARGB_8888 copy with the outline, and the input is not recycled.
		 */
		public Bitmap processThumbnail(Bitmap bitmap, boolean selected)
		{
			if (!selected)
			{
				return bitmap;
			}

			Bitmap dstBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
			Paint paint = new Paint();

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            // Corner radius is width/16 in integer division, at least 4: 100 px gives 6, 48 px
            // gives 3, raised to 4.
            float round = bitmap.getWidth()/16;
            if (round < 4) round = 4;

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            canvas.drawBitmap(bitmap, null, rect, paint);

        	if (selected)
	    	{
		    	paint.setColor(0xfff1aa00);
		    	paint.setStrokeWidth(5.0f);
		    	paint.setStyle(Paint.Style.STROKE);

		    	canvas.drawRoundRect(rectF, round, round, paint);
	    	}

			return dstBitmap;
		}

		// inflate or reuse the item view and fill it with the thumbnail and label
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			LayoutInflater vi = LayoutInflater.from(mContext);
			if (v == null)
			{
				v = vi.inflate(R.layout.thumbnail_item, parent, false);
			}

            try
            {
				ImageView imageView = v.findViewById(R.id.thumb);
				TextView  textView = v.findViewById(R.id.thumb_text);

            	// Each call renders afresh from mBitmap; with no ImageProcess set, or on any
            	// failure, the exception is swallowed and a reused view keeps its old image and
            	// label.
            	Bitmap bitmap = mImageProcess.processThumbnail(position, mBitmap, getContext().getResources());

            	imageView.setImageBitmap(processThumbnail(bitmap, position == getSelectedItemPosition()));
            	textView.setText(mImageProcess.getLabel(position));
            } catch (Exception e) {}

			return v;
		}

		public long getItemId(int position)
		{
			return position;
		}
	}


    /**
     * Must be called before the list shows anything, since it is the only caller of create.
     */
    public void setImageProcess(ImageProcess imageProcess)
    {
    	mImageProcess = imageProcess;
    	create();
    }

    public ImageProcess imageProcess()
    {
    	return mImageProcess;
    }

    /**
     * Falls back to 0 items, so getItem returns null for every position until an ImageProcess is
     * set.
     */
    private int count()
    {
    	if (mImageProcess != null)
    	{
    		return mImageProcess.count();
    	}
    	return 0;
    }
}
