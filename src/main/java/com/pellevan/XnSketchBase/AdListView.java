/*
 * Shows a horizontal strip of promotional thumbnails. A fixed drawable table feeds an inner
 * adapter. A tap on a position builds a store view intent for the package name at that same
 * position and hands it to a registered listener instead of starting it. The two arrays are read
 * in parallel by position, so they must keep the same length and order, and the item count comes
 * from the thumbnail array alone. init() wires the adapter and item listeners once, while the
 * action listener is read at tap time and so may be set before or after.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pellevan.XnSketch.R;
import com.pellevan.common.HorizontalListView;

public class AdListView extends HorizontalListView {

    /**
     * Drawable for each slot; its length is the item count, and entry i pairs with PACKAGE_ID[i].
     */
    private final int THUMBNAIL_ID[] = { R.drawable.ad_gifme, R.drawable.ad_blackcam, R.drawable.ad_xninstant,
                                         R.drawable.ad_xnretro, R.drawable.ad_xnbooth, R.drawable.ad_xnexpress };
    private final String PACKAGE_ID[] = { "com.pellevan.XnGif", "com.pellevan.XnBlackCam", "com.pellevan.XnInstant",
                                          "com.pellevan.XnRetro", "com.pellevan.XnBooth", "com.pellevan.XnExpress" };

    /**
     * Callback that receives the built intent together with the package it targets, leaving the
     * caller to decide how to launch it.
     */
    public interface OnActionClickListener {
        void onStartIntent(final String packageID, final Intent intent);
    }

    public AdListView(Context context) {
        super(context);
        init();
    }

    public AdListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private OnActionClickListener mOnActionClickListener;

    public void init() {
        // Repeated calls, from either constructor or from outside, keep the first adapter and
        // listeners; mAdapter is inherited from HorizontalListView.
        if (mAdapter != null) return;

        setAdapter(new AdThumbnailAdapter(getContext()));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Uri uri = Uri.parse("market://details?id=" + PACKAGE_ID[position]);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                // With no listener registered the tap is dropped silently.
                if (intent != null && mOnActionClickListener != null)
                    mOnActionClickListener.onStartIntent(PACKAGE_ID[position], intent);
            }
        });
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setOnActionClickListener(OnActionClickListener l) {
        mOnActionClickListener = l;
    }

    public class AdThumbnailAdapter extends BaseAdapter {

        private Context mContext;

        public AdThumbnailAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return THUMBNAIL_ID.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed as objects; the id is the position and the image is looked up
            // by position in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);

            View view;
            // Reuses a recycled row when one is given, inflating ad_layout_item only for new rows.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.ad_layout_item, parent, false);
            } else {
                view = convertView;
            }

            // Any failure finding the thumb view or setting the drawable is swallowed, so the row
            // comes back with whatever image it already had.
            try {
                ImageView imageView = view.findViewById(R.id.thumb);
                imageView.setImageResource(THUMBNAIL_ID[position]);
            } catch (Exception e) {
            }
            return view;
        }
    }
}
