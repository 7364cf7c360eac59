/*
 * Drives a vertical picker from one number, scrollPosition, which is the distance in px from the
 * first item's row. That number decides both what is drawn and which index is selected. Drags
 * write it straight from the finger's movement. Flings, taps and snaps hand it to the
 * OverScroller, and computeScroll feeds each animated value back through setScrollPosition.
 * setScrollPosition clamps the value, recomputes the nearest index and fires onWheelItemChanged
 * when that index moves. settle then animates to a whole row, and reports onWheelItemSelected once
 * the wheel rests exactly on it.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

/**
 * A vertical picker. The selected item is drawn large in the middle, with its neighbours smaller
 * and fainter above and below. Dragging or flinging scrolls through the items, and the wheel
 * always comes to rest on one of them; tapping a neighbour scrolls to it.
 */
public class WheelView extends View {

    /**
     * onWheelItemChanged can fire many times in one drag or fling, while onWheelItemSelected comes
     * only from settle, with the position exactly on a row; selectIndex calls neither.
     */
    public interface OnWheelItemSelectedListener {
        /**
         * The wheel came to rest on position.
         */
        void onWheelItemSelected(WheelView view, int position);

        /**
         * The item in the middle became position while scrolling.
         */
        void onWheelItemChanged(WheelView view, int position);
    }

    /**
     * Rows the default height makes room for: the middle one plus two above and two below.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Duration in ms of the snap and tap animations started by smoothScrollTo.
     */
    private static final int SETTLE_DURATION = 250;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its Y values are scrollPosition values, read back in computeScroll; the view is never
     * scrolled itself.
     */
    private OverScroller scroller;
    /**
     * Obtained lazily in onTouchEvent, then recycled and set to null by endTouch.
     */
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int textColor;
    private int selectedTextColor;
    private float textSize;
    private float selectedTextSize;
    /**
     * Row pitch in px, 44 dp and at least 1 so the divisions by it never divide by zero; at
     * density 2.0 it is 88.
     */
    private int itemHeight;

    private List<String> items = new ArrayList<>();
    /**
     * -1 only while there are no items; any non-empty list makes it a valid index.
     */
    private int selectedPosition = -1;
    // Scroll distance in px from the first item: position * itemHeight when at rest.
    private int scrollPosition;
    /**
     * Y of ACTION_DOWN, kept for the touch-slop test.
     */
    private float downY;
    /**
     * Finger Y already applied to scrollPosition; it trails the finger by less than a pixel.
     */
    private float lastY;
    /**
     * Set once the finger passes touchSlop; a gesture released without it is handled as a tap.
     */
    private boolean dragging;
    private OnWheelItemSelectedListener listener;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        selectedTextColor = AppUtils.getThemeColor(context);
        textColor = AppUtils.getTextColor(context);

        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26,
                getResources().getDisplayMetrics());
        itemHeight = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(selectedTextColor);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    /**
     * Replaces the items, keeping the selected position when it is still in range.
     */
    public void setItems(List<String> items) {
        // Copied, so later changes to the caller's list do not reach the wheel.
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        // Stops any fling first, so computeScroll cannot push an old position into the new list.
        scroller.forceFinished(true);
        if (this.items.isEmpty()) {
            selectedPosition = -1;
        } else {
            // Example: the first load moves -1 to 0; with item 7 selected and a new list of 5
            // items, the selection becomes 4.
            selectedPosition = Math.max(0, Math.min(selectedPosition, this.items.size() - 1));
        }
        // The max turns -1 into 0, so an empty list rests at scroll 0 rather than a negative
        // value.
        scrollPosition = Math.max(0, selectedPosition) * itemHeight;
        // The measured width depends on the widest item, so the new texts need a new layout.
        requestLayout();
        invalidate();
    }

    /**
     * Returns the wheel's own list rather than a copy.
     */
    public List<String> getItems() {
        return items;
    }

    /**
     * Shows index at once, without calling the listener. An index outside the items is ignored.
     */
    public void selectIndex(int index) {
        // Also returns early for every index while the list is empty.
        if (index < 0 || index >= items.size()) {
            return;
        }
        scroller.forceFinished(true);
        selectedPosition = index;
        scrollPosition = index * itemHeight;
        invalidate();
    }

    /**
     * The item in the middle, or -1 when there is none.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The resting position of the last item; 0 for one item or none.
     */
    private int maxScroll() {
        return Math.max(0, items.size() - 1) * itemHeight;
    }

    private int nearestIndex(int position) {
        if (items.isEmpty()) {
            return -1;
        }
        // Rounds to the closer row: with itemHeight 88, position 130 gives 1.48 and so 1, while
        // 132 gives 1.5 and so 2.
        int index = Math.round((float) position / itemHeight);
        return Math.max(0, Math.min(index, items.size() - 1));
    }

    private void setScrollPosition(int position) {
        // Clamping to 0..maxScroll stops a drag or fling from carrying the wheel past either end.
        scrollPosition = Math.max(0, Math.min(position, maxScroll()));
        int index = nearestIndex(scrollPosition);
        if (index != selectedPosition) {
            selectedPosition = index;
            // No change is reported for -1, which only an empty list produces.
            if (listener != null && index >= 0) {
                listener.onWheelItemChanged(this, index);
            }
        }
        invalidate();
    }

    private void smoothScrollTo(int position) {
        // Starts from wherever the wheel is, with the remaining distance as dy.
        scroller.startScroll(0, scrollPosition, 0, position - scrollPosition, SETTLE_DURATION);
        // Schedules computeScroll for the next frame, which keeps re-posting until the animation
        // ends.
        postInvalidateOnAnimation();
    }

    /**
     * Scrolls to the nearest item, or reports the selection when already there.
     */
    private void settle() {
        // Example with itemHeight 88: at 130 this animates to 88; when that ends computeScroll
        // calls settle again, the positions match, and the selection is reported.
        int index = nearestIndex(scrollPosition);
        if (index < 0) {
            return;
        }
        int target = index * itemHeight;
        if (scrollPosition != target) {
            smoothScrollTo(target);
        } else if (listener != null) {
            listener.onWheelItemSelected(this, index);
        }
    }

    @Override
    public void computeScroll() {
        // Returns false while no animation is running, so frames between gestures change nothing.
        if (scroller.computeScrollOffset()) {
            setScrollPosition(scroller.getCurrY());
            if (scroller.isFinished()) {
                // A fling can stop between rows, so it snaps from there; the snap's own end
                // reports the selection.
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures at the large size, the widest that any item is ever drawn.
        textPaint.setTextSize(selectedTextSize);
        float widest = 0;
        for (String item : items) {
            widest = Math.max(widest, textPaint.measureText(item));
        }
        // Example: widest text 120.3 px, itemHeight 88, no padding gives 121 + 176 = 297 px.
        int defaultWidth = (int) Math.ceil(widest) + 2 * itemHeight + getPaddingLeft() + getPaddingRight();
        int defaultHeight = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(defaultWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(defaultHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = centerY();
        // At least 1, so a view with no height still gives a valid divisor below.
        float halfHeight = Math.max(1f, centerY - getPaddingTop());

        // The two selection lines lie one row apart around the middle, each inset by half a row at
        // both ends.
        float lineTop = centerY - itemHeight / 2f;
        float lineBottom = centerY + itemHeight / 2f;
        float lineInset = itemHeight / 2f;
        canvas.drawLine(getPaddingLeft() + lineInset, lineTop, getWidth() - getPaddingRight() - lineInset,
                lineTop, linePaint);
        canvas.drawLine(getPaddingLeft() + lineInset, lineBottom, getWidth() - getPaddingRight() - lineInset,
                lineBottom, linePaint);

        if (items.isEmpty()) {
            return;
        }
        // Draws only the rows that can show, plus one spare on each side. Example: itemHeight 88,
        // halfHeight 220, scroll 440 gives first (int)2.5 - 1 = 1 and last (int)7.5 + 1 = 8, then
        // capped at the last index.
        int first = Math.max(0, (int) ((scrollPosition - halfHeight) / itemHeight) - 1);
        int last = Math.min(items.size() - 1, (int) ((scrollPosition + halfHeight) / itemHeight) + 1);
        for (int i = first; i <= last; i++) {
            // Negative for rows above the middle.
            float offset = i * itemHeight - scrollPosition;
            float distance = Math.abs(offset);
            // 1 in the middle slot, falling to 0 one item away.
            float closeness = Math.max(0f, 1f - distance / itemHeight);
            // Example: half a row from the middle, closeness 0.5 gives 18 + 8 × 0.5 = 22 sp.
            textPaint.setTextSize(textSize + (selectedTextSize - textSize) * closeness);
            textPaint.setColor(i == selectedPosition ? selectedTextColor : textColor);
            // Items fade out towards the edges.
            textPaint.setAlpha((int) (255 * Math.max(0.15f, 1f - distance / (halfHeight + itemHeight / 2f))));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this centres the glyph box vertically on the row's offset.
            float baseline = centerY + offset - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(items.get(i), centerX, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the gesture go to other views while the wheel is disabled or empty.
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling or snap, so the finger catches the wheel where it is.
                scroller.forceFinished(true);
                downY = y;
                lastY = y;
                dragging = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over vertical drags until endTouch
                    // releases it.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    // The slop is taken off, so the items do not jump when the drag starts.
                    dragging = true;
                    lastY = y > downY ? downY + touchSlop : downY - touchSlop;
                }
                if (dragging) {
                    // Only whole pixels are applied; the rest carries over to the next move.
                    int delta = Math.round(y - lastY);
                    // The position falls as the finger moves down, so the items follow the finger.
                    // Example: lastY 100, y 102.6 gives delta 3 and lastY 103.
                    setScrollPosition(scrollPosition - delta);
                    lastY += delta;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity is in px per second and capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // The velocity is negated because scrolling runs against the finger; the
                        // fling's bounds are 0..maxScroll.
                        scroller.fling(0, scrollPosition, 0, -velocity, 0, 0, 0, maxScroll());
                        postInvalidateOnAnimation();
                    } else {
                        // A slow release just snaps to the nearest row.
                        settle();
                    }
                } else {
                    // A tap scrolls the tapped item to the middle.
                    int index = nearestIndex(scrollPosition + Math.round(y - centerY()));
                    // Even a tap on the middle row runs the 250 ms animation, after which settle
                    // reports the selection.
                    smoothScrollTo(index * itemHeight);
                    performClick();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps, so the wheel never rests between rows.
                settle();
                endTouch();
                return true;
            default:
                return true;
        }
    }

    /**
     * Runs at the end of every UP and CANCEL, undoing what the gesture set up.
     */
    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }
}
