/*
 * Stands in for com.lukedeighton.wheelview.adapter.WheelArrayAdapter of the wheel view library
 * (served by no registry): a small working replacement written from the app's calls.
 */
package com.lukedeighton.wheelview.adapter;

import android.graphics.drawable.Drawable;

import java.util.List;

/** Holds the wheel's items; a subclass gives the drawable shown for each position. */
public abstract class WheelArrayAdapter<T> {

    private final List<T> items;

    public WheelArrayAdapter(List<T> items) {
        this.items = items;
    }

    public abstract Drawable getDrawable(int position);

    public int getCount() {
        return items.size();
    }
}
