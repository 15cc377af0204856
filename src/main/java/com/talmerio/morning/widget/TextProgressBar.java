package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws its percentage ("42%") centred on top of the bar.
 */
public class TextProgressBar extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs) {
        // Horizontal unless the layout gives another style.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setColor(Color.BLACK);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The text drawn on the bar, e.g. "42%". */
    public String getPercentText() {
        return getProgress() * 100 / getMax() + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getPercentText();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, getWidth() / 2f - textBounds.centerX(), getHeight() / 2f - textBounds.centerY(), paint);
    }
}
