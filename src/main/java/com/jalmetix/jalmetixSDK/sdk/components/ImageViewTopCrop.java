/*
 * An image view that scales its drawable to cover the whole frame while keeping its top-left
 * corner at the origin. Any overflow is therefore cropped at the bottom and right, and the MATRIX
 * scale type lets the custom matrix take effect.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewTopCrop extends AppCompatImageView {
    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ImageViewTopCrop(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (!this.isInEditMode() && getDrawable() != null){
            final float frameWidth  = r - l;
            final float frameHeight = b - t;

            final float intrinsicWidth  = getDrawable().getIntrinsicWidth();
            final float intrinsicHeight = getDrawable().getIntrinsicHeight();

            final float scaleX = frameWidth  / intrinsicWidth;
            final float scaleY = frameHeight / intrinsicHeight;
            // The larger ratio covers the frame; for example, a 300x100 frame with a 100x100 image
            // gives 3 and 1, so scaling by 3 crops 200 pixels off the bottom.
            final float scaleMax = Math.max(scaleX, scaleY);
            final Matrix matrix = getImageMatrix();
            matrix.setScale(scaleMax, scaleMax, 0, 0);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
