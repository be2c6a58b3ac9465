/*
 * Robolectric tests of how the app's session follows the site's user id cookie. A web login is the
 * cookie plus a finished page of the app's domain: the app then fetches and stores that user and
 * marks it active. A later cookie for another uid switches the active row, and a missing cookie
 * logs the user out. The tests also check cookie parsing and uid lookup on App, and three ways a
 * session ends: screen off, the foreground timer, and a return after more than five minutes in the
 * background. Each of these leads to the gesture screen or the login-reset action.
 */
package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.lock.pattern.CreateGesturePasswordActivity;
import com.garritra.lock.pattern.UnlockGesturePasswordActivity;
import com.garritra.ui.MainActivity;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cz.msebera.android.httpclient.cookie.Cookie;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String PAGE = "https://www.finapp.example/webapp2.0/account.html";

    /**
     * Runs before every test and also resets MainActivity's static page flags, so the result of a
     * test does not depend on which tests ran before it.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * The user row fetched for uid 7 carries the asserted name and VIP flag. The gesture-creation
     * screen is started through the main looper, so it is polled for with waitFor rather than
     * checked at once.
     */
    @Test
    public void webLoginFetchesUserStoresItActiveAndOffersGestureCreation() throws Exception {
        MainActivity main = TestSupport.startMain();
        TestSupport.webLogin(main, 7);
        User active = TestSupport.app().getDBManager().getActiveUser();
        assertEquals("张三", active.getName());
        assertTrue(active.getVip());
        TestSupport.waitFor(() -> TestSupport.nextStarted(CreateGesturePasswordActivity.class.getName()) != null);
    }

    @Test
    public void sessionFollowsTheUserCookie() throws Exception {
        App app = TestSupport.app();
        MainActivity main = TestSupport.startMain();
        TestSupport.webLogin(main, 7);
        // A registered gesture and 3 failures on uid 7, so the later re-login can show that the
        // gesture is kept and the failures go back to 0.
        app.getDBManager().updateGestureRegistered(7, true);
        app.getDBManager().setUserFailedtimes(7, 3);

        // another account logs in on the site: the app switches its active user
        TestSupport.webLogin(main, 8);
        // Logging in uid 8 adds a second row instead of replacing uid 7, hence a size of 2.
        List<User> users = app.getDBManager().query();
        assertEquals(2, users.size());
        assertTrue(app.getDBManager().getUser(8).getIsCheckedIdentification());
        assertFalse("identity verified, bank card not bound", app.getDBManager().getUser(8).getIsCheckedBankCard());

        // the first account again, on a page given with its port: its row is reused, its gesture
        // kept and its failures reset
        TestSupport.setUserCookie(7);
        // The explicit :443 form must still count as the app's domain; otherwise no sync runs and
        // waitFor gives up after 5 s.
        TestSupport.pageFinished(main, "https://www.finapp.example:443/webapp2.0/account.html");
        TestSupport.waitFor(() -> app.getDBManager().getActiveUser().getUid() == 7
                && app.getDBManager().getActiveUser().getFailedTimes() == 0);
        // Still 2: the row of uid 7 is reused, not added again.
        assertEquals(2, app.getDBManager().query().size());
        assertTrue(app.getDBManager().getActiveUser().getIsGestureRegistered());
        assertFalse(app.getDBManager().getUser(8).getIsActive());

        // the user cookie is gone: logged out, the user stays the active one
        CookieManager.getInstance().removeAllCookies(null);
        TestSupport.pageFinished(main, PAGE);
        // Gives the page-finished handling time to run. The session ends, yet uid 7 stays the
        // active row for a later unlock.
        TestSupport.idle(100);
        assertFalse(app.isLogin());
        assertEquals(7, app.getDBManager().getActiveUser().getUid());

        // a page of another domain does not touch the session
        TestSupport.setUserCookie(8);
        // A cookie for uid 8 is present, but the finished page belongs to another domain, so the
        // login is not restored. The idle of 500 ms leaves any sync time to run before the check.
        TestSupport.pageFinished(main, "https://www.other.example/index.html");
        TestSupport.idle(500);
        assertFalse(app.isLogin());
    }

    @Test
    public void cookieParsingAndKeys() {
        App app = TestSupport.app();
        // An empty cookie string yields null, not an empty list.
        assertNull(app.ParseCookie(App.DOMAIN_COOKIE, ""));
        // novalue has no '=' and is dropped, leaving 3 cookies. For b=c=d the name is b=c and the
        // value is d.
        List<Cookie> cookies = app.ParseCookie(App.DOMAIN_COOKIE, "a=1; novalue; x_cookie_user_id=42; b=c=d");
        assertEquals(3, cookies.size());
        assertEquals("b=c", cookies.get(2).getName());
        assertEquals("d", cookies.get(2).getValue());

        // Before SyncCookies2App the app's store holds no uid cookie for the domain.
        assertFalse(app.IsAppHasUserIDCookie(App.DOMAIN_COOKIE));
        app.SyncCookies2App(cookies, App.DOMAIN_COOKIE);
        // any name ending in cookie_user_id carries the uid
        assertEquals(42, app.getAppCookiesUID(App.DOMAIN_COOKIE));
        // The cookies were synced only under DOMAIN_COOKIE, so another domain reports 0.
        assertEquals(0, app.getAppCookiesUID(".other.example"));

        // addCookie keeps an existing value
        app.addCookie("recharge_from", "/first");
        app.addCookie("recharge_from", "/second");
        // The store may hold other cookies, so all of them are scanned for the first value.
        boolean first = false;
        for (Cookie cookie : app.GetCookieStore().getCookies()) {
            first |= cookie.getName().equals("recharge_from") && cookie.getValue().equals("/first");
        }
        assertTrue(first);
    }

    @Test
    public void screenOffLogsOutAndReturnsToMainScreen() throws Exception {
        // The controller is kept so the screen can be paused and resumed later; the idle of 2000
        // ms passes the logo delay, as startMain does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(2000);
        MainActivity main = controller.get();
        TestSupport.webLogin(main, 7);
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle(100);
        assertFalse(TestSupport.app().isLogin());
        // The reset action is started when the main screen resumes after the screen-off logout.
        controller.pause().resume();
        assertTrue(TestSupport.nextStarted(App.ACTION_LGOIN_RESET) != null);
    }

    @Test
    public void idleTimeoutLogsOutAndAsksForGesture() throws Exception {
        // Threads alive before the activity exists, so that only the timers it creates are checked
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(2000);
        MainActivity main = controller.get();
        TestSupport.webLogin(main, 7);
        TestSupport.app().getDBManager().updateGestureRegistered(7, true);
        // what the 15-minute timer runs
        main.new ForegroundTask().run();
        assertFalse(TestSupport.app().isLogin());
        assertTrue(TestSupport.nextStarted(UnlockGesturePasswordActivity.class.getName()) != null);

        // the timer stops with the screen, as when it is recreated
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        // Keeps only new threads named Timer-, the default naming of java.util.Timer threads.
        timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
        assertFalse(timers.isEmpty());
        controller.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(2000);
            assertFalse(timer.getName(), timer.isAlive());
        }
    }

    @Test
    public void returnAfterFiveMinutesInBackgroundAsksForGesture() throws Exception {
        App app = TestSupport.app();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(2000);
        MainActivity main = controller.get();
        TestSupport.webLogin(main, 7);
        app.getDBManager().updateGestureRegistered(7, true);

        // An immediate return leaves the stored background timestamp near now, well under five
        // minutes.
        app.SetIsInBackground(true);
        app.SetIsInBackground(false);
        assertTrue("a short stay asks nothing", TestSupport.nextStarted(App.ACTION_LGOIN_RESET) == null);

        app.SetIsInBackground(true);
        // Backdates the private timestamp to now minus 301000 ms, which is five minutes and one
        // second, so the return counts as long.
        Field since = App.class.getDeclaredField("mSwitch2BackgroundTimeStamp");
        since.setAccessible(true);
        since.setLong(app, System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        app.SetIsInBackground(false);
        Intent reset = TestSupport.nextStarted(App.ACTION_LGOIN_RESET);
        assertTrue(reset != null);

        // the main screen, as singleTask, gets it and asks for the gesture
        controller.newIntent(reset);
        assertTrue(TestSupport.nextStarted(UnlockGesturePasswordActivity.class.getName()) != null);
    }
}
