// Stand-in for the maker's preference row view, not available; a plain LinearLayout with a title
// and a summary, read from the framework android:* attributes of the layout.
package com.a4u.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class MaterialStandardPreference extends LinearLayout {

    // Framework attributes read from the layout; sorted at class load as obtainStyledAttributes
    // requires.
    private static final int[] ATTRS = {
            android.R.attr.key, android.R.attr.title, android.R.attr.summary,
            android.R.attr.defaultValue, android.R.attr.entries, android.R.attr.entryValues,
            android.R.attr.icon
    };

    static {
        Arrays.sort(ATTRS);
    }

    final String key;
    final String defaultValue;
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final CharSequence summaryText;
    final TextView titleView;
    final TextView summaryView;
    /** Holds the title and summary; subclasses may add views below them. */
    final LinearLayout textColumn;

    public MaterialStandardPreference(Context context) {
        this(context, null);
    }

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        key = a.getString(index(android.R.attr.key));
        CharSequence title = a.getText(index(android.R.attr.title));
        summaryText = a.getText(index(android.R.attr.summary));
        defaultValue = a.getString(index(android.R.attr.defaultValue));
        entries = a.getTextArray(index(android.R.attr.entries));
        entryValues = a.getTextArray(index(android.R.attr.entryValues));
        Drawable icon = a.getDrawable(index(android.R.attr.icon));
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(56));
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0
                && getPaddingBottom() == 0) {
            setPadding(dp(16), dp(8), dp(16), dp(8));
        }
        setClickable(true);
        setFocusable(true);
        Drawable background = themeDrawable(android.R.attr.selectableItemBackground);
        if (background != null && getBackground() == null) {
            setBackground(background);
        }

        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            LayoutParams lp = new LayoutParams(dp(24), dp(24));
            lp.setMarginEnd(dp(24));
            addView(iconView, lp);
        }

        textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        addView(textColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(title);
        textColumn.addView(titleView);

        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ColorStateList secondary = themeColor(android.R.attr.textColorSecondary);
        if (secondary != null) {
            summaryView.setTextColor(secondary);
        }
        textColumn.addView(summaryView);
        setSummary(summaryText);
    }

    public void setSummary(int resId) {
        setSummary(getContext().getText(resId));
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    private Drawable themeDrawable(int attr) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    private ColorStateList themeColor(int attr) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
