/*
 * Guide screen before creating a gesture pattern: it greets the active user by name, or hides the
 * greeting if there is none, and its button opens CreateGesturePasswordActivity and closes itself.
 * A static flag lets a second launch finish at once.
 */
package com.garritra.lock.pattern;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garritra.R;
import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.ui.FunctionActivity;

public class GuideGesturePasswordActivity extends FunctionActivity {
    private static boolean mIsExist = false;
    /**
     * Marks an instance that found the static flag already set, so its onDestroy leaves the flag
     * alone.
     */
    private boolean mIsDuplicate = false;
    TextView mUserWelcomeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() does not return early, so the rest of onCreate still runs for a duplicate.
		if(mIsExist){
		    mIsDuplicate = true;
		    finish();
		}
		mIsExist = true;
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_guide);

        mUserWelcomeView = (TextView) findViewById(R.id.username);
        if (mUserWelcomeView != null) {
            StringBuilder sb = new StringBuilder();
            User user = App.getInstance().getDBManager().getActiveUser();
            if (user != null) {
                sb.append("你好，");
                sb.append(user.getName());
                mUserWelcomeView.setText(sb.toString());
                mUserWelcomeView.setVisibility(View.VISIBLE);
            } else {
                mUserWelcomeView.setVisibility(View.GONE);
            }
        }

		findViewById(R.id.gesturepwd_guide_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideGesturePasswordActivity.this, CreateGesturePasswordActivity.class);
				GuideGesturePasswordActivity.this.startActivity(intent);
				GuideGesturePasswordActivity.this.finish();
			}
		});
	}
	
	/**
	 * True from onCreate of the first instance until its onDestroy.
	 */
	public static boolean IsInstanceExist(){
	    return mIsExist;
	}
	
	@Override
    protected void onDestroy() {
        // If a duplicate cleared the flag, IsInstanceExist would report false while the first
        // instance is still alive.
        if (!mIsDuplicate)
            mIsExist = false;
        super.onDestroy();
    }
}
