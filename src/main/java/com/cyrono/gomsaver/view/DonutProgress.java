/*
 * Draws a progress ring: a filled inner circle, a grey unfinished arc and a coloured finished arc
 * that starts at the top, then centred text and a smaller line below it. Every setter that changes
 * the look calls invalidate. Progress is clamped to 0..100 and is either drawn directly through
 * setProgress or animated from 0 to the stored real progress by animateProgress, which relies on
 * setRealProgress and setRealTotalSize being called first. animateProgress, setEmpty and
 * onDetachedFromWindow share one animator field, and its end listener clears that field and calls
 * the listener.
 */
package com.cyrono.gomsaver.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Donut chart of the main screen. The ring shows progress (0..100) around an inner filled
 * circle, with the centre text and a bottom text ("prefix innerBottomText") drawn inside.
 */
public class DonutProgress extends View {

    /**
     * Notified when the progress animation has ended (or was cancelled).
     */
    public interface OnProgressListener {
        void onDataReset();
    }

    /**
     * Progress scale; the sweep in degrees is progress / 100 * 360.
     */
    private static final float MAX_PROGRESS = 100f;
    private static final long ANIMATION_DURATION_MS = 1000L;

    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final RectF ringRect = new RectF();

    private float strokeWidth;
    private float progress;
    /**
     * The animation target, kept apart from progress, which is the value drawn right now.
     */
    private float realProgress;
    /**
     * Only tested for being above zero, in animateProgress.
     */
    private long realTotalSize;
    /**
     * Starts true, so a new view draws a bare ring until setEmpty(false) is called.
     */
    private boolean empty = true;
    private boolean showText = true;
    private String text = "";
    private String bottomTextPrefix = "";
    private String innerBottomText = "";

    private ValueAnimator animator;
    private OnProgressListener progressListener;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 10dp converted to pixels; at density 3 this gives 30px, shared by both ring paints.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.rgb(221, 221, 221));

        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(Color.rgb(66, 145, 241));

        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.rgb(0, 174, 255));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        bottomTextPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomTextPrefix(String prefix) {
        // Null becomes "" so bottomText and drawText never receive null.
        bottomTextPrefix = prefix == null ? "" : prefix;
        invalidate();
    }

    public void setInnerBottomText(String text) {
        innerBottomText = text == null ? "" : text;
        invalidate();
    }

    public void setInnerBackgroundColor(int color) {
        innerPaint.setColor(color);
        invalidate();
    }

    /**
     * An empty donut draws the ring only, without text. Setting it stops a running animation,
     * which still notifies the listener.
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
        if (empty && animator != null) {
            // cancel() triggers onAnimationEnd, which also clears the animator field.
            animator.cancel();
        }
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** Sets the drawn progress, clamped to 0..100. */
    public void setProgress(float progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    /** Sets the target of the next animateProgress, clamped to 0..100. */
    public void setRealProgress(long realProgress) {
        this.realProgress = Math.max(0f, Math.min(MAX_PROGRESS, realProgress));
    }

    public void setRealTotalSize(long realTotalSize) {
        this.realTotalSize = realTotalSize;
    }

    public void setProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Animates the progress from 0 to the real progress over one second, then calls
     * onDataReset. With no total size there is nothing to show, so the progress stays at 0.
     */
    public void animateProgress() {
        if (animator != null) {
            // A superseded animation must not report its end.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }

        // With realProgress 40 but a total size of 0, the animation runs from 0 to 0, yet it still
        // ends after one second and calls onDataReset.
        float target = realTotalSize > 0 ? realProgress : 0f;
        animator = ValueAnimator.ofFloat(0f, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setProgress, so clamping and invalidate apply to it.
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only while it still holds this animation, so a newer animator
                // is not dropped.
                if (animator == animation) {
                    animator = null;
                }
                if (progressListener != null) {
                    progressListener.onDataReset();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200dp default size; resolveSize uses the spec size under EXACTLY, the smaller of the two
        // under AT_MOST, and the default when unspecified.
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The smaller side of the content area, so the circle fits; 300x200 of content gives a
        // diameter of 200.
        float diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Zero or less before layout, or when padding takes all the space.
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = strokeWidth / 2f;
        float radius = diameter / 2f;

        // The inner radius leaves a full stroke width for the ring; with a diameter of 200 and a
        // stroke of 30, the fill reaches 70 and the ring covers 70..100.
        canvas.drawCircle(cx, cy, radius - strokeWidth, innerPaint);

        // Inset by half a stroke because a stroke is centred on its path, which keeps the ring
        // inside the diameter.
        ringRect.set(cx - radius + half, cy - radius + half, cx + radius - half, cy + radius - half);
        float shown = empty ? 0f : progress;
        float sweep = shown / MAX_PROGRESS * 360f;
        // Angles run clockwise from 3 o'clock, so -90 is the top. At progress 25 the sweep is 90,
        // and the grey arc starts at 0 and spans 270.
        canvas.drawArc(ringRect, -90f + sweep, 360f - sweep, false, unfinishedPaint);
        // Skips a zero-length finished arc.
        if (sweep > 0f) {
            canvas.drawArc(ringRect, -90f, sweep, false, finishedPaint);
        }

        if (empty || !showText) {
            return;
        }

        textPaint.setTextSize(diameter * 0.15f);
        // ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down and centres the text vertically on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);

        String bottom = bottomText();
        if (!TextUtils.isEmpty(bottom)) {
            bottomTextPaint.setTextSize(diameter * 0.06f);
            // Drawn at 6% of the diameter in size, 20% of the diameter below the centre.
            canvas.drawText(bottom, cx, cy + diameter * 0.2f, bottomTextPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Stops frame updates to a detached view; the end listener still runs and calls
            // onDataReset.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Joins the two parts with a space only when both are non-empty; "Saved" and "3 files" give
     * "Saved 3 files".
     */
    private String bottomText() {
        if (TextUtils.isEmpty(bottomTextPrefix)) {
            return innerBottomText;
        }
        if (TextUtils.isEmpty(innerBottomText)) {
            return bottomTextPrefix;
        }
        return bottomTextPrefix + " " + innerBottomText;
    }
}
