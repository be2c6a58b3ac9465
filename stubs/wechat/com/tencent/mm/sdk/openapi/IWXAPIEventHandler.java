// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

/** What the app's WXEntryActivity implements to hear from WeChat. */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
