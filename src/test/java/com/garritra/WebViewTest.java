/*
 * Robolectric tests of MainActivity's web view handling. Each test calls the clients registered on
 * the system web view directly and reads the result back through ShadowWebView: the last URL it
 * loaded, its go-back count and its listeners, along with started activities and toasts. The tests
 * cover link overriding (dialer, mail, maps, bundled files, logout, login, channel parameter),
 * progress, the error page and its retry, pull refresh, JS alerts, downloads and the file chooser.
 * They also cover the back key and back URLs, checks on deep links and load-URL intents, and the
 * URL helpers of App and xrUtils. setUp keeps the activity controller so tests can deliver new
 * intents, and tearDown destroys the activity.
 */
package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.lock.pattern.UnlockGesturePasswordActivity;
import com.garritra.ui.MainActivity;
import com.garritra.util.xrUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Base of the site's web pages; the tests append page names to it.
     */
    private static final String SITE = "https://www.finapp.example/webapp2.0/";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // TestSupport.startMain(), keeping the controller for newIntent and destroy
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestSupport.idle(2000);
    }

    @After
    public void tearDown() {
        // The controller is null if setUp failed before building the activity.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void linksDialLocalFilesLogoutGestureLoginAndChannel() throws Exception {
        // Each pair is a link and the intent action the app must start for it. A true return from
        // shouldOverrideUrlLoading means the web view does not load the link itself.
        String[][] links = {{"tel:10086", Intent.ACTION_DIAL}, {"mailto:a@b.example", Intent.ACTION_VIEW},
                {"geo:0,0?q=x", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(link[0], client().shouldOverrideUrlLoading(sys(), link[0]));
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(link[1], opened.getAction());
            assertEquals(link[0], opened.getDataString());
        }
        client().shouldOverrideUrlLoading(sys(), "file:///webapp2.0/login.html");
        assertEquals("file:///android_asset/www.finapp.example/webapp2.0/login.html", loaded());

        // a known user with a gesture logs in on the site, then out through the logout link
        App app = TestSupport.app();
        // A stored user with a gesture, so that both the logout link and the login link below take
        // their gesture paths.
        app.getDBManager().add(Collections.singletonList(new User(7, "张三", true)));
        app.getDBManager().setActiveUser(7);
        app.getDBManager().updateGestureRegistered(7, true);
        TestSupport.webLogin(main, 7);
        client().shouldOverrideUrlLoading(sys(), "file:///logout/wapout");
        assertFalse(app.isLogin());
        assertEquals(App.mainPageUrl(), loaded());

        // With a gesture registered, a link to the login page opens the unlock screen instead of
        // loading the page.
        client().shouldOverrideUrlLoading(sys(), SITE + "login.html");
        assertEquals(UnlockGesturePasswordActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The page already has a query, so the channel parameter is appended with & and the page
        // reloads with it.
        client().onPageStarted(sys(), SITE + "register.html?from=a", null);
        assertEquals(SITE + "register.html?from=a&c=xinrongcaifu", loaded());
    }

    @Test
    public void progressErrorPullAlertDownloadAndFileInput() throws Exception {
        View bar = main.findViewById(R.id.progressBar);
        sys().loadUrl(SITE + "account.html");
        chrome().onProgressChanged(sys(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome().onProgressChanged(sys(), 100);
        assertEquals(View.GONE, bar.getVisibility());

        String failing = SITE + "projectlist.html";
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The previous page finishes first, then the
        // failure replaces the page container with the error layout. The retry reloads the failing
        // URL, and the layouts switch back only once that URL reports loading and finishing.
        client().onPageFinished(sys(), SITE + "account.html");
        client().onReceivedError(sys(), -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        View error = main.findViewById(R.id.error_layout);
        View page = main.findViewById(R.id.mainrefreshableviewcontainer);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        main.findViewById(R.id.refresh_button).performClick();
        assertEquals(failing, loaded());
        client().onLoadResource(sys(), failing);
        client().onPageFinished(sys(), failing);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        View swipe = main.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pull refresh is enabled only while the page is scrolled to the top: 300 disables it, 0
        // enables it again.
        client().onPageStarted(sys(), SITE + "account.html", null);
        sys().scrollTo(0, 300);
        assertFalse(swipe.isEnabled());
        sys().scrollTo(0, 0);
        assertTrue(swipe.isEnabled());

        // The alert text is shown as a toast and the result is cancelled, so the page's script
        // does not wait on a dialog.
        JsResult result = new JsResult(r -> { });
        assertTrue(chrome().onJsAlert(sys(), SITE + "account.html", "余额不足", result));
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(result).wasCancelled());

        shadowOf(sys()).getDownloadListener().onDownloadStart(SITE + "app.apk", "ua", "", "application/octet-stream", 9);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SITE + "app.apk", browser.getDataString());

        // A one-element array lets the callback lambda store the Uris it receives. The chooser
        // intent from createIntent is started unchanged, and the result parser is installed only
        // while the result is delivered, then removed in finally.
        Uri[][] chosen = {null};
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");   // as the engine makes it
        chrome().onShowFileChooser(sys(), uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        });
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        engineParsesChooserResults(true);
        try {
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(photo));
        } finally {
            engineParsesChooserResults(false);
        }
        assertEquals(photo, chosen[0][0]);
    }

    @Test
    public void backKeyHintBackUrlGoBackMainPageAndBackground() {
        sys().loadUrl(App.mainPageUrl());
        int toasts = ShadowToast.shownToastCount();
        press(0);
        // The hint is stored under isDoubleClick, so a timestamp within the last minute shows it
        // was just written.
        press(0);   // within 500 ms of the first: the hint, stored for a week
        assertEquals(main.getString(R.string.double_click_info), ShadowToast.getTextOfLatestToast());
        long hinted = main.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("isDoubleClick", 0);
        assertTrue(System.currentTimeMillis() - hinted < 60_000);
        // The idle of 600 ms ends the 500 ms window. A second double press within the week shows
        // no new hint (only one toast in total) and moves the task to the back.
        TestSupport.idle(600);
        press(0);
        press(0);
        TestSupport.idle(600);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // Off the main page with no back URL set, the back key loads the main page.
        sys().loadUrl(SITE + "account.html");
        back();
        assertEquals(App.mainPageUrl(), loaded());

        sys().loadUrl(SITE + "account.html");
        main.setBackUrl(SITE + "projectlist.html");
        back();
        assertEquals(SITE + "projectlist.html", loaded());
        // A link navigation clears the back URL, so the next back press goes to the main page.
        client().shouldOverrideUrlLoading(sys(), SITE + "call.html");   // a link: its page set none
        sys().loadUrl(SITE + "call.html");
        back();
        assertEquals(App.mainPageUrl(), loaded());

        TestSupport.web(main).pushEntryToHistory(SITE + "account.html");   // the engine's history
        TestSupport.web(main).pushEntryToHistory(SITE + "call.html");
        // The value goback makes the back key call the web view's goBack once instead of loading a
        // URL.
        main.setBackUrl("goback");
        back();
        assertEquals(1, TestSupport.web(main).getGoBackInvocations());

        press(0, 1);   // held down: the exit warning (the exit itself, 1.8 s on, would end the JVM)
        assertEquals(main.getString(R.string.long_time_press_to_exit), ShadowToast.getTextOfLatestToast());
        // Idles only 600 ms, well short of the 1.8 s at which the held key would exit.
        TestSupport.idle(600);
    }

    @Test
    public void backUrlsOfTheBridgeAreResolvedAgainstThePage() {
        // The current page has a query. Relative names resolve against its directory, root paths
        // against its origin, and absolute URLs stay as given.
        sys().loadUrl(SITE + "account.html?from=/webapp2.0/index.html");
        String[][] cases = {
            {"projectlist.html", SITE + "projectlist.html"},
            {"/webapp2.0/call.html", SITE + "call.html"},
            {"https://m.finapp.example/x.html", "https://m.finapp.example/x.html"},
        };
        for (String[] c : cases) {
            main.setBackUrl(c[0]);
            // setBackUrl posts its work to the main looper, so the looper runs briefly before the
            // read.
            TestSupport.idle(10);
            assertEquals(c[0], c[1], main.getBackUrl());
        }
    }

    @Test
    public void deepLinksAreCheckedAndOnlyTheAppsOwnPagesLoad() throws Exception {
        // The server's signed pair is accepted, and the page loads over https with the same path
        // and query. The same params with a sign of 64 zeros show a different toast and are
        // refused.
        String[] pair = signedPair();
        String query = "?params=" + pair[0] + "&sign=" + pair[1];
        assertEquals("验证成功！", deepLink("xrapp://www.finapp.example/webapp2.0/account.html" + query));
        assertEquals(SITE + "account.html" + query, loaded());
        assertEquals("验证失败:签名无效",
                deepLink("xrapp://www.finapp.example/webapp2.0/call.html?params=" + pair[0] + "&sign=" + "0".repeat(64)));

        // Another host of the site's domain is loaded over https. evil.example and a host that
        // only begins with the site's name are refused, so the last loaded URL stays the same.
        deepLink("xrapp://m.finapp.example/x.html");
        assertEquals("https://m.finapp.example/x.html", loaded());
        deepLink("xrapp://evil.example/x.html");
        deepLink("xrapp://www.finapp.example.evil.example/x.html");
        assertEquals("https://m.finapp.example/x.html", loaded());

        String action = "android.intent.action.garritra.LOAD_URL";
        // The load-URL action loads a page of the site, and an intent carrying another host's URL
        // leaves the page unchanged.
        controller.newIntent(new Intent(action, Uri.parse(SITE + "projectlist.html")));
        assertEquals(SITE + "projectlist.html", loaded());
        controller.newIntent(new Intent(action, Uri.parse("https://evil.example/webapp2.0/projectlist.html")));
        assertEquals(SITE + "projectlist.html", loaded());
    }

    @Test
    public void siteUrlsAndCookieDomains() {
        // A root path gets the site origin prepended; an absolute URL of another host is returned
        // unchanged.
        String login = "/webapp2.0/login.html?ref=%2Fwebapp2.0%2Faccount.html";
        assertEquals("https://www.finapp.example" + login, App.makeRightUrl(login));
        assertEquals("https://evil.example/a.html", App.makeRightUrl("https://evil.example/a.html"));

        // For a host name the helper returns the last two labels with a leading dot; for an IP
        // address it returns the address as is.
        assertEquals(".finapp.example", xrUtils.getUrlLevel1Domain(SITE + "index.html"));
        assertEquals("192.168.1.2", xrUtils.getUrlLevel1Domain("http://192.168.1.2/a.html"));
    }

    private WebViewClient client() {
        return TestSupport.web(main).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return TestSupport.web(main).getWebChromeClient();
    }

    private WebView sys() {
        return TestSupport.sysView(main);
    }

    private String loaded() {
        return TestSupport.web(main).getLastLoadedUrl();
    }

    /** The back key pressed (held for the given repeats) and released. */
    private void press(int... repeats) {
        // All events share one timestamp. The repeat count given to each down event is what lets
        // the activity tell a held key from a tap.
        long t = SystemClock.uptimeMillis();
        for (int repeat : repeats) {
            main.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat));
        }
        main.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** A single back press, with the bridge's posted back URL applied first. */
    private void back() {
        // The first idle applies a back URL posted by setBackUrl; the last passes the 500 ms
        // double-press window so later presses count as single.
        TestSupport.idle(10);
        press(0);
        TestSupport.idle(600);
    }

    /** Delivers the link as the singleTask system does and returns the check's toast. */
    private String deepLink(String link) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The check's toast may come back through the looper after other threads work, so it is
        // polled until a new toast appears.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Stands in for the web engine's parser of chooser results, which Robolectric lacks. */
    private static void engineParsesChooserResults(boolean on) {
        // Statics returns the data Uri in an array for RESULT_OK with data, and null otherwise.
        // The provider answers getStatics with it and null to everything else. It goes into
        // WebViewFactory's cached provider, through which the framework's
        // FileChooserParams.parseResult reads.
        ClassLoader loader = WebViewTest.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (p, m, a) -> (int) a[0] == Activity.RESULT_OK && a[1] != null
                        ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object engine = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getStatics") ? statics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", on ? engine : null);
    }

    /** A params/sign pair the server made, as the Alipay app returns it. */
    private static String[] signedPair() throws Exception {
        // Posts app=1 to the server's certification endpoint, then pulls the params value and the
        // hex sign out of the response text with a regex; the find assertion prints the JSON if
        // the pair is missing.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://www.finapp.example/v2/alipaycredit/zhima_certification_external.jso").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("app=1".getBytes(StandardCharsets.UTF_8));
        }
        String json;
        try (InputStream in = c.getInputStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("params=([^&\"]+)&sign=([0-9a-f]+)").matcher(json);
        assertTrue(json, m.find());
        return new String[] {m.group(1), m.group(2)};
    }
}
