/*
 * A horizontal LinearLayout that fills itself from the toolbar layout resource.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pellevan.XnSketch.R;

public class MyToolbar extends LinearLayout {
        /**
         * This constructor neither sets orientation nor inflates the layout, so a toolbar built
         * this way starts empty.
         */
        public MyToolbar(Context context) {
                super(context);
        }

        public MyToolbar(Context context, AttributeSet attrs) {
                super(context, attrs);
                setOrientation(HORIZONTAL);

                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(R.layout.toolbar, this);
        }
}
