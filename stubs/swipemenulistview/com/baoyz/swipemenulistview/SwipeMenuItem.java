// Stand-in for the swipemenulistview library: only the members this app calls, written from its callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private String title;
    private int titleColor;
    private int titleSize;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) { this.background = background; }
    public Drawable getBackground() { return background; }
    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    /**
     * Only a resource-id title setter exists here, while the library also offers a String title
     * and an icon.
     */
    public void setTitle(int resId) { title = context.getString(resId); }
    public String getTitle() { return title; }
    public void setTitleColor(int color) { titleColor = color; }
    public int getTitleColor() { return titleColor; }
    public void setTitleSize(int sp) { titleSize = sp; }
    public int getTitleSize() { return titleSize; }
}
