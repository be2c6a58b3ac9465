// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    /** A share request; scene says to whom: a friend's chat or the moments timeline. */
    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
