/*
 * An image view that scales its drawable to cover the whole frame and anchors it to the bottom
 * edge. Overflow is cropped at the top and split evenly between the sides, and the matrix is
 * recomputed on every frame change.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewBottomCrop extends AppCompatImageView {
    public ImageViewBottomCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ImageViewBottomCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ImageViewBottomCrop(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (!this.isInEditMode() && getDrawable() != null){
            float frameWidth  = r - l;
            float frameHeight = b - t;

            float intrinsicWidth  = getDrawable().getIntrinsicWidth();
            float intrinsicHeight = getDrawable().getIntrinsicHeight();

            float scaleX = frameWidth  / intrinsicWidth;
            float scaleY = frameHeight / intrinsicHeight;
            // The larger ratio makes the image cover the frame; for example, a 100x200 frame with
            // a 200x200 image gives 0.5 and 1.0, so 1.0 is used.
            float scaleMax = Math.max(scaleX, scaleY);
            Matrix matrix = getImageMatrix();
            matrix.setScale(scaleMax, scaleMax, 0, 0);
            // This shifts the image up by the overflow; for example, a scaled height of 300 in a
            // 200 frame gives -100, which lines up the bottoms.
            float translationY = frameHeight - intrinsicHeight * scaleMax;
            matrix.postTranslate((frameWidth - (intrinsicWidth * scaleMax)) / 2, translationY);
            setImageMatrix(matrix);
        }

        return super.setFrame(l, t, r, b);
    }
}
