/*
 * Shows the function screen and treats each touch-down and every key press as activity, calling
 * App's ForegroundManage whenever a main activity instance is set.
 */
package com.garritra.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garritra.R;
import com.garritra.global.App;

public class FunctionActivity extends Activity {

    static String TAG = SplashActivity.class.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (App.getInstance().mMainActiveInstance != null) {
                App.getInstance().ForegroundManage();
            }
        }

        // Same order as Activity's default dispatch: the window's views first, onTouchEvent only
        // when they don't consume the event.
        return (getWindow().superDispatchTouchEvent(ev)) ? true : onTouchEvent(ev);

    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (App.getInstance().mMainActiveInstance != null) {
            App.getInstance().ForegroundManage();
        }
        // Consumes every key, Back included, so none reaches default handling.
        return true;
    }

}
