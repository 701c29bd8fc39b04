/*
 * A button that drops to half opacity while pressed, because each constructor installs the same
 * touch listener.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class HighlightButton extends AppCompatButton {

    public HighlightButton(Context context) {
        super(context);
        highlightHandler();
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightHandler();
    }

    public HighlightButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        highlightHandler();
    }

    private void highlightHandler() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                // Any action other than ACTION_DOWN, including MOVE, UP and CANCEL, restores full
                // opacity, so the dim lasts only until the next touch event.
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    button.setAlpha(1.0f);
                else
                    button.setAlpha(0.5f);
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });
    }
}
