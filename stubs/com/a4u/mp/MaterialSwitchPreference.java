// Stand-in for the maker's switch preference view, not available; a preference row with a
// SwitchCompat that stores a boolean under android:key in the default shared preferences.
package com.a4u.mp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class MaterialSwitchPreference extends MaterialStandardPreference {

    private final SwitchCompat switchView;

    public MaterialSwitchPreference(Context context) {
        this(context, null);
    }

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean fallback = Boolean.parseBoolean(defaultValue);
        boolean value = key == null ? fallback : prefs().getBoolean(key, fallback);
        switchView = new SwitchCompat(context);
        switchView.setChecked(value);
        switchView.setOnCheckedChangeListener((button, checked) -> store(checked));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(16));
        addView(switchView, lp);
    }

    /** A click on the row toggles the switch (which stores the new value). */
    @Override
    public boolean performClick() {
        switchView.toggle();
        super.performClick();
        return true;
    }

    /** Stores the value and shows it on the switch. */
    public void setValue(boolean value) {
        switchView.setChecked(value);
        store(value);
    }

    private void store(boolean value) {
        if (key != null) {
            prefs().edit().putBoolean(key, value).apply();
        }
    }
}
