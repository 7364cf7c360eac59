/*
 * Asks for a new file name in a given directory and reports the full path to the listener once the
 * name is non-empty and matches no existing file, comparing without case and with the extension
 * appended when missing. show() prefills a free name, checks the name on every keystroke, and
 * replaces the positive button's handler so that an invalid name keeps the dialog open. The
 * builder-style setters must run before show(), which reads them.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.a4u.recorder.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

public class RenameDialog {

	public final Context context;
	public final File directory;
	public final String extension;
	/**
	 * When set, the starting defaultName, with or without its extension, counts as valid even
	 * though that file exists; defaultName must then be non-null, since isValidName calls methods
	 * on it.
	 */
	public boolean allowOriginal;
	public String defaultName;
	public OnRenameListener listener;
	/**
	 * This and cancelListener are handed to the builder inside show(), so they must be assigned
	 * before it is called.
	 */
	public DialogInterface.OnDismissListener dismissListener;
	public DialogInterface.OnCancelListener cancelListener;

	public RenameDialog(@NonNull Context context, @NonNull File directory, @NonNull String extension) {
		this.context = context;
		this.directory = directory;
		this.extension = extension;
	}

	private void onConfirm(EditText editText, TextInputLayout textInputLayout, AlertDialog dialog, View view) {
		String name = editText.getText()
				.toString()
				.trim();
		// The trimmed text is written back and the cursor moved to its end, so the field shows
		// exactly the name that gets checked.
		editText.setText(name);
		editText.setSelection(name.length());
		if (!isValidName(name, textInputLayout))
			return;

		if (listener != null) {
			// The extension is appended exactly as given, so it carries its own dot: "memo" with
			// ".mp3" yields directory + "/memo.mp3".
			name = name.endsWith(extension) ? name : name + extension;
			listener.onRenamed(directory + "/" + name);
		}
		// The dialog is dismissed even with no listener; invalid names returned earlier, leaving
		// the dialog open with its error showing.
		dialog.dismiss();
	}

	public RenameDialog allowOriginal() {
		allowOriginal = true;
		return this;
	}

	public RenameDialog setDefaultName(String defaultName) {
		this.defaultName = defaultName;
		return this;
	}

	public RenameDialog setOnRenameListener(OnRenameListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		// The positive button gets a null listener here and its real one after show(); a listener
		// set through the builder would close the dialog on any tap, even with an invalid name.
		AlertDialog dialog = new MaterialAlertDialogBuilder(context)
				.setTitle(R.string.rename)
				.setView(R.layout.dialog_rename_file)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.cancel())
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.show();

		// The layout's views exist only once show() has run, so these lookups come after it.
		TextInputLayout textInputLayout = dialog.findViewById(R.id.text_input_layout);
		EditText editText = dialog.findViewById(R.id.et_file_name);

		String baseName = TextUtils.isEmpty(defaultName) ? String.valueOf(System.currentTimeMillis()) : defaultName;
		// append an increasing number until the name is free
		String name = baseName;
		int suffix = 1;
		// Example: if "rec.mp3" exists, the loop tries "rec" and then "rec 1", stopping at the
		// first name that is free.
		while (!isValidName(name, textInputLayout)) {
			name = baseName + " " + suffix;
			suffix++;
		}
		editText.setText(name);
		editText.setSelection(name.length());

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
				// The result is ignored; the call only sets or clears the error text as the user
				// types.
				isValidName(sequence.toString(), textInputLayout);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		// The button exists only after show(), so its handler is replaced here.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(view -> onConfirm(editText, textInputLayout, dialog, view));
	}

	public final boolean isValidName(String name, TextInputLayout textLayout) {
		if (allowOriginal) {
			if (defaultName.equalsIgnoreCase(name)) {
				return true;
			}

			if (defaultName.contains(".")
					&& defaultName.substring(0, defaultName.lastIndexOf(".")).equalsIgnoreCase(name)) {
				return true;
			}
		}

		if (TextUtils.isEmpty(name)) {
			textLayout.setError(context.getString(R.string.msg_not_be_empty));
			return false;
		} else {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (name.endsWith(extension)) {
						if (file.getName()
								.equalsIgnoreCase(name)) {
							textLayout.setError(context.getString(R.string.file_already_exists));
							return false;
						}
					} else {
						if (file.getName()
								.equalsIgnoreCase(name + extension)) {
							textLayout.setError(context.getString(R.string.file_already_exists));
							return false;
						}
					}
				}
			}
			textLayout.setError(null);
			return true;
		}
	}

	public interface OnRenameListener {

		void onRenamed(String path);
	}
}
