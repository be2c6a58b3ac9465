/*
 * Thin wrappers over android.util.Log: info and debug messages are written only when
 * App.isApkDebugable() returns true, while error, warning and verbose messages are always written.
 */
package com.garritra.global;

import android.util.Log;

public class xrLog {
	public static void i(String Tag, String Msg) {
		if (App.isApkDebugable())
			Log.i(Tag, Msg);
	}
	
	public static void d(String Tag, String Msg) {
		if (App.isApkDebugable())
			Log.d(Tag, Msg);
	}
	
	public static void e(String Tag, String Msg) {
		Log.e(Tag, Msg);
	}
	
	public static void w(String Tag, String Msg) {
		Log.w(Tag, Msg);
	}
	
	public static void v(String Tag, String Msg) {
		Log.v(Tag, Msg);
	}
}
