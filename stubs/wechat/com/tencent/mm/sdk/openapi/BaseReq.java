// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

/** A request WeChat makes of the app. */
public class BaseReq {
    public String transaction;
}
