// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Answers from the phone itself: WeChat counts as installed and supported when its package is
 * installed, and a share is handed to that package as an ACTION_SEND intent. WeChat replies by
 * starting the app's activity {@code <package>.wxapi.WXEntryActivity} with the int extra
 * "errCode" (ERR_OK, 0, for a success) and the request's "transaction"; handleIntent reads them.
 */
public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new PhoneWXAPI(context.getApplicationContext());
    }

    private static class PhoneWXAPI implements IWXAPI {
        private final Context context;

        PhoneWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            WXMediaMessage message = req.message;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WECHAT_PACKAGE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, message.title);
            intent.putExtra(Intent.EXTRA_TEXT, message.description + "\n" + message.mediaObject.webpageUrl);
            intent.putExtra("scene", req.scene);
            intent.putExtra("transaction", req.transaction);
            if (message.thumbData != null) {
                intent.putExtra("thumbData", message.thumbData);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ERR_OK);
            resp.transaction = intent.getStringExtra("transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
