package com.garritra.global;

import android.content.Context;

import com.garritra.net.DownloadLoadImageThread;

import java.io.File;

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

	/**
	 * Downloads into a temporary file first and then replaces the file, so a reader never sees it
	 * half written.
	 */
	private void download(String url, String folder, String fileName) {
		File temp = new File(folder, fileName + ".tmp");
		try {
			if (new DownloadLoadImageThread(folder, url, fileName, null).getImage(url, temp.getPath()) == null
					|| !temp.renameTo(new File(folder, fileName))) {
				xrLog.e(TAG, "download failed[" + url + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
