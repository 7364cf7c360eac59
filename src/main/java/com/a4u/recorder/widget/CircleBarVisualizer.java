/*
 * Draws a circle with 120 bars radiating from its edge, driven by live waveform data from the
 * platform Visualizer attached to an audio session. setAudioSessionId creates the Visualizer,
 * whose capture callback stores each waveform and invalidates the view, and onDraw turns the
 * latest waveform into bar lengths. release detaches it and clears the waveform, so only the
 * circle remains. The radius is derived from the view size on the first draw unless setRadius
 * supplies one.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.a4u.recorder.R;

public class CircleBarVisualizer extends View {

    public Paint barPaint;
    public Paint circlePaint;
    public Visualizer visualizer;
    /**
     * Latest capture from the listener; while null, onDraw draws only the circle.
     */
    public byte[] waveform;
    public float[] lines;
    /**
     * -1 means not yet computed, and onDraw derives it from the view size.
     */
    public int radius = -1;

    public CircleBarVisualizer(Context context) {
        super(context);
        init(context, null);
    }

    public CircleBarVisualizer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleBarVisualizer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        int primary = Color.WHITE;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleBarVisualizer);
            primary = typedArray.getColor(R.styleable.CircleBarVisualizer_cbv_color, primary);
            typedArray.recycle();
        }
        barPaint = new Paint();
        barPaint.setColor(primary);
        barPaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setColor(primary);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            waveform = null;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (radius == -1) {
            // A 400x600 view gives min 400, so the radius is 400 * 0.65 / 2 = 130. The stroke
            // width is the circumference divided by 120, so neighbouring bars touch. The stroke
            // width and the circle style are set only on this path.
            radius = getHeight() < getWidth() ? getHeight() : getWidth();
            radius = (int) (radius * 0.65 / 2);
            barPaint.setStrokeWidth((float) (radius * 2 * Math.PI / 120));

            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(4);
        }

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);

        if (waveform != null) {
            if (lines == null || lines.length < waveform.length * 4) {
                lines = new float[waveform.length * 4];
            }
            double angle = 0;
            for (int i = 0; i < 120; i++) {
                // Samples are spread out by taking every 8.5th index, rounded up; i = 119 reads
                // index 1012, so the waveform must hold more than 1012 entries.
                int index = (int) Math.ceil(i * 8.5);
                // Samples near zero give the longest bars: a sample of 64 gives (128 - 64) / 128
                // of a quarter of the view height, which is height / 8.
                int barLength = (byte) (-Math.abs(waveform[index]) + 128) * (getHeight() / 4) / 128;
                // Each bar uses four entries: its start point on the circle, then its end point
                // barLength further out along the same angle.
                lines[i * 4] = (float) (getWidth() / 2 + radius * Math.cos(Math.toRadians(angle)));
                lines[(i * 4) + 1] = (float) (getHeight() / 2 + radius * Math.sin(Math.toRadians(angle)));
                lines[(i * 4) + 2] = (float) (getWidth() / 2 + (radius + barLength) * Math.cos(Math.toRadians(angle)));
                lines[(i * 4) + 3] = (float) (getHeight() / 2 + (radius + barLength) * Math.sin(Math.toRadians(angle)));
                // 120 bars at 3 degrees each cover the full 360.
                angle += 3;
            }
            canvas.drawLines(lines, barPaint);
        }
        super.onDraw(canvas);
    }

    public void setAudioSessionId(int audioSessionId) {
        if (visualizer != null) {
            visualizer.release();
        }
        // Ids of zero or below create no new Visualizer.
        if (audioSessionId > 0) {
            try {
                visualizer = new Visualizer(audioSessionId);
                // The Visualizer accepts a new capture size only while disabled, so it is enabled
                // last.
                visualizer.setEnabled(false);
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {

                    }

                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                        CircleBarVisualizer.this.waveform = waveform;
                        invalidate();
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
                visualizer.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setColor(int color) {
        barPaint.setColor(color);
        circlePaint.setColor(color);
        invalidate();
    }

    public void setRadius(int radius) {
        // Passing -1 makes the next draw recompute the radius and stroke width from the view size.
        this.radius = radius;
        invalidate();
    }
}
