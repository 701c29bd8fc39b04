package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;

/**
 * State flags change at once on the calling thread. Drawable changes are posted to the main
 * looper, so these setters can be called off the UI thread.
 */
public class IndoorMapSpot extends AppCompatImageButton {
    public MapSpotModel spot;

    /**
     * Whether or not this button is currently representing an active state
     */
    private Boolean _active = false;

    /**
     * Whether or not this button is currently representing an lost state
     */
    private Boolean _lost = false;

    /**
     * Whether or not this button is currently representing a content or none state
     */
    private Boolean _content = false;

    private Context _context = null;
    private Handler _mainHandler = new Handler(Looper.getMainLooper());

    public IndoorMapSpot(Context context) {
        super(context);
        _context = context;
    }

    public IndoorMapSpot(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public IndoorMapSpot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    public Boolean isActive() {
        return _active;
    }

    public Boolean isLost() {
        return _lost;
    }

    public Boolean isContent() {
        return _content;
    }

    /**
     * Sets this button as being bound to an active state.
     * @param withActivity Whether or not there is activity currently happening at this location.
     * @param isRecent Whether or not the last activity at this location is recent.
     */
    public void setActive(final Boolean withActivity, final Boolean isRecent) {
        // Once marked as content, the spot ignores all activity updates.
        if (_content) return;

        // Goes from inactive to active as soon as there is activity.
        if(!_active && withActivity) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundResource(R.drawable.map_icons_spot_active);
                }
            });
            _active = true;
            _lost = false;
        } else if (!isRecent && _active && !withActivity) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundResource(R.drawable.map_icons_spot_lost);
                }
            });
            _lost = true;
            _active = false;
        } else if ((isRecent || _lost) && !withActivity) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBackgroundResource(R.drawable.map_icons_spot_normal);
                }
            });
            _lost = false;
            _active = false;
        }
    }

    /**
     * Marks this button as a content spot; later active state changes are ignored.
     */
    public void setAsContentSpot() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundResource(R.drawable.map_icons_spot_content);
            }
        });
        _active = false;
        _lost = false;
        _content = true;
    }
}
