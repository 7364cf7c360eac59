// Stand-in for the maker's animated timer view, not available; a plain text view showing the
// time as mm:ss, or h:mm:ss from one hour on.
package com.a4u.timelyview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class TimelyTimeView extends AppCompatTextView {

    public TimelyTimeView(Context context) {
        this(context, null);
    }

    public TimelyTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TimelyTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTime(0);
    }

    /** Shows the given time in milliseconds. */
    public void setTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        setText(h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s));
    }
}
