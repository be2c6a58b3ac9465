/*
 * Runs the main screen under Robolectric and calls the JavaScript bridge object registered as "xr"
 * directly. The tests check its effects through shadows: URLs loaded into the web view, activities
 * started, dialogs, toasts and the clipboard. QQ, WeChat and Alipay are simulated by installing
 * packages and intent filters into the shadow package manager, and WeChat's reply is simulated by
 * starting the entry activity with result extras. tearDown destroys the activity after each test.
 */
package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garritra.global.App;
import com.garritra.jsinterface.xrJavascriptInterface;
import com.garritra.lock.pattern.UnlockGesturePasswordActivity;
import com.garritra.ui.MainActivity;
import com.garritra.ui.SettingsActivity;
import com.garritra.wxapi.WXEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest {
    /**
     * The app's own site; a page on it may make bridge server calls with the app's cookies, and
     * the first test checks that a page on another host may not.
     */
    private static final String SITE = "https://www.finapp.example";
    /**
     * The share description; a shared text must hold it before the link.
     */
    private static final String DESC = "一起来理财";

    private MainActivity main;
    private xrJavascriptInterface xr;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        main = TestSupport.startMain();
        // The same object is also registered under a second name, which the first test checks.
        xr = (xrJavascriptInterface) TestSupport.web(main).getJavascriptInterface("xr");
        // Activities started during launch are discarded, so each nextStarted call sees only what
        // the step under test started.
        drainStarted();
    }

    @After
    public void tearDown() {
        if (main != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        }
    }

    // A page's server call goes out with the app's cookies and its callbacks come back.
    @Test
    public void bridgeCallsServerWithAppCookiesAndCallsPageBack() throws Exception {
        assertSame(xr, TestSupport.web(main).getJavascriptInterface("xr_android_interface"));
        TestSupport.webLogin(main, 8);
        assertEquals("李四", xr.lastLoginUserName());

        // a page of another site gets no call with the app's cookies; the app's own page does
        WebViewClient client = TestSupport.web(main).getWebViewClient();
        // A page on another host becomes current, so this call must be refused; its success
        // callback, marked by "leak(", must never appear among the loaded URLs.
        client.onPageStarted(TestSupport.sysView(main), "https://www.other.example/x.html", null);
        xr.makeJsonPCall("{\"url\":\"" + SITE + "/v2/member/get_base_info.jso\",\"success\":\"function(d){leak(d)}\"}");
        // Back on the app's own page, the same call is made as a post with success, error and
        // complete callbacks.
        client.onPageStarted(TestSupport.sysView(main), SITE + "/webapp2.0/account.html", null);
        xr.makeJsonPCall("{\"url\":\"" + SITE + "/v2/member/get_base_info.jso\",\"type\":\"post\","
                + "\"success\":\"function(d){ok(d)}\",\"error\":\"function(e){bad(e)}\","
                + "\"complete\":\"function(){done()}\"}");
        // Each callback comes back as a loaded javascript: URL that wraps the function and applies
        // it to an argument; complete gets an empty object, so this URL marks the end of the call.
        String done = "javascript:(function(){done()})({})";
        List<String> urls = loadsUntil(done);
        // The success callback is expected as the URL loaded just before the complete one.
        String success = urls.get(urls.indexOf(done) - 1);
        assertTrue(success, success.startsWith("javascript:(function(d){ok(d)})({"));
        // The server's JSON is the callback's argument, here with state 0 and the logged-in user's
        // name.
        assertTrue(success, success.contains("\"state\":0") && success.contains("\"name\":\"李四\""));
        // Neither the error callback nor the refused page's callback may have run.
        assertFalse(urls.toString(), urls.toString().contains("bad(") || urls.toString().contains("leak("));
    }

    // The calls that set the main screen's state.
    @Test
    public void bridgeSetsMainScreenState() throws Exception {
        ShadowWebView web = TestSupport.web(main);
        TestSupport.pageFinished(main, SITE + "/webapp2.0/projectlist.html");
        // A path makes the back key load that path on the app's site; "goback" below uses the web
        // view's history instead.
        xr.setBackUrl("/webapp2.0/account.html");
        pressBack();
        assertEquals(SITE + "/webapp2.0/account.html", web.getLastLoadedUrl());
        TestSupport.pageFinished(main, SITE + "/webapp2.0/projectlist.html");
        // The shadow is told there is history to return to; the check counts the goBack call and
        // not a new load.
        web.setCanGoBack(true);
        xr.setBackUrl("goback");
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(SITE + "/webapp2.0/projectlist.html", web.getLastLoadedUrl());

        xr.setProductListShow(1);
        assertTrue(TestSupport.app().getCurrentPageInfo().getHasFrameShown());
        xr.setProductListShow(0);
        assertFalse(TestSupport.app().getCurrentPageInfo().getHasFrameShown());

        SwipeRefreshLayout swipe = main.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipe.setEnabled(true);
        xr.enablePull2Refresh(false);
        // The refresh change lands only after the main looper runs, so the looper is idled before
        // the check.
        TestSupport.idle(0);
        assertFalse(swipe.isEnabled());

        // The static flag is reset first so the result does not depend on earlier tests.
        MainActivity.quitTextFlag = 0;
        xr.changeLoadText();
        assertEquals(1, MainActivity.quitTextFlag);

        ShadowToast.reset();
        // Even an empty message produces exactly one toast.
        xr.clickOnAndroid("");
        TestSupport.idle(0);
        assertEquals(1, ShadowToast.shownToastCount());

        // Login without the first flag starts the login-reset action and passes the page as the
        // "Referrer" extra.
        xr.login(false, SITE + "/webapp2.0/account.html");
        Intent reset = nextStarted();
        assertEquals(App.ACTION_LGOIN_RESET, reset.getAction());
        assertEquals(SITE + "/webapp2.0/account.html", reset.getStringExtra("Referrer"));
    }

    // talkInQQ opens QQ; without QQ the page's callback runs instead.
    @Test
    public void talkInQQOpensQQOrCallsPageBack() throws Exception {
        // With activity checking on, starting an intent that no activity resolves fails as on a
        // device, so QQ stays absent until installApp registers its scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        xr.talkInQQ("12345", "noQQ");
        TestSupport.idle(0);
        // Without QQ the named page callback is loaded as a javascript: call and no activity is
        // started.
        assertEquals("javascript:noQQ()", TestSupport.web(main).getLastLoadedUrl());
        assertNull(nextStarted());

        installApp("com.tencent.mobileqq", "mqqwpa");
        xr.talkInQQ("12345", "noQQ");
        TestSupport.idle(0);
        Intent qq = nextStarted();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        // The chat link carries the given number as uin.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", qq.getDataString());
    }

    // Share dialog with the link's QR code, WeChat friend / moments, copy, cancel.
    @Test
    public void shareDialogShowsQrAndSharesThroughWeChat() throws Exception {
        // Each run uses a fresh link, so the QR and clipboard checks cannot pass on a value left
        // over from earlier.
        String link = SITE + "/webapp2.0/invite.html?u=" + System.nanoTime();
        Dialog dialog = share(link);
        assertTrue(dialog.isShowing());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The center pixel must be drawn in 0xFFE65C00, and the whole bitmap must decode back to
        // the link.
        assertEquals(0xFFE65C00, qr.getPixel(qr.getWidth() / 2, qr.getHeight() / 2));
        assertEquals(link, decodeQr(qr));

        ShadowToast.reset();
        // Without the WeChat package the friend button closes the dialog and shows the
        // not-installed toast instead of sending.
        dialog.findViewById(R.id.weixin_friend_buttton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowToast.showedToast("您还没有安装微信，无法分享"));
        assertNull(nextStarted());

        installApp("com.tencent.mm", null);
        share(link).findViewById(R.id.weixin_friend_buttton).performClick();
        // Friend shares use scene 0 with the friend title; moments shares use scene 1 with the
        // circle title.
        assertWeChatShare(nextStarted(), link, 0, "给朋友");
        share(link).findViewById(R.id.weixin_circle_button).performClick();
        assertWeChatShare(nextStarted(), link, 1, "朋友圈见");

        share(link).findViewById(R.id.copy_share_url_button).performClick();
        assertEquals(link, clipboardText());
        assertTrue(ShadowToast.showedToast("链接已复制到剪贴板"));

        dialog = share(link);
        dialog.findViewById(R.id.weixin_share_cancle_textlayout).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
    }

    // The general dialog of a page; WeChat's success reply calls the page back, only for its scene.
    @Test
    public void generalShareCallsPageBackOnWeChatSuccessForItsScene() throws Exception {
        installApp("com.tencent.mm", null);
        String link = SITE + "/webapp2.0/loan.html?id=" + System.nanoTime();
        // The URL before sharing; a reply that must not call the page back leaves it unchanged.
        String before = TestSupport.web(main).getLastLoadedUrl();

        Dialog dialog = shareForBack(link);
        assertTrue(dialog.isShowing());
        // The general dialog has no QR image, unlike the plain share dialog.
        assertNull(dialog.findViewById(R.id.qr_image));
        dialog.findViewById(R.id.weixin_friend_buttton_general).performClick();
        assertFalse(dialog.isShowing());
        assertWeChatShare(nextStarted(), link, 0, "给朋友");
        // A reply with errCode -2 is not ERR_OK and must not call the page; errCode 0 must load
        // the stored fromWebJs callback.
        weChatReplies(-2);
        assertEquals(before, TestSupport.web(main).getLastLoadedUrl());
        weChatReplies(0);
        assertEquals("javascript:afterShare()", TestSupport.web(main).getLastLoadedUrl());

        // Copying the link keeps the stored callback, so fromWebJs is still set afterwards.
        shareForBack(link).findViewById(R.id.copy_share_url_button_general).performClick();
        assertEquals(link, clipboardText());
        assertEquals("afterShare()", App.fromWebJs);

        // The earlier URL is loaded again so the next check can tell whether a callback was
        // loaded.
        TestSupport.sysView(main).loadUrl(before);
        // The share was opened with type "0" but sent to moments (scene 1), so its success reply
        // must leave the page unchanged.
        shareForBack(link).findViewById(R.id.weixin_circle_button_general).performClick();
        assertWeChatShare(nextStarted(), link, 1, "朋友圈见");
        weChatReplies(0);
        assertEquals(before, TestSupport.web(main).getLastLoadedUrl());

        dialog = shareForBack(link);
        dialog.findViewById(R.id.weixin_share_cancle_textlayout_general).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling clears both the stored callback and the share type.
        assertNull(App.fromWebJs);
        assertNull(App.weixinShareType);
    }

    // The server's link opens in Alipay; without Alipay its site is offered.
    @Test
    public void zhimaOpensAlipayOrOffersAlipaySite() throws Exception {
        // Without Alipay the bridge asks first and starts nothing; only the positive button opens
        // the site.
        xr.zhimaCertification("1");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("是否下载并安装支付宝完成认证?", shadowOf(offer).getMessage().toString());
        assertNull(nextStarted());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://m.alipay.com", site.getDataString());

        // The Alipay package is installed with its alipays scheme, so the VIEW intent resolves and
        // is started.
        installApp("com.eg.android.AlipayGphone", "alipays");
        TestSupport.webLogin(main, 7);
        drainStarted();
        xr.zhimaCertification("1");
        Intent alipay = nextStarted();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        Uri url = alipay.getData();
        assertTrue(url.toString(), url.toString().startsWith("alipays://platformapi/startapp?appId=20000067&params="));
        // The params value is URL-safe Base64; decoded, it must start with the app argument and
        // the logged-in uid 7.
        String params = new String(Base64.decode(url.getQueryParameter("params"), Base64.URL_SAFE),
                StandardCharsets.UTF_8);
        assertTrue(params, params.startsWith("app=1&uid=7&"));
        assertTrue(url.getQueryParameter("sign").length() > 0);
    }

    // The options menu opens the settings (gesture switch) and logs in or out.
    @Test
    public void optionsMenuOpensSettingsAndLogsInOrOut() throws Exception {
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.webview)).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        MenuItem loginItem = menu.findItem(R.id.action_login);
        assertEquals(2, menu.size());

        main.onOptionsItemSelected(settingsItem);
        Intent settingsIntent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        try {
            @SuppressWarnings("deprecation")
            SwitchPreference gestureSwitch = (SwitchPreference) settings.get().findPreference("lockpatternswitcher");
            // With the gesture switch off, the login item toggles plain web login: first a logout,
            // then the login page, neither starting an activity.
            gestureSwitch.setChecked(false);

            TestSupport.webLogin(main, 7);
            // The user's row is marked gesture-registered; with the switch off this still must not
            // lead to the unlock screen.
            TestSupport.app().getDBManager().updateGestureRegistered(7, true);
            drainStarted();
            main.onOptionsItemSelected(loginItem);
            assertFalse(TestSupport.app().isLogin());
            assertNull(nextStarted());

            main.onOptionsItemSelected(loginItem);
            assertEquals(SITE + "/webapp2.0/login.html", TestSupport.web(main).getLastLoadedUrl());
            assertNull(nextStarted());

            // With the switch on, the same item opens the unlock screen instead of the login page.
            gestureSwitch.setChecked(true);
            main.onOptionsItemSelected(loginItem);
            Intent unlock = nextStarted();
            assertEquals(UnlockGesturePasswordActivity.class.getName(), unlock.getComponent().getClassName());
        } finally {
            // Destroying in finally means a failed assertion does not leave the settings activity
            // alive for later tests.
            settings.destroy();
        }
    }

    // --- helpers ---

    /** The back key, after the bridge's posted work has run. */
    private void pressBack() {
        TestSupport.idle(0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle(0);
    }

    private Dialog share(String link) {
        xr.shareToWeiXin(true, link, "给朋友", "朋友圈见", DESC, SITE + "/2.0/images/client/ad/adv1.png");
        // The dialog is shown through posted work, so the looper is idled before the latest dialog
        // is taken.
        TestSupport.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog shareForBack(String link) throws Exception {
        // fromWebJs is the page callback kept for WeChat's reply, and the share type "0" sets the
        // scene that reply must match.
        xr.shareToWeiXinForBack("{\"app_url\":\"" + link + "\",\"app_title_friend\":\"给朋友\","
                + "\"app_title_circle\":\"朋友圈见\",\"app_desc\":\"" + DESC + "\","
                + "\"fromWebJs\":\"afterShare()\",\"weixinShareType\":\"0\"}");
        TestSupport.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** WeChat, another app, answers a share as it does on a phone: it starts the app's entry activity. */
    private void weChatReplies(int errCode) throws Exception {
        ComponentName entry = new ComponentName(main.getPackageName(), main.getPackageName() + ".wxapi.WXEntryActivity");
        // The entry activity must be exported, because WeChat runs in a separate app and could not
        // start it otherwise.
        assertTrue(main.getPackageManager().getActivityInfo(entry, 0).exported);
        // The result travels as errCode and transaction extras on the starting intent, which
        // WXEntryActivity passes to App.api.handleIntent.
        Intent reply = new Intent().setComponent(entry).putExtra("errCode", errCode).putExtra("transaction", "webpage");
        // setup runs onCreate, which handles the reply and finishes; destroy then releases the
        // activity.
        Robolectric.buildActivity(WXEntryActivity.class, reply).setup().destroy();
        TestSupport.idle(0);
    }

    private static void assertWeChatShare(Intent sent, String link, int scene, String title) {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(scene, sent.getIntExtra("scene", -1));
        assertEquals(title, sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the description, a newline, then the link.
        assertEquals(DESC + "\n" + link, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String decodeQr(Bitmap qr) throws Exception {
        int w = qr.getWidth();
        int h = qr.getHeight();
        // The bitmap's ARGB pixels feed ZXing's luminance source and hybrid binarizer, and
        // QRCodeReader returns the encoded text or throws if it finds no code.
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static String clipboardText() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The copied text is read from the first item of the primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Waits as TestSupport.waitFor does, running the main looper task by task to note each URL loaded. */
    private List<String> loadsUntil(String last) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TestSupport.waitFor(() -> {
            // Tasks run one at a time, so a URL that a later load replaces in the same batch is
            // still recorded.
            while (!looper.isIdle()) {
                looper.runOneTask();
                String url = TestSupport.web(main).getLastLoadedUrl();
                // Repeated URLs in a row are recorded once, so in the test the entry just before
                // the complete callback is the load before it.
                if (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url)) {
                    urls.add(url);
                }
            }
            // True once the final URL has been seen; until then waitFor keeps calling this.
            return urls.contains(last);
        });
        return urls;
    }

    /** Installs an app; with a scheme, one of its activities opens VIEW links of that scheme. */
    private static void installApp(String pkg, String scheme) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The package alone makes the app look installed; it resolves no links.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (scheme != null) {
            ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme(scheme);
            // An activity named Viewer, with a browsable VIEW filter on the scheme, makes links of
            // that scheme resolve to this package.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    private static Intent nextStarted() {
        // Each call removes and returns the oldest started intent not yet read, or null when none
        // are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drainStarted() {
        while (nextStarted() != null) {
            // discard what the app started before the step under test
        }
    }
}
