// Stand-in for the maker's seek bar preference view, not available; a preference row with a
// SeekBar that stores a float from 1.0 to 3.0 (steps of 0.1) under android:key.
package com.a4u.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Locale;

public class MaterialSeekBarPreference extends MaterialStandardPreference {

    private static final float MIN = 1.0f;
    private static final float MAX = 3.0f;
    private static final int STEPS = 20;

    private final SeekBar seekBar;

    public MaterialSeekBarPreference(Context context) {
        this(context, null);
    }

    public MaterialSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        float value = MIN;
        if (defaultValue != null) {
            try {
                value = Float.parseFloat(defaultValue.trim());
            } catch (NumberFormatException ignored) {
                // keep MIN
            }
        }
        if (key != null) {
            value = prefs().getFloat(key, value);
        }
        seekBar = new SeekBar(context);
        seekBar.setMax(STEPS);
        seekBar.setProgress(toProgress(value));
        showValue(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                float v = toValue(progress);
                showValue(v);
                if (key != null) {
                    prefs().edit().putFloat(key, v).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        textColumn.addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    private void showValue(float value) {
        setSummary(String.format(Locale.US, "x%.1f", value));
    }

    private static int toProgress(float value) {
        int p = Math.round((value - MIN) / (MAX - MIN) * STEPS);
        return Math.max(0, Math.min(STEPS, p));
    }

    private static float toValue(int progress) {
        // rounded to one decimal so the stored float reads as 1.5 rather than 1.5000001
        return Math.round((MIN + (MAX - MIN) * progress / STEPS) * 10f) / 10f;
    }
}
