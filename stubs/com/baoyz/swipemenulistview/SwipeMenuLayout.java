// Stands in for com.baoyz.swipemenulistview's SwipeMenuLayout: one SwipeMenuListView row, the
// adapter's view with its menu buttons beside it.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.ViewGroup;

public abstract class SwipeMenuLayout extends ViewGroup {

    SwipeMenuLayout(Context context) {
        super(context);
    }

    // whether the row's menu is open, or opening at the end of a swipe
    public abstract boolean isOpen();
}
