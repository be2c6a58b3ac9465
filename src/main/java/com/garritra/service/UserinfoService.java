package com.garritra.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by App at launch; it offers no binding and nothing calls its members.
 */
public class UserinfoService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
