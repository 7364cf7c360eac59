/*
 * Draws a row of equal-width vertical bars as a playback indicator, with color, period and bar
 * count read from XML attributes. While playing is true, the ticker redraws the view and reposts
 * itself every periodTime milliseconds, and each onDraw gives every bar a new random height. When
 * playing is false, all bars sit at the same short height. setPlaying and setVisibility clear any
 * queued ticker before posting, so only one redraw chain is pending.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.util.Random;

import com.a4u.recorder.R;
import util.AppUtils;

public class MusicPlayNow extends View {
    public Paint paint;
    public Random random;
    public boolean playing;
    public int periodTime = 200;
    public int columnCount = 3;
    /**
     * Redraws once per run and reschedules only while playing, so clearing playing ends the chain
     * after at most one more frame.
     */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (playing) {
                postDelayed(this, periodTime);
            } else {
                removeCallbacks(this);
            }
        }
    };

    public MusicPlayNow(Context context) {
        super(context);
        init(context, null);
    }

    public MusicPlayNow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MusicPlayNow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Every constructor calls this. With null attrs each value keeps its default: the theme color,
     * 200 ms and 3 columns.
     */
    public final void init(Context context, @Nullable AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MusicPlayNow);
        int columnColor = array.getColor(R.styleable.MusicPlayNow_mpn_color, AppUtils.getThemeColor(context));
        periodTime = array.getInt(R.styleable.MusicPlayNow_mpn_period_time, periodTime);
        columnCount = array.getInt(R.styleable.MusicPlayNow_mpn_column_count, columnCount);
        array.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(columnColor);
        random = new Random();
    }

    public int getColumnColor() {
        return paint.getColor();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getPeriodTime() {
        return periodTime;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Each column is twice as wide as the gap after it
        int w = 2 * width / (3 * columnCount - 1);
        // With columnCount 3 and width 240, w = 480 / 8 = 60 and d = 30, so bars start at 0, 90
        // and 180, and the last ends at 240.
        int d = w / 2;

        if (!playing) {
            for (int i = 0; i < columnCount; i++) {
                int startX = (w + d) * i;
                // Stopped bars fill the bottom 1/(3·columnCount) of the height. With 3 columns and
                // height 90, startH is 80.
                int startH = height * (3 * columnCount - 1) / (3 * columnCount);
                canvas.drawRect(startX, startH, startX + w, height, paint);
            }
        } else {
            for (int i = 0; i < columnCount; i++) {
                int startX = (w + d) * i;
                // nextInt returns 0 to 3·columnCount−2, so with 3 columns each bar's top falls
                // between 1/9 and 8/9 of the height.
                int startH = (random.nextInt(3 * columnCount - 1) + 1) * height / (3 * columnCount);
                canvas.drawRect(startX, startH, startX + w, height, paint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: both dimensions use the larger spec
        int minWidth = Math.max(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(minWidth, minWidth);
    }

    public void setColumnColor(@ColorInt int columnColor) {
        paint.setColor(columnColor);
        invalidate();
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        invalidate();
    }

    public void setPeriodTime(int periodTime) {
        // Nothing is redrawn here; the new period applies from the ticker's next repost.
        this.periodTime = periodTime;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        // Clearing first keeps repeated setPlaying(true) calls from queuing a second chain that
        // would double the redraw rate.
        removeCallbacks(ticker);
        if (this.playing) {
            post(ticker);
        } else {
            invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        removeCallbacks(ticker);
        // The posted ticker always redraws once, but it reschedules only if playing is set.
        if (visibility == VISIBLE) {
            post(ticker);
        }
    }
}
