package com.garritra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.garritra.R;
import com.garritra.global.VersionCode;

/**
 * Shown on the first launch of each version. Its button records the version, which
 * SplashActivity compares on the next launch, and goes on to the main screen.
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.guide_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SplashActivity.SHAREDPREFERENCES_FIRST_LAUNCH_KEY, VersionCode.getVersionCode());
                editor.commit();

                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
