package com.garritra.global;

import android.content.pm.PackageManager;

public class VersionCode {
    public static int versionCode=0;
    public static String versionName;
    /**
     * Looks up the "com.garritra" package on every call. If the lookup fails, the last cached value
     * is returned: 0 until a lookup succeeds.
     */
    public static int getVersionCode(){
        try {
            versionCode =App. getInstance().getPackageManager().getPackageInfo("com.garritra", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Same as getVersionCode, but the cached fallback is null until a lookup succeeds.
     */
    public static String getVersionName(){
        try {
            versionName =App. getInstance().getPackageManager().getPackageInfo("com.garritra", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
