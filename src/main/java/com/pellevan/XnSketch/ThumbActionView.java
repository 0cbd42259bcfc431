/*
 * Shows one thumbnail per effect of an ImageProcess in a horizontal list and reports taps and
 * selections by position. setThumbnail stores the source bitmap and a blank bitmap of the same
 * size. setImageProcess then builds the adapter filled with blank placeholders, attaches the
 * listeners and starts a background task. That task renders each effect from the source bitmap and
 * swaps each result into its slot on the UI thread. setThumbnail must therefore be called before
 * setImageProcess, or the placeholders and the rendering receive a null bitmap.
 */
package com.pellevan.XnSketch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevan.common.HorizontalListView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView {

	public interface OnActionSelectListener {
		void onActionSelected(int value);
	}

	public interface OnActionClickListener {
		void onActionClicked(int value);
	}

	/**
	 * Created by create(), so it stays null until setImageProcess has run; recycle() depends on it
	 * being set.
	 */
	private ImageAdapter mThumbAdapter;
	private Bitmap mBitmap;
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;
	/**
	 * Read by the background task while it renders; count() yields 0 while this is null, which
	 * gives an empty adapter.
	 */
	ImageProcess mImageProcess = null; 
	/**
	 * The adapter constructor reads this as the image of every placeholder, so its value at that
	 * moment is what blank slots show.
	 */
	private Bitmap mNullBitmap;

	public ThumbActionView(Context context) {
		super(context);
	}
	
	public ThumbActionView(Context con, AttributeSet attrs) {
        super(con, attrs);
	}
	
	/**
	 * Drops both bitmap references and empties the adapter list, so getCount returns 0 and
	 * setPhoto discards any results the task still delivers.
	 */
	public void recycle() {
		mBitmap = null;
		mThumbAdapter.clean();
		mNullBitmap = null;
	}
	
	private void create() {
		mThumbAdapter = new ImageAdapter(getContext());
		setAdapter(mThumbAdapter);
	    
	    setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView parent, View v, int position, long id){
	    		if(mOnActionClickListener != null)
	    			mOnActionClickListener.onActionClicked(position);
	    	}
		});
	    
	    setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setSelection(position);
				
				if(mOnActionSelectListener != null)
					mOnActionSelectListener.onActionSelected(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * A null bitmap is ignored and keeps the previous pair; RGB_565 holds the blank placeholder at
	 * two bytes per pixel.
	 */
	public void setThumbnail(Bitmap bm) {
		if(bm != null) {
			mBitmap = bm;
			mNullBitmap = Bitmap.createBitmap( bm.getWidth(), bm.getHeight(),
					Bitmap.Config.RGB_565);
		}
		
	}
	
	public void setOnActionClickListener(OnActionClickListener listener) {
		mOnActionClickListener = listener;
	}
	
	public void setOnActionSelectListener(OnActionSelectListener listener) {
		mOnActionSelectListener = listener;
	}
	
	/**
	 * Moves the selection one position higher and reports it as a click; with 5 items and position
	 * 2 selected, position 3 is selected and onActionClicked(3) fires, while at position 4 nothing
	 * happens.
	 */
	public void goPrevious() {
		if(getSelectedItemPosition() < getCount()-1) {
			int index = getSelectedItemPosition();
			setSelection(index+1, true);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
			if(mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index+1);
		}
	}
	
	/**
	 * Moves the selection one position lower in the same way: from 2 it selects 1 and reports 1,
	 * and at 0 nothing happens.
	 */
	public void goNext() {
		if(getSelectedItemPosition() > 0) {
			int index = getSelectedItemPosition();
			setSelection(index-1, true);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
			if(mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(index-1);
		}
	}
	
	private void loadImages() {
		new LoadImagesTask().execute();		
	}
	
	/**
	 * Runs on the UI thread through onProgressUpdate; each image goes into the slot named by its
	 * own index, not by its order in the array.
	 */
	private void addImage(LoadedImage... value) {
		for(LoadedImage image : value) {
			mThumbAdapter.setPhoto(image.getIndex(), image);
			mThumbAdapter.notifyDataSetChanged();
		 }		
	}

 public class ImageAdapter extends BaseAdapter {
		 private int mGalleryItemBackground;
		 private Context mContext;

		 private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
		 
		 public ImageAdapter(Context c) {
			 mContext = c;
			 // Only the first attribute of the Gallery1 styleable is read, as a resource id
			 // defaulting to 0; the TypedArray must be recycled after use.
			 TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery1);
			 mGalleryItemBackground = attr.getResourceId(0, 0);
			 attr.recycle();
			 // one placeholder per effect until its thumbnail is processed
			 for(int i=0; i<count(); i++)
				 mPhotos.add(new LoadedImage(i, mNullBitmap));				 
		 }
		 
		 public void clean() {
			 mPhotos = new ArrayList<LoadedImage>();
		 }
		 
		 /**
		  * Indices past the end of the list, for example after clean() emptied it, are silently
		  * dropped.
		  */
		 public void setPhoto(int idx, LoadedImage photo) {
			 if(idx < mPhotos.size())
				 mPhotos.set(idx, photo);
		 }

		 public int getCount() {
			 return mPhotos.size();
		 }

		 public Object getItem(int position) {
			 if(position >= mPhotos.size())
				 return null;
			 return mPhotos.get(position);
		 }

		 public long getItemId(int position) {
			 return position;
		 }

		 /**
		  * Reuses convertView when one is given; if binding throws, the row keeps whatever image
		  * and text the reused view already held.
		  */
		 public View getView(int position, View convertView, ViewGroup parent) {
			 
			 LayoutInflater inflater = LayoutInflater.from(mContext);
			 if(convertView == null) {
				 convertView = inflater.inflate(R.layout.thumbnail_item, parent, false);
			 }
			 try {
				 ((ImageView) convertView.findViewById(R.id.thumb)).setImageBitmap(mPhotos.get(position).getBitmap());
				 ((TextView) convertView.findViewById(R.id.thumb_text)).setText(mPhotos.get(position).getLabel());
			 } catch (Exception e) {
				 
			 }
			 return convertView;
		 }		
	 }
	 
	class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap thumbnail;
			// Bounded by the placeholder count, which equals count() at the time the adapter was
			// created.
			for(int i=0; i<mThumbAdapter.getCount(); i++) {
				thumbnail = null;
				// processThumbnail runs off the UI thread on the shared source bitmap; a null
				// result leaves that slot's blank placeholder in place.
				if(mImageProcess != null) {
					thumbnail = mImageProcess.processThumbnail( i, mBitmap,
							getContext().getResources());
				}
				// getLabel is reached only with a non-null thumbnail, which can only come from a
				// set mImageProcess.
				if(thumbnail != null)
					publishProgress(new LoadedImage(i, thumbnail, mImageProcess.getLabel(i)));
			}
			return null;
		}
		
		@Override
		public void onProgressUpdate(LoadedImage... value) {
			addImage( value );
		}
		
		@Override
		protected void onPostExecute(Object result) {
		}

	}
	 
	 /**
	  * Pairs an adapter slot index with its bitmap and label; placeholders carry no label, and the
	  * no-argument form marks the index as -1.
	  */
	 private static class LoadedImage {
			LoadedImage() {
				mIndex = -1;
				mBitmap = null;
			}

			LoadedImage(int index, Bitmap bitmap) {
				mIndex = index;
				mBitmap = bitmap;
			}
			
			LoadedImage(int index, Bitmap bitmap, String label) {
				mIndex = index;
				mBitmap = bitmap;
				mLabel = label;
			}
			
			public Bitmap getBitmap() {
				return mBitmap;
			}

			public int getIndex() {
				return mIndex;
			}

			public String getLabel() {
				return mLabel;
			}

			private int mIndex;
			private Bitmap mBitmap;
			private String mLabel;
		}	 

	// Image process interface	

		public void setImageProcess(ImageProcess process) {
			// Order matters: the processor must be set before create(), whose adapter sizes itself
			// from count(), and create() must come before loadImages(), whose task fills that
			// adapter; each call replaces the adapter and starts another task.
			mImageProcess = process;
			create();
			loadImages();
		}

		public ImageProcess imageProcess() {
			return mImageProcess;
		}
		
		private int count() {
			return mImageProcess != null ? mImageProcess.count() : 0;
		}
}
