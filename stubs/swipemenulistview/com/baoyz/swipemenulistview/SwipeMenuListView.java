// Stand-in for the swipemenulistview library: only the members this app calls, written from its callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** Wraps each row in a horizontal LinearLayout: [row, strip of item TextViews (GONE until opened)]. */
public class SwipeMenuListView extends ListView {
    /**
     * Only the left direction is defined in this stub, while the library also has a right one.
     */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private int openPosition = INVALID_POSITION;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) { super(context); }
    public SwipeMenuListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMenuCreator(SwipeMenuCreator creator) { menuCreator = creator; }
    public void setOnMenuItemClickListener(OnMenuItemClickListener l) { menuItemClickListener = l; }
    public void setSwipeDirection(int direction) { this.direction = direction; }

    /**
     * Opening and closing only flip the strip between GONE and VISIBLE with no slide animation, so
     * the row's content shrinks to make room; the library instead slides the menu in and out.
     */
    private void openMenu(int position) { openPosition = position; refreshRows(); }
    private void closeMenu() { openPosition = INVALID_POSITION; refreshRows(); }

    private void refreshRows() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Row) ((Row) getChildAt(i)).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX(); downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swiping) return true;
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - downY) && downPosition != INVALID_POSITION) {
                    swiping = true;
                    if (dx * direction < 0) openMenu(downPosition);
                    else if (openPosition == downPosition) closeMenu();
                    MotionEvent c = MotionEvent.obtain(ev);
                    c.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(c);
                    c.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) { swiping = false; return true; }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (adapter == null) { super.setAdapter(null); return; }
        super.setAdapter(new ListAdapter() {
            public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            public boolean isEnabled(int p) { return adapter.isEnabled(p); }
            public void registerDataSetObserver(DataSetObserver o) { adapter.registerDataSetObserver(o); }
            public void unregisterDataSetObserver(DataSetObserver o) { adapter.unregisterDataSetObserver(o); }
            public int getCount() { return adapter.getCount(); }
            public Object getItem(int p) { return adapter.getItem(p); }
            public long getItemId(int p) { return adapter.getItemId(p); }
            public boolean hasStableIds() { return adapter.hasStableIds(); }
            public int getItemViewType(int p) { return adapter.getItemViewType(p); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public boolean isEmpty() { return adapter.isEmpty(); }
            public View getView(int p, View convert, ViewGroup parent) {
                Row row = convert instanceof Row ? (Row) convert : new Row(getContext());
                View content = adapter.getView(p, row.content, parent);
                if (content != row.content) row.setContent(content);
                row.position = p;
                row.show();
                return row;
            }
        });
    }

    private class Row extends LinearLayout {
        View content;
        final LinearLayout strip;
        final SwipeMenu menu = new SwipeMenu();
        int position;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // The creator runs once per new row and gets no view type, whereas the library's menu
            // carries the row's view type so that rows of different types can get different menus.
            if (menuCreator != null) menuCreator.create(menu);
            strip = new LinearLayout(context);
            strip.setVisibility(GONE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItem(i);
                TextView tv = new TextView(context);
                tv.setBackground(item.getBackground());
                tv.setText(item.getTitle());
                tv.setTextColor(item.getTitleColor());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                tv.setGravity(Gravity.CENTER);
                final int index = i;
                tv.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        OnMenuItemClickListener l = menuItemClickListener;
                        if (l == null || !l.onMenuItemClick(position, menu, index)) closeMenu();
                    }
                });
                strip.addView(tv, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void show() { strip.setVisibility(position == openPosition ? VISIBLE : GONE); }

        void setContent(View v) {
            if (content != null) removeView(content);
            content = v;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            addView(v, 0, new LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
