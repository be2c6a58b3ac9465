/*
 * createDialog builds the dialog with the dialog_style theme and makes an indeterminate
 * ProgressBar its whole content; the private constructor means callers must go through that
 * factory.
 */
package com.garritra.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.garritra.R;

/**
 * A borderless dialog holding only a spinning progress indicator.
 */
public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog(Context context) {
		super(context, R.style.dialog_style);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		dialog.setContentView(progressBar);
		return dialog;
	}
}
