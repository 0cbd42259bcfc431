/*
 * Toggle button that draws its android:button drawable centred in the view instead of at the side.
 * The constructor pulls that drawable out of the styled attributes and replaces the framework
 * button drawable with a transparent one. onDraw paints the saved drawable at its intrinsic size
 * over the normal background and text, in the button's current state.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.pellevan.XnSketch.R;

public class CenteredToggleImageButton extends ToggleButton {

    private Drawable mImage;

	public CenteredToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        mImage = a.getDrawable(R.styleable.CompoundButton_android_button);
        a.recycle();
        // Clears the stock button drawable so only the centred copy is visible.
        setButtonDrawable(android.R.color.transparent);
	}

	@Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mImage != null) {
            // Copies the checked and pressed states so a selector drawable shows the matching
            // image.
            mImage.setState(getDrawableState());

            final int height = mImage.getIntrinsicHeight();
            final int width = mImage.getIntrinsicWidth();

            // Center the drawable inside the button
            int left = (int) ((getWidth() - width) * 0.5f + 0.5f);
            int top = (int) ((getHeight() - height) * 0.5f + 0.5f);

            mImage.setBounds(left, top, left + width, top + height);
            mImage.draw(canvas);
        }
	}
}
