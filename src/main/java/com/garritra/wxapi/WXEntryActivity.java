package com.garritra.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garritra.global.App;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat hands its reply to a share here. A successful share calls the page's callback
 * (App.fromWebJs, kept by the share for its own scene) on the main screen.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        App.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ERR_OK && App.fromWebJs != null) {
            App.getInstance().getMainActiveInstance().weixinShareSucToBack(App.fromWebJs);
            App.fromWebJs = null;
            App.weixinShareType = null;
        }
        finish();
    }
}
