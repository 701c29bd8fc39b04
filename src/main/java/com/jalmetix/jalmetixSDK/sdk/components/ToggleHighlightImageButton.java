/*
 * A toggle image button that flips its selected state, and with it its image, when a finger
 * touches down rather than on release.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ToggleHighlightImageButton extends ToggleImageButton {
    public ToggleHighlightImageButton(Context context) {
        super(context);
        highlightHandler();
    }

    public ToggleHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightHandler();
    }

    public ToggleHighlightImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        highlightHandler();
    }

    private void highlightHandler() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                // Only ACTION_DOWN toggles, so each tap flips the state once, and returning false
                // still lets click listeners receive the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    toggle();
                return false;
            }
        });
    }
}
