// Stand-in for the maker's list preference view, not available; a preference row that shows a
// single-choice dialog of android:entries and stores the matching android:entryValues string.
package com.a4u.mp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

public class MaterialListPreference extends MaterialStandardPreference {

    public MaterialListPreference(Context context) {
        this(context, null);
    }

    public MaterialListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    /** A click on the row opens the choice dialog. */
    @Override
    public boolean performClick() {
        showDialog();
        super.performClick();
        return true;
    }

    private String value() {
        return key == null ? defaultValue : prefs().getString(key, defaultValue);
    }

    private int selectedIndex() {
        String value = value();
        if (entryValues != null && value != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void updateSummary() {
        int index = selectedIndex();
        if (entries != null && index >= 0 && index < entries.length) {
            setSummary(entries[index]);
        } else {
            setSummary(summaryText);
        }
    }

    private void showDialog() {
        if (entries == null || entryValues == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(titleView.getText())
                .setSingleChoiceItems(entries, selectedIndex(), (dialog, which) -> {
                    if (key != null && which >= 0 && which < entryValues.length) {
                        prefs().edit().putString(key, entryValues[which].toString()).apply();
                    }
                    updateSummary();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
