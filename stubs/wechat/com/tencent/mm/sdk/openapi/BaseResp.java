// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

/** WeChat's reply to a request of the app; errCode ERR_OK is a success. */
public class BaseResp {
    public static final int ERR_OK = 0;

    public int errCode;
    public String transaction;
}
