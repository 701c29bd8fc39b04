/*
 * An image button whose image follows its selected state: setSelected shows selectedImageResID
 * when selected and imageResID otherwise, and toggle inverts the current state.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ToggleImageButton extends AppCompatImageButton {
    /**
     * Both IDs start at 0 and are read on every setSelected call, so assign them before toggling.
     */
    public int selectedImageResID = 0;
    public int imageResID = 0;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void toggle() {
        setSelected(!isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected)
            setImageResource(selectedImageResID);
        else
            setImageResource(imageResID);
    }
}
