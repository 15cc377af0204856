/*
 * Stands in for com.lukedeighton.wheelview.WheelView of the wheel view library (served by no
 * registry): a small working replacement written from the app's calls (AlarmUpdataTimeActivitry).
 */
package com.lukedeighton.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lukedeighton.wheelview.adapter.WheelArrayAdapter;

/**
 * Shows the adapter's drawables around a circle, the selected one at the top: all of them, or the
 * ones nearest the selection when more items than fit side by side. A drag turns the wheel: every
 * item spacing turned about the centre moves the selection by one item (clockwise brings the
 * previous item to the top).
 */
public class WheelView extends View {

    public interface OnWheelItemSelectListener {
        void onWheelItemSelected(WheelView parent, int position);
    }

    private WheelArrayAdapter<?> adapter;
    private OnWheelItemSelectListener listener;
    private int position;
    /** Degrees turned by the running drag and not yet taken up by a selection step. */
    private float rotation;
    private float lastAngle;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(WheelArrayAdapter<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectListener listener) {
        this.listener = listener;
    }

    /** Selects an item; positions wrap around the item count (24 of 24 items is item 0). */
    public void setPosition(int position) {
        int count = getCount();
        this.position = count == 0 ? 0 : ((position % count) + count) % count;
        invalidate();
        if (listener != null) {
            listener.onWheelItemSelected(this, this.position);
        }
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private float getItemSize() {
        return Math.min(getWidth(), getHeight()) / 6f;
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - getItemSize() / 2;
    }

    /** Items shown around the circle: all, or as many as fit 0.6 of an item size apart. */
    private int getSlots() {
        int fit = (int) (2 * Math.PI * getRadius() / (getItemSize() * 0.6f));
        return Math.max(1, Math.min(getCount(), fit));
    }

    /** Angle of a point about the view's centre, in degrees, clockwise on screen. */
    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getCount();
        if (count == 0) return false;
        float angle = angleOf(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastAngle = angle;
                rotation = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = angle - lastAngle;
                if (delta > 180) delta -= 360;
                if (delta < -180) delta += 360;
                lastAngle = angle;
                rotation += delta;
                float step = 360f / getSlots();
                int steps = Math.round(rotation / step);
                if (steps != 0) {
                    rotation -= steps * step;
                    setPosition(position - steps);
                } else {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotation = 0;
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getRadius();
        int slots = getSlots();
        float step = 360f / slots;
        int half = (int) (getItemSize() / 2);
        for (int k = -slots / 2; k < slots - slots / 2; k++) {
            double a = Math.toRadians(-90 + k * step + rotation);
            int x = (int) (cx + radius * Math.cos(a));
            int y = (int) (cy + radius * Math.sin(a));
            Drawable d = adapter.getDrawable(((position + k) % count + count) % count);
            d.setBounds(x - half, y - half, x + half, y + half);
            d.draw(canvas);
        }
    }
}
