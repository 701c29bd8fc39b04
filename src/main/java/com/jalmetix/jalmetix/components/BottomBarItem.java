/*
 * Builds one equal-width cell of a horizontal bottom bar from a sidebar item model. The
 * three-argument constructor inflates the item layout into this view, sets the title and icon,
 * fixes its own layout params and registers itself as its own touch listener. A touch-down passes
 * the model to the flow logic's bottom bar delegate, if one is set, so the bar's fragment handles
 * the tap.
 */
package com.jalmetix.jalmetix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetix.fragments.main_fragments.BottomBarFragment;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;

public class BottomBarItem extends LinearLayout implements View.OnTouchListener {
    /**
     * Model shown by this cell. It stays null when the view is built through the two-argument
     * constructor, which also skips inflation; a tap then passes null to the delegate.
     */
    SidebarItemModel _item;

    public BottomBarItem(Context context) {
        // Delegates with a null item, so the layout is inflated but no title or icon is set.
        this(context, null, null);
    }

    public BottomBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarItem(Context context, AttributeSet attrs, SidebarItemModel item) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) layoutInflater.inflate(R.layout.bottom_bar_item, this, true);

        _item = item;
        Integer topMargin = 5;

        if (_item != null) {
            TextView titleTV;

            titleTV = (TextView) findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);

            Integer imageResourceId = BottomBarFragment.getSidebarItemIcon(_item.iconID);
            // A null or zero resource id means the item has no icon. INVISIBLE rather than GONE
            // keeps the image's space in the layout.
            if (imageResourceId != null && imageResourceId != 0) {
                findViewById(R.id.imageIV).setVisibility(View.VISIBLE);
                Base.setImageDrawableForID(this, R.id.imageIV, imageResourceId);
            } else findViewById(R.id.imageIV).setVisibility(View.INVISIBLE);

            // Action ids below -2 get an empty title and a top margin of 10 instead of 5;
            // setMargins takes pixels, not dp.
            if (_item.actionID < -2) {
                topMargin = 10;
                titleTV.setText("");
            } else {
                titleTV.setText(_item.langLabel());
            }

        }

        // Width 0 with weight 1 makes every cell take an equal share of the bar's width; the
        // height is 44 dp converted to pixels.
        LayoutParams layoutParams = new LayoutParams(0, Base.dpToPx(44), 1);
        layoutParams.setMargins(0, topMargin, 0, 0);
        setLayoutParams(layoutParams);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (FlowLogic.shared().bottomBarFragmentDelegate != null)
                    FlowLogic.shared().bottomBarFragmentDelegate.menuItemTapped(_item);
                break;
            default:
                v.setAlpha(1f);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
