package com.garritra;

import android.content.Intent;
import android.os.Looper;

import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.ui.MainActivity;
import com.tencent.smtt.sdk.CookieManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubWebServer;

/** Shared steps of the tests: the stand-in server, the main screen, its web view and waiting. */
public final class TestSupport {
    private static StubWebServer server;

    /**
     * Each test is a fresh launch of the app: starts the stand-in web server once for the whole
     * test JVM, and resets MainActivity's static page state, which a phone's new process starts
     * anew but Robolectric keeps from test to test.
     */
    public static synchronized void startServer() throws Exception {
        Object[][] pageState = {{"mErrorPageShowFlag", false}, {"mLoadPageResourceFlag", false},
                {"mRefreshBottomFlagToPress", true}, {"mProgressHalf", false}, {"mMainViewHide", false},
                {"mClickToChangeText", false}, {"mMoreClick", false}, {"isPullFresh", true},
                {"mClickFlag", false}, {"mLongPressFlag", false}};
        for (Object[] field : pageState) {
            Field f = MainActivity.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
        if (server == null) {
            try {
                server = StubWebServer.start();
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this JVM
            }
        }
    }

    /** The main screen as the splash starts it, past the logo delay. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        return main;
    }

    public static ShadowWebView web(MainActivity main) {
        return Shadows.shadowOf(sysView(main));
    }

    /** The system web view the X5 view falls back to; the engine calls the clients with it. */
    public static android.webkit.WebView sysView(MainActivity main) {
        com.tencent.smtt.sdk.WebView x5 = (com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview);
        return (android.webkit.WebView) x5.getView();
    }

    /** Leaves the user id cookie of the site in the web view's store, as its login page does. */
    public static void setUserCookie(long uid) {
        CookieManager.getInstance().setCookie("https://www.finapp.example",
                "cookie_user_id=" + uid + "; domain=.finapp.example; path=/");
    }

    /** The page of the app's domain finished: what the engine reports at 100%. */
    public static void pageFinished(MainActivity main, String url) {
        android.webkit.WebView view = sysView(main);
        view.loadUrl(url);
        web(main).getWebChromeClient().onProgressChanged(view, 100);
    }

    /** Logs uid in as the site's login page does: its cookie, then a finished page of the app's domain. */
    public static void webLogin(MainActivity main, long uid) throws InterruptedException {
        setUserCookie(uid);
        pageFinished(main, "https://www.finapp.example/webapp2.0/account.html");
        waitFor(() -> {
            User active = app().getDBManager().getActiveUser();
            return app().isLogin() && active != null && active.getUid() == uid && !app().isUserSyncBlocked();
        });
    }

    /** The next activity the app started with that class name or action, skipping others; null if none. */
    public static Intent nextStarted(String classOrAction) {
        for (Intent next; (next = Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(next.getAction())
                    || (next.getComponent() != null && classOrAction.equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        return null;
    }

    public static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) {
                throw new AssertionError("condition not reached in 5 s");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static App app() {
        return App.getInstance();
    }
}
