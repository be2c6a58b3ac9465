package com.garritra.lock.pattern;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.garritra.R;
import com.garritra.global.App;
import com.garritra.global.xrLog;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents the lock pattern
 * settings. On handset devices, settings are presented as a single list. On
 * extra-large tablets, settings are built from category headers instead.
 */
public class LockPatternManagerActivity extends PreferenceActivity {
    
	/****************************************** Const definitions ******************************************/
    private final int GESTURE_LOGIN_ACTIVITY_REQ_CODE = 20;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so they must
     * stay distinct from each other.
     */
    private final int GESTURE_CREATE_ACTIVITY_REQ_CODE = 30;
    /**
     * Values sent in the "Target" extra to the unlock and create screens; they share numbers with
     * the request codes but are a separate set.
     */
    public static final int LOCKMANAGER_OK = 10;
    public static final int LOCKMANAGER_COMMON_LOGIN = 20;
    public static final int LOCKMANGER_FAIL_TOO_MANY_TIMES = 30;

    private final String LOGIN_ACTIVITY_FOR_RESULT_EXTRA_FROM      = "From";
    private final String LOGIN_ACTIVITY_FOR_RESULT_EXTRA_PREFERENCE= "Preference";
    private final String LOGIN_ACTIVITY_FOR_RESULT_EXTRA_NEWVALUE  = "Newvalue";
    /****************************************** Const definitions ******************************************/
	
	/****************************************** Tag for debugging ******************************************/
    private final String TAG = "xr.SettingActivity";
    /****************************************** Tag for debugging ******************************************/

    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    private Intent mFireIntent;

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masking keeps only the size bits; XLARGE is the top bucket, so this holds for xlarge and
        // any larger size.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if was specified by the application, or if a headers-only layout
     * is not supported on the current device.
     */
    private static boolean isSimplePreferences(Context context) {
        // A single list is used before Honeycomb, where headers are unavailable, and on every
        // screen smaller than xlarge.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFireIntent = getIntent();
        setupActionBar();
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    @Override
    protected void onStop() {
        // syncAppIsInBackground runs after both onStop and onResume so the background flag follows
        // this screen's visibility.
        xrLog.d(TAG, "onStop[" + getIntent().toString() + "]");
        super.onStop();
        App.getInstance().syncAppIsInBackground();
    }
    
    @Override
    protected void onResume(){
        xrLog.d(TAG, "onResume[" + getIntent().toString() + "]");
        super.onResume();
        
        if (App.getInstance().getFireGestureUnlockNecessity()) {
        }
        App.getInstance().syncAppIsInBackground();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Preferences are added after onCreate; on multi-pane devices this returns early and
        // onBuildHeaders fills the screen instead.
        setupSimplePreferencesScreen();        
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }
        // Both preferences below are used without null checks, so their keys must exist in this
        // resource.
        addPreferencesFromResource(R.xml.pref_pattern_locker_manage);
        
        Preference lockPatternModify = findPreference("lock_pattern_modify");
        lockPatternModify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An existing pattern must be confirmed on the unlock screen first; without one,
                // creation is allowed only for a logged-in user, otherwise a toast asks for login.
                if (App.getInstance().getLockPatternUtils().acitveUserHasLockPatternRegistered()) {
                    Intent intent = new Intent();
                    intent.setClass(LockPatternManagerActivity.this, UnlockGesturePasswordActivity.class);
                    intent.putExtra("Target", LOCKMANAGER_OK);
                    LockPatternManagerActivity.this.startActivityForResult(intent, 
                                GESTURE_LOGIN_ACTIVITY_REQ_CODE); 
                }else{
                    if (App.getInstance().isLogin()) {
                        Intent intent = new Intent();
                        intent.setClass(LockPatternManagerActivity.this, 
                                CreateGesturePasswordActivity.class);
                        intent.putExtra("Target", LOCKMANAGER_OK);
                        LockPatternManagerActivity.this.startActivityForResult(intent,
                                GESTURE_CREATE_ACTIVITY_REQ_CODE);
                    }else{
                        Toast.makeText(LockPatternManagerActivity.this, 
                                App.getInstance().getString(R.string.lockpattern_need_login_first), Toast.LENGTH_LONG).show();
                    }
                }
                
                // Returning false leaves the click to the default handling.
                return false;
            }
        });
        
        Preference lockPatternUseCommonLogin = findPreference("lock_pattern_use_common_login");
        lockPatternUseCommonLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.garritra.USE_COMMON_LOGIN");
                // If the handling activity is already in the task, the ones above it are closed
                // and it is brought forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LockPatternManagerActivity.this.startActivity(intent);
                
                return true;        // Means it's consumed, else fall through, for example checkbox
            }
            
        });
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener only logs which key changed.
        sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                xrLog.d(TAG, key + " changed");
            }
        });
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case GESTURE_LOGIN_ACTIVITY_REQ_CODE:{
                switch(resultCode){
                    // Too many failures on the unlock screen: the main instance navigates to the
                    // common login page and this screen closes.
                    case UnlockGesturePasswordActivity.UNLOCK_FAILED_TOO_MANY_TIMES:{
                        App.getInstance().getMainActiveInstance()
                                .Navigate2(App.loginUrl());
                        finish();
                        break;
                    }
                }
                break;
            }
            
            case GESTURE_CREATE_ACTIVITY_REQ_CODE:{
                // A created pattern steps the main instance back off the login page; a main
                // instance must exist here.
                if(resultCode == UnlockGesturePasswordActivity.UNLOCK_SUCCESS && App.getInstance().
                        getMainActiveInstance().URL().startsWith(App.loginUrl())){
                    App.getInstance().getMainActiveInstance().GoBack();
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returning false lets the framework handle the click itself.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes only on xlarge screens that are not forced to the simple list.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Headers load only when the simple list is not used, mirroring the early return in
        // setupSimplePreferencesScreen, so exactly one of the two fills the screen.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }
}
