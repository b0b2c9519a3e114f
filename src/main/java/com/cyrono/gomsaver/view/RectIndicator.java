/*
 * Draws a horizontal progress bar: a light grey track across the padded area and a blue fill from
 * the left edge whose width is the stored fraction of that track. setProgress clamps and stores
 * the fraction, then invalidates so onDraw repaints with it. onMeasure takes the parent's width
 * and asks for a 4 dp tall bar plus vertical padding.
 */
package com.cyrono.gomsaver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Page indicator of the tutorial: a track bar with a filled part whose length follows the
 * progress (0..1 over all pages).
 */
public class RectIndicator extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float progress;

    public RectIndicator(Context context) {
        this(context, null);
    }

    public RectIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(Color.rgb(224, 224, 224));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(0, 174, 255));
    }

    /** Sets the filled fraction, clamped to 0..1. */
    public void setProgress(float progress) {
        // Clamping keeps the fill inside the track: 1.4 becomes 1 and fills the full width, -0.2
        // becomes 0 and draws no fill.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts 4 dp to pixels and truncates; at a display density of 2.5 this gives 10 px.
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // resolveSize keeps an exact height from the parent and caps the wanted height under an
        // at-most spec.
        int height = resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A view no wider or taller than its padding draws nothing, so an inverted rectangle is
        // never drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // Drawn after the track so it covers it; with a 200 px track and progress 0.25 the fill
        // ends 50 px right of the left padding.
        canvas.drawRect(left, top, left + (right - left) * progress, bottom, fillPaint);
    }
}
