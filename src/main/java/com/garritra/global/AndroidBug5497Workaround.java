package com.garritra.global;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen activity adjustResize does not shrink the content when the soft keyboard
 * shows. This keeps the content view's height at the visible display frame, so the focused field
 * of a web page is not hidden behind the keyboard.
 */
public class AndroidBug5497Workaround {

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private View mChildOfContent;
	private int mUsableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom;
		if (usableHeightNow > 0 && usableHeightNow != mUsableHeightPrevious) {
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			params.height = usableHeightNow;
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeightNow;
		}
	}
}
