/*
 * Draws a grey track with an accent segment between two round thumbs, mapping values 0..maxValue
 * linearly onto the track. Setters only stage values, and apply() copies them into the live state,
 * clamping them and notifying the listener. A touch picks a thumb on ACTION_DOWN, drags it through
 * moveThumb, and frees it on UP or CANCEL. The listener is called after every actual value change.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import util.AppUtils;

/**
 * A bar over 0..max with two thumbs that select a range. The thumbs never come closer than the
 * gap. Set up with setMaxValue, setMinStartValue, setMaxStartValue and setGap, then apply().
 */
public class CrystalRangeSeekBar extends View {

    /**
     * Called with the selected range whenever it changes, and once on apply().
     */
    public interface OnRangeSeekBarChangeListener {
        /**
         * Both values arrive boxed as Float.
         */
        void valueChanged(Number minValue, Number maxValue);
    }

    /**
     * Which thumb the current gesture drags. NO_THUMB between gestures means MOVE and UP events
     * change nothing.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * In pixels, set in init from dp. The radius also insets the track on both sides, so a thumb
     * at either end stays inside the padding.
     */
    private float thumbRadius;
    private float barHeight;

    // Values waiting for apply().
    private float pendingMaxValue = 100f;
    private float pendingMinStartValue = 0f;
    private float pendingMaxStartValue = 100f;
    private float pendingGap = 0f;

    /**
     * Live state used for drawing and touch. Only apply() changes maxValue and gap, and only
     * apply() and moveThumb change the selected values.
     */
    private float maxValue = 100f;
    private float gap = 0f;
    private float selectedMinValue = 0f;
    private float selectedMaxValue = 100f;
    private int pressedThumb = NO_THUMB;
    /**
     * May be null, in which case changes are not reported.
     */
    private OnRangeSeekBarChangeListener listener;

    public CrystalRangeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CrystalRangeSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CrystalRangeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int accent = AppUtils.getThemeColor(context);
        // Sizes are in dp scaled by the display density, e.g. density 2 gives a 20px thumb radius
        // and an 8px bar.
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        barHeight = 4 * density;
        barPaint.setColor(0xFFC8C8C8);
        rangePaint.setColor(accent);
        thumbPaint.setColor(accent);
    }

    /**
     * Returns this for chaining. Nothing is clamped or redrawn until apply().
     */
    public CrystalRangeSeekBar setMaxValue(float maxValue) {
        pendingMaxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekBar setMinStartValue(float minStartValue) {
        pendingMinStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekBar setMaxStartValue(float maxStartValue) {
        pendingMaxStartValue = maxStartValue;
        return this;
    }

    public CrystalRangeSeekBar setGap(float gap) {
        pendingGap = gap;
        return this;
    }

    /**
     * Takes the values set since the last apply. The max is at least 0, the gap is clamped to
     * 0..max, and the start values are clamped to the bar and moved apart to at least the gap.
     */
    public void apply() {
        // Example: max 100, gap 10, min start 95, max start 50 gives min clamp(95, 0, 90) = 90 and
        // max clamp(50, 100, 100) = 100. A negative max gives 0 for everything.
        maxValue = Math.max(0f, pendingMaxValue);
        gap = Math.max(0f, Math.min(pendingGap, maxValue));
        selectedMinValue = clamp(pendingMinStartValue, 0f, maxValue - gap);
        selectedMaxValue = clamp(pendingMaxStartValue, selectedMinValue + gap, maxValue);
        invalidate();
        notifyListener();
    }

    /**
     * These return boxed Float values, not ints.
     */
    public Number getSelectedMinValue() {
        return selectedMinValue;
    }

    public Number getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(selectedMinValue, selectedMaxValue);
        }
    }

    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    /**
     * Held at 0 when the view is narrower than its padding plus two radii, e.g. before layout,
     * when getWidth() is 0.
     */
    private float barWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float valueToX(float value) {
        // A max of 0 would divide by zero, so every value is drawn at the left end.
        if (maxValue <= 0f) {
            return barLeft();
        }
        return barLeft() + value / maxValue * barWidth();
    }

    private float xToValue(float x) {
        float width = barWidth();
        // With no track width every touch maps to 0.
        if (width <= 0f) {
            return 0f;
        }
        // The touch is clamped to the track before scaling, e.g. left 20, width 200 and maxValue
        // 60: x 120 gives 0.5 * 60 = 30, and x 300 gives 60.
        return clamp((x - barLeft()) / width, 0f, 1f) * maxValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // High enough for the thumbs, plus a thumb radius of room, unless the layout says otherwise.
        int defaultHeight = (int) (3 * thumbRadius + 0.5f) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps defaultHeight unless the spec is EXACTLY or an AT_MOST bound that is
        // smaller, e.g. a 20px radius and no padding ask for 60px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float halfBar = barHeight / 2;
        float left = barLeft();
        rect.set(left, centerY - halfBar, left + barWidth(), centerY + halfBar);
        canvas.drawRoundRect(rect, halfBar, halfBar, barPaint);

        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        // The accent segment spans from the min thumb's x to the max thumb's x.
        rect.set(minX, centerY - halfBar, maxX, centerY + halfBar);
        canvas.drawRect(rect, rangePaint);

        // The dragged thumb is drawn a little larger.
        canvas.drawCircle(minX, centerY, pressedThumb == MIN_THUMB ? thumbRadius * 1.2f : thumbRadius,
                thumbPaint);
        canvas.drawCircle(maxX, centerY, pressedThumb == MAX_THUMB ? thumbRadius * 1.2f : thumbRadius,
                thumbPaint);
    }

    /**
     * Touching picks the nearer thumb and moves it to the touch, then dragging moves it further.
     * When both thumbs sit at the same place, a touch to the right takes the max thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false so the touch goes to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float minDistance = Math.abs(x - valueToX(selectedMinValue));
                float maxDistance = Math.abs(x - valueToX(selectedMaxValue));
                // Equal distances mean the thumbs coincide. A touch left of them takes the min
                // thumb and any other touch takes the max thumb, since the min thumb can then only
                // move left and the max thumb only right.
                if (minDistance < maxDistance
                        || (minDistance == maxDistance && x < valueToX(selectedMinValue))) {
                    pressedThumb = MIN_THUMB;
                } else {
                    pressedThumb = MAX_THUMB;
                }
                setPressed(true);
                // Stops a scrolling parent from intercepting the drag until release().
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once.
                moveThumb(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                    // Lets click listeners and accessibility services see a completed drag.
                    performClick();
                }
                release();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the values reached so far and only ends the drag.
                release();
                return true;
            default:
                // Other actions, such as extra pointers, go to View's default handling.
                return super.onTouchEvent(event);
        }
    }

    private void release() {
        pressedThumb = NO_THUMB;
        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    /**
     * The min thumb is held to 0..selectedMax-gap and the max thumb to selectedMin+gap..maxValue,
     * so one thumb stops at the other instead of pushing it. For example, with min 20, max 50 and
     * gap 10, dragging the min thumb to 45 stops it at 40. The listener fires only when the value
     * really changes.
     */
    private void moveThumb(float x) {
        float value = xToValue(x);
        if (pressedThumb == MIN_THUMB) {
            value = clamp(value, 0f, selectedMaxValue - gap);
            if (value != selectedMinValue) {
                selectedMinValue = value;
                invalidate();
                notifyListener();
            }
        } else if (pressedThumb == MAX_THUMB) {
            value = clamp(value, selectedMinValue + gap, maxValue);
            if (value != selectedMaxValue) {
                selectedMaxValue = value;
                invalidate();
                notifyListener();
            }
        }
    }
}
