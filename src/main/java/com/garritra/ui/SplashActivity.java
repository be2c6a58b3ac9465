/*
 * Picks the first screen at launch. init prepares the app folders and compares the int stored
 * under isFirstLaunch with the current version code. On a match, a worker thread reads
 * advertisement settings from a version description XML file and posts GO_HOME with them;
 * otherwise GO_GUIDE is posted. mHandler handles both on the main thread, starting MainActivity
 * with the ad flag and time as extras, or GuideActivity, then finishes the splash so Back doesn't
 * return to it.
 */
package com.garritra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garritra.global.App;
import com.garritra.global.VersionCode;
import com.garritra.global.VersionDescriptionXmlParser;
import com.garritra.global.xrLog;

import java.io.File;
import java.util.HashMap;

import org.xml.sax.SAXParseException;

public class SplashActivity extends Activity {


    public static String BUNDLE_ETRA_SHOW_ADV_KEY = "showAdvertise";
    public static String BUNDLE_ETRA_SHOW_ADV_TIME_KEY = "showAdvertiseTime";

    private static final int GO_HOME = 0;

    private static final int GO_GUIDE = 1;

    private static final int IMAGE_STATE = 2;

    /**
     * Zero still defers the switch through the message queue until after onCreate returns.
     */
    private static final long SPLASH_DELAY_MILLIS = 0;

    public static final String SHAREDPREFERENCES_NAME = "settings";


    /**
     * Holds a version code rather than a flag; this class reads it but never writes it.
     */
    public static final String SHAREDPREFERENCES_FIRST_LAUNCH_KEY = "isFirstLaunch";


    public static final String SHAREDPREFERENCES_APP_CHANNEL = "appChannel";

    private static String TAG = SplashActivity.class.toString();

    public static Object AppChannelName = null;

    int mIsFirstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Folder setup failures are only printed, and startup continues either way.
        try {
            App.getAppFilesFolder();
            App.getAppCacheFolder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // A missing key reads as 0, so a fresh install goes to the guide; a stored 12 with version
        // code 12 goes home.
        mIsFirstLaunch = preferences.getInt(SHAREDPREFERENCES_FIRST_LAUNCH_KEY, 0);

        if (mIsFirstLaunch == VersionCode.getVersionCode()) {
            new xrAdvDescParseThread().start();
        } else {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        }
    }


    /**
     * Built with no Looper argument while the activity is constructed, so messages from the worker
     * thread are handled on the main thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome(msg.getData().getString(BUNDLE_ETRA_SHOW_ADV_KEY), msg.getData().getInt(BUNDLE_ETRA_SHOW_ADV_TIME_KEY));
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void goHome(String show_adv, int adv_time) {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.putExtra(BUNDLE_ETRA_SHOW_ADV_KEY, show_adv);
        intent.putExtra(BUNDLE_ETRA_SHOW_ADV_TIME_KEY, adv_time);
        SplashActivity.this.startActivity(intent);


        finish();
    }

    private void goGuide() {
        Intent gudieIntent = new Intent(SplashActivity.this, GuideActivity.class);
        SplashActivity.this.startActivity(gudieIntent);
        finish();
    }

    public class xrAdvDescParseThread extends Thread {
        @Override
        public void run() {
            try {
                // These defaults stand when the file is absent or unparseable, or when it yields
                // an empty map.
                String hasAdvStage = App.DEFAULT_ADV_SHOW_KEY;
                int advShowTime = App.DEFAULT_ADV_SHOW_TIME;
                File file = new File(App.getInstance().getFilesDir().getPath() + "/" + App.androidVersionFileName);
                if (file.exists()) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    try {
                        hashMap = VersionDescriptionXmlParser.parseXml(App.androidVersionFileName);
                    } catch (SAXParseException e) {
                        // A malformed file is removed, so later launches skip it and use the
                        // defaults.
                        file.delete();
                    } catch (Exception e) {
                        // Any other failure to read it also leaves the defaults.
                        e.printStackTrace();
                    }

                    try {
                        if (!hashMap.isEmpty()) {
                            hasAdvStage = hashMap.get("show_adv");
                            // If adv_time is missing or not a number, parseInt throws after
                            // show_adv was already taken, so the file's flag pairs with the
                            // default time.
                            advShowTime = Integer.parseInt(hashMap.get("adv_time"));
                        }
                    } catch (Exception e) {
                        xrLog.e(TAG, e.getLocalizedMessage());
                    }
                }

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_ETRA_SHOW_ADV_KEY, hasAdvStage);
                bundle.putInt(BUNDLE_ETRA_SHOW_ADV_TIME_KEY, advShowTime);
                message.setData(bundle);
                message.what = GO_HOME;
                // Sent whatever the file held, so the splash moves on once this point is reached.
                mHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
