// Stands in for com.baoyz.swipemenulistview's SwipeMenuListView: a ListView whose rows slide left
// under the finger to show the buttons that the SwipeMenuCreator makes for them.
package com.baoyz.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private final int mSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuListener;
    private OnSwipeListener mSwipeListener;
    private OnMenuStateChangeListener mStateListener;
    // the row under the finger and the row whose menu is open
    private Row mRow, mOpen;
    private float mDownX, mDownY;
    private int mStartX;
    // mEat: the rest of the gesture goes to nobody
    private boolean mSwiping, mEat;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        mStateListener = listener;
    }

    public void smoothCloseMenu() {
        if (mOpen != null) settle(mOpen, false);
        setOpen(null);
        // a drag under way is dropped too
        if (mSwiping) {
            settle(mRow, false);
            mEat = true;
        }
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        mOpen = null;
        // An adapter set while no creator is set is used unwrapped, so its rows never get a menu,
        // even if a creator is set afterwards. The library's SwipeMenuListView wraps every adapter
        // and asks the creator when it makes a row.
        if (mMenuCreator == null) {
            super.setAdapter(adapter);
            return;
        }
        // each row is wrapped in a Row holding it and its menu
        super.setAdapter(new BaseAdapter() {
            public int getCount() { return adapter.getCount(); }
            public Object getItem(int p) { return adapter.getItem(p); }
            public long getItemId(int p) { return adapter.getItemId(p); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public int getItemViewType(int p) { return adapter.getItemViewType(p); }
            public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            public boolean isEnabled(int p) { return adapter.isEnabled(p); }
            public void registerDataSetObserver(DataSetObserver o) { adapter.registerDataSetObserver(o); }
            public void unregisterDataSetObserver(DataSetObserver o) { adapter.unregisterDataSetObserver(o); }

            public View getView(int p, View convertView, ViewGroup parent) {
                Row row = (Row) convertView;
                if (row == null) {
                    SwipeMenu menu = new SwipeMenu();
                    mMenuCreator.create(menu);
                    row = new Row(parent.getContext(), menu);
                }
                row.bind(p, adapter.getView(p, row.content, parent));
                return row;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                View child = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
                mRow = child instanceof Row ? (Row) child : null;
                mStartX = mRow == null ? 0 : mRow.getScrollX();
                // a touch beside the open menu only closes it
                mEat = mOpen != null && (mRow != mOpen || x < mOpen.getWidth() - mOpen.getScrollX());
                if (mEat) smoothCloseMenu();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mDownX);
                if (!mSwiping && !mEat && mRow != null && mRow.menuWidth > 0 && dx > mSlop && dx > Math.abs(y - mDownY)) {
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // the rows and the list drop their press
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    // With no OnSwipeListener set, a swipe throws NullPointerException here and
                    // again at onSwipeEnd. The library only calls the listener when one is set.
                    mSwipeListener.onSwipeStart(mRow.position);
                }
                if (mSwiping && !mEat) {
                    mRow.scrollTo(Math.max(0, Math.min(mRow.menuWidth, mStartX + (int) (mDownX - x))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean used = mEat || mSwiping;
                if (mSwiping) {
                    boolean open = !mEat && mRow.getScrollX() > mRow.menuWidth / 2;
                    settle(mRow, open);
                    setOpen(open ? mRow : null);
                    mSwipeListener.onSwipeEnd(mRow.position);
                }
                mEat = mSwiping = false;
                if (used) return true;
                break;
        }
        return mEat || mSwiping || super.dispatchTouchEvent(ev);
    }

    // tells the state listener of the menu that closes and the one that opens
    private void setOpen(Row row) {
        Row closed = mOpen;
        mOpen = row;
        if (mStateListener == null || closed == row) return;
        if (closed != null) mStateListener.onMenuClose(closed.position);
        if (row != null) mStateListener.onMenuOpen(row.position);
    }

    private void settle(Row row, boolean open) {
        ObjectAnimator.ofInt(row, "scrollX", open ? row.menuWidth : 0).setDuration(200).start();
    }

    // one list row: the adapter's view, and the menu buttons laid out to its right
    private class Row extends SwipeMenuLayout {
        final LinearLayout buttons;
        View content;
        int position, menuWidth;

        Row(Context context, final SwipeMenu menu) {
            super(context);
            buttons = new LinearLayout(context);
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                ImageView button = new ImageView(context);
                button.setBackground(item.background);
                button.setImageResource(item.icon);
                button.setScaleType(ImageView.ScaleType.CENTER);
                // a focusable child would stop the list's item clicks
                button.setFocusable(false);
                final int index = i;
                button.setOnClickListener(v -> {
                    // With no OnMenuItemClickListener set, tapping a menu button throws
                    // NullPointerException here. The library then skips the listener and closes
                    // the menu.
                    if (!mMenuListener.onMenuItemClick(position, menu, index)) smoothCloseMenu();
                });
                buttons.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
            }
            addView(buttons);
        }

        void bind(int position, View view) {
            this.position = position;
            if (view != content) {
                if (content != null) removeView(content);
                content = view;
                addView(view, 0);
            }
            scrollTo(0, 0);
            if (mOpen == this) setOpen(null);
        }

        @Override
        public boolean isOpen() {
            return mOpen == this;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
            int height = content.getMeasuredHeight();
            buttons.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            content.layout(0, 0, r - l, b - t);
            buttons.layout(r - l, 0, r - l + menuWidth, b - t);
        }
    }
}
