/*
 * Draws a row of equally spaced vertical bars rising from the bottom edge, as a level meter.
 * setAmplitude stores a fraction of the view height and invalidates. Each onDraw then redraws
 * every bar with a fresh random height, so each amplitude update makes the bars jump. Bar count,
 * gap and color come from XML attributes in init or from the setters.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Random;

import com.a4u.recorder.R;

public class AudioRecordVisualizer extends View {

    public final Random random = new Random();
    public Paint paint;
    public float amplitude;
    /**
     * Number of bars drawn; onDraw divides the view width by it to get each bar's slot width.
     */
    public float density = 50f;
    public int gap = 4;

    public AudioRecordVisualizer(Context context) {
        super(context);
        init(context, null);
    }

    public AudioRecordVisualizer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AudioRecordVisualizer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void drawBar(Canvas canvas, float barWidth, float height, int position) {
        // Each bar is centered in its slot: with 10px slots, bar 3 sits at x = 35. Its height is
        // measured up from the bottom edge.
        float startX = position * barWidth + barWidth / 2;
        float startY = getHeight();
        float stopY = startY - height;
        canvas.drawLine(startX, startY, startX, stopY, paint);
    }

    public final void init(Context context, AttributeSet attrs) {
        int primary = Color.WHITE;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioRecordVisualizer);
            primary = typedArray.getColor(R.styleable.AudioRecordVisualizer_arv_color, primary);
            gap = typedArray.getInt(R.styleable.AudioRecordVisualizer_arv_gap, gap);
            density = typedArray.getFloat(R.styleable.AudioRecordVisualizer_arv_density, density);
            typedArray.recycle();
        }
        paint = new Paint();
        paint.setColor(primary);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A 500px-wide view with density 50 gives 10px slots, and with gap 4 the strokes are 6px
        // wide.
        float width = getWidth() / density;
        paint.setStrokeWidth(width - gap);
        // Silence draws flat bars at 1/12 of the view height.
        if (amplitude == 0) {
            for (int i = 0; i < density; i++) {
                drawBar(canvas, width, getHeight() / 12.0F, i);
            }
        } else {
            // Amplitudes above 1 are capped at full height. Each bar then gets between 6/12 and
            // 12/12 of this height: amplitude 0.5 on a 200px view gives 100, so bars are 50 to
            // 100px.
            float height = Math.min(getHeight(), amplitude * getHeight());
            for (int i = 0; i < density; i++) {
                drawBar(canvas, width, height * (6 + random.nextInt(7)) / 12, i);
            }
        }
        super.onDraw(canvas);
    }

    public void setAmplitude(float amplitude) {
        // The input is read as a percentage: 50 becomes half the view height.
        this.amplitude = amplitude / 100;
        invalidate();
    }

    public void setColor(int primary) {
        paint.setColor(primary);
        invalidate();
    }

    public void setDensity(int density) {
        this.density = density;
        invalidate();
    }

    public void setGap(int gap) {
        this.gap = gap;
        invalidate();
    }
}
