/*
 * A Handler that shows and hides one progress dialog for its owner Activity. The dialog is created
 * lazily and reused. Each request is posted rather than run directly, so calls from any thread run
 * in order on the looper of the thread that built this handler.
 */
package com.garritra.global;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.garritra.widget.CustomProgressDialog;

public class xrUIHandler extends Handler {
	private Activity mOwner = null;
	private CustomProgressDialog mProgressDialog;
	
	public xrUIHandler(Activity owner) {
		mOwner = owner;
		mProgressDialog = null;
	}
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
	
	public void showProgress(boolean Show) {
		if (Show) {
			this.post(new Runnable() {
				@Override
				public void run() {
					// Reuse the dialog while it exists. A hide sets it back to null, so the next
					// show after a hide builds a fresh one.
					if (mProgressDialog == null) {
						mProgressDialog = CustomProgressDialog.createDialog(mOwner);
					}
					
					mProgressDialog.show();
				}
			});
		} else {
			this.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			});
		}
	}
	
	/**
	 * Works like showProgress but marks the dialog non-cancelable. A dialog already opened by
	 * showProgress is reused and becomes non-cancelable too, and it stays that way for later
	 * showProgress calls until a hide discards it.
	 */
	public void showModalProgress(boolean Show) {
		if (Show) {
			this.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog == null) {
						mProgressDialog = CustomProgressDialog.createDialog(mOwner);
					}
					mProgressDialog.setCancelable(false);
					
					mProgressDialog.show();
				}
			});
		} else {
			this.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			});
		}
	}
}
