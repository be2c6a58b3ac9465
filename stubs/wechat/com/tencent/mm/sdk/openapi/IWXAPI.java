// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** The app's handle on WeChat. */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(SendMessageToWX.Req req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
