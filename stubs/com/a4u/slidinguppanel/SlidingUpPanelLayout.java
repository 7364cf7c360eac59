// Stand-in for the maker's sliding panel layout, not available; a simple ViewGroup: the first
// child is the main content, the second the panel. Collapsed, only the panel's top (its
// android:minHeight, else 68dp) shows below the main content; expanded, the panel covers the
// main content from the bottom up and the rest of the main content is dimmed. A tap on the
// panel's free area or an upward drag on its top part expands; a downward drag on its top part
// collapses; a tap on the dimmed area goes to the fade click listener.
package com.a4u.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays out two children from the top of the padded area: the main one fills the height left above
 * the panel's collapsed strip, and the panel is placed so that either its bottom edge or its top
 * strip meets the bottom padding, depending on panelState. setPanelState is the one path that
 * changes the state, and it asks for a new layout and redraw so that onLayout and drawChild pick
 * up the change. Touch handling shares the flags that onDown records on each press.
 * onInterceptTouchEvent uses them to take the gesture away from the children, and onTouchEvent
 * uses the same flags to switch the state or call the fade listener on release, then clears them.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public static final int EXPANDED = 0;
    public static final int COLLAPSED = 1;

    private static final int FADE_COLOR = 0x99000000;

    private int panelState = COLLAPSED;
    private View.OnClickListener fadeOnClickListener;
    private final int touchSlop;
    private float downY;
    private boolean downInPanel;
    private boolean downInHeader;
    private boolean downInFade;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public int getPanelState() {
        return panelState;
    }

    /** EXPANDED (0) or COLLAPSED (1). */
    public void setPanelState(int state) {
        if (state != EXPANDED && state != COLLAPSED) {
            return;
        }
        if (panelState != state) {
            panelState = state;
            requestLayout();
            invalidate();
        }
    }

    public void setFadeOnClickListener(View.OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    private View mainChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View panelChild() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int collapsedHeight() {
        View panel = panelChild();
        if (panel == null || panel.getVisibility() == GONE) {
            return 0;
        }
        int min = panel.getMinimumHeight();
        return min > 0 ? min : Math.round(68 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        View main = mainChild();
        if (main != null && main.getVisibility() != GONE) {
            main.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(
                    Math.max(0, innerHeight - collapsedHeight()), MeasureSpec.EXACTLY));
        }
        View panel = panelChild();
        if (panel != null && panel.getVisibility() != GONE) {
            LayoutParams lp = panel.getLayoutParams();
            int spec = lp != null && lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(Math.min(lp.height, innerHeight), MeasureSpec.EXACTLY)
                    : lp != null && lp.height == LayoutParams.WRAP_CONTENT
                    ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
            panel.measure(childWidthSpec, spec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        View main = mainChild();
        if (main != null && main.getVisibility() != GONE) {
            main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
        View panel = panelChild();
        if (panel != null && panel.getVisibility() != GONE) {
            int panelTop = panelState == EXPANDED
                    ? bottom - panel.getMeasuredHeight()
                    : bottom - collapsedHeight();
            panel.layout(left, panelTop, left + panel.getMeasuredWidth(),
                    panelTop + panel.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == mainChild() && panelState == EXPANDED) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(FADE_COLOR);
            canvas.restore();
        }
        return result;
    }

    private boolean inPanel(float x, float y) {
        View panel = panelChild();
        return panel != null && panel.getVisibility() != GONE
                && x >= panel.getLeft() && x < panel.getRight()
                && y >= panel.getTop() && y < panel.getBottom();
    }

    private void onDown(MotionEvent ev) {
        downY = ev.getY();
        downInPanel = inPanel(ev.getX(), ev.getY());
        downInHeader = downInPanel && ev.getY() < panelChild().getTop() + collapsedHeight();
        downInFade = panelState == EXPANDED && !downInPanel;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // the dimmed main content takes no touches of its own
                return downInFade;
            case MotionEvent.ACTION_MOVE:
                // only drags that start on the panel's top part move it
                return downInHeader && Math.abs(ev.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return downInPanel || downInFade;
            case MotionEvent.ACTION_MOVE:
                if (downInHeader) {
                    float dy = ev.getY() - downY;
                    if (dy < -touchSlop) {
                        setPanelState(EXPANDED);
                    } else if (dy > touchSlop) {
                        setPanelState(COLLAPSED);
                    }
                }
                return downInPanel || downInFade;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                boolean tap = Math.abs(dy) <= touchSlop;
                if (downInFade && tap) {
                    if (fadeOnClickListener != null) {
                        fadeOnClickListener.onClick(this);
                    }
                } else if (downInPanel && tap && panelState == COLLAPSED) {
                    setPanelState(EXPANDED);
                }
                downInPanel = false;
                downInHeader = false;
                downInFade = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downInPanel = false;
                downInHeader = false;
                downInFade = false;
                return true;
            default:
                return false;
        }
    }
}
