package com.a4u.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import util.AppUtils;

/**
 * A horizontal progress bar with long max and progress, drawn as a rounded track filled from the
 * left in the theme's accent colour.
 */
public class CustomProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long max = 100;
    private long progress;

    public CustomProgressBar(Context context) {
        super(context);
        init(context);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int accent = AppUtils.getThemeColor(context);
        progressPaint.setColor(accent);
        // The track is the accent colour at about a quarter of its opacity.
        trackPaint.setColor(Color.argb(64, Color.red(accent), Color.green(accent), Color.blue(accent)));
    }

    public long getMax() {
        return max;
    }

    /**
     * A negative max is taken as 0. The progress is clamped to the new max.
     */
    public void setMax(long max) {
        this.max = Math.max(0L, max);
        progress = Math.min(progress, this.max);
        invalidate();
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(long progress) {
        this.progress = Math.max(0L, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 6 dp high unless the layout says otherwise.
        int defaultHeight = (int) (6 * getResources().getDisplayMetrics().density + 0.5f)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (max > 0 && progress > 0) {
            float fraction = (float) ((double) progress / max);
            rect.set(left, top, left + (right - left) * fraction, bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
