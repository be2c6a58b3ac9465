package com.garritra.global;

import android.content.Context;

import com.garritra.net.DownloadLoadImageThread;

/**
 * Fetches the version description and the advertisement description from the server into the
 * app's files folder, where SplashActivity and MainActivity read them on the next launch.
 */
public class UpdateManager {
	private static final String TAG = "xr.UpdateManager";
	private Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void startgetxml() {
		final String folder = mContext.getFilesDir().getPath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(App.androidVersionUrlBase + App.androidVersionFileName, folder, App.androidVersionFileName);
				download(App.androdAdvDescriptionUrlBase + App.androdAdvDescriptionFileName, folder, App.androdAdvDescriptionFileName);
			}
		}).start();
	}

	private void download(String url, String folder, String fileName) {
		try {
			if (new DownloadLoadImageThread(folder, url, fileName, null).getImage(url, folder + "/" + fileName) == null) {
				xrLog.e(TAG, "download failed[" + url + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
