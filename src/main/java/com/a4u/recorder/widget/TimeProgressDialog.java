/*
 * Wraps an AlertDialog that shows a progress bar with a percentage and an elapsed/total time
 * label, both computed from the bar's long progress and max. setMax picks the time format and
 * resets the time label, so it should be called before any setProgress call. The dialog ignores
 * back presses and outside touches, and an optional Cancel button cancels it, firing any cancel
 * listener.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.a4u.recorder.R;

import util.AppUtils;

public class TimeProgressDialog {

	public final CustomProgressBar progressBar;
	public final TextView percentText;
	public final TextView timeText;
	public AlertDialog dialog;
	/**
	 * Stays at 2 until setMax picks 3 for totals of an hour or more.
	 */
	public int timeFormat = 2;

	public TimeProgressDialog(@NonNull Context context, boolean cancelable) {
		View layout = LayoutInflater.from(context)
				.inflate(R.layout.dialog_time_progress, null, false);
		progressBar = layout.findViewById(R.id.custom_progress_bar);
		percentText = layout.findViewById(R.id.tv_percent);
		timeText = layout.findViewById(R.id.tv_time);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setView(layout)
				.setCancelable(false);
		// Without this button the dialog can only be closed from code, since the builder turns
		// cancelable off.
		if (cancelable) {
			builder.setNegativeButton(R.string.cancel, this::onCancelClicked);
		}
		dialog = builder.create();
	}

	private void onCancelClicked(DialogInterface dialog, int which) {
		// Uses cancel rather than dismiss, so a listener set through setOnCancelListener also
		// runs; cancel dismisses the dialog as well.
		this.dialog.cancel();
	}

	public void cancel() {
		dialog.cancel();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public long getMax() {
		return progressBar.getMax();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setProgress(long progress) {
		progressBar.setProgress(progress);

		// Integer math multiplies first: progress 30000 of max 120000 gives 3000000 / 120000 =
		// 25%, where dividing first would give 0.
		percentText.setText((100 * progress / progressBar.getMax()) + "%");
		timeText.setText(AppUtils.formatTime(progress, timeFormat) + "/" + AppUtils.formatTime(progressBar.getMax(), timeFormat));
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		dialog.setOnShowListener(listener);
	}

	public void setMax(long max) {
		progressBar.setMax(max);

		// show hours only from one hour on
		timeFormat = max >= 3600000L ? 3 : 2;
		// The time label restarts at zero, while the bar and the percent text keep their previous
		// values.
		timeText.setText(AppUtils.formatTime(0L, timeFormat) + "/" + AppUtils.formatTime(max, timeFormat));
	}

	public void setTitle(@StringRes int title) {
		dialog.setTitle(title);
	}

	public void show() {
		dialog.show();
	}
}
