/*
 * Drives the gesture-password screens end to end under Robolectric against the stub server that
 * TestSupport starts. The flows covered are logging in through the main screen's web view,
 * creating a pattern by drawing it twice, unlocking by drawing it, and changing it from the
 * manager screen. They also cover the failure count that sends the main screen back to the login
 * page. Every activity is built through build(), which records its controller so that tearDown can
 * pause, stop and destroy them all in reverse order. Server answers come back off the main thread,
 * so helpers poll with TestSupport.waitFor or settle() before asserting.
 */
package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.lock.pattern.CreateGesturePasswordActivity;
import com.garritra.lock.pattern.GuideGesturePasswordActivity;
import com.garritra.lock.pattern.LockPatternManagerActivity;
import com.garritra.lock.pattern.UnlockGesturePasswordActivity;
import com.garritra.lock.view.LockPatternUtils;
import com.garritra.lock.view.LockPatternView;
import com.garritra.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private static final String LOGIN_PAGE = "https://www.finapp.example/webapp2.0/login.html";
    private static final String REFERRER = "https://www.finapp.example/webapp2.0/product.html";
    /**
     * Both patterns have four cells, and a four-cell draw is accepted while the three-cell draws
     * in these tests are refused locally as too short; they share only cell 5, so each is a wrong
     * pattern for the other.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};
    private static final int[] OTHER = {6, 7, 8, 5};

    /**
     * Holds every controller made by build(), in creation order. A test that destroys a screen
     * itself removes its entry first, so tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server is started before the main screen is built, and main is read only after
        // TestSupport.idle(2000) has given the screen time for its start-up work.
        TestSupport.startServer();
        mainController = build(MainActivity.class, null);
        TestSupport.idle(2000);
        main = mainController.get();
    }

    @After
    public void tearDown() throws Exception {
        settle(); // let answers still under way arrive in this test
        // Walks backwards so that later screens go before the ones that started them. A
        // RuntimeException from one controller is printed and not rethrown, so the remaining
        // controllers are still destroyed.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void loginOffersCreationAndConfirmedPatternIsRegistered() throws Exception {
        // login() returns the create screen that the app starts after logging in, and register()
        // draws the pattern on it twice and waits until the server has stored it.
        register(login(), PATTERN);
        assertTrue(activeUser().getIsGestureRegistered());

        App.getInstance().Logout();
        // After logging out, logging in again with the same pattern shows that the server kept it.
        assertTrue(unlockByDrawing(startUnlock(), PATTERN));
    }

    @Test
    public void unlockAsksRegisteredUserCountsWrongPatternAndReturnsToReferrer() throws Exception {
        register(login(), PATTERN);
        App.getInstance().Logout();
        App.getInstance().Logout2MainActivity(REFERRER);
        // Robolectric does not deliver started intents, so the LOG_RESET intent that logging out
        // started is handed to the main screen by hand. Because the user has a pattern, the main
        // screen then starts the unlock screen.
        mainController.newIntent(TestSupport.nextStarted("android.intent.action.garritra.LOG_RESET"));
        Intent auth = nextStarted(UnlockGesturePasswordActivity.class);
        assertNotNull("a registered user is asked for the gesture", auth);
        UnlockGesturePasswordActivity unlock = build(UnlockGesturePasswordActivity.class, auth).get();

        unlock.findViewById(R.id.gesturepwd_manage).performClick();
        assertNotNull(nextStarted(LockPatternManagerActivity.class));

        // A wrong pattern is refused and raises the failure count from 0 to 1.
        assertFalse(unlockByDrawing(unlock, OTHER));
        assertEquals(1, LockPatternUtils.getCurrentFailureTimes());

        // The right pattern logs user 7 back in, and the failure count is back to 0.
        assertTrue(unlockByDrawing(unlock, PATTERN));
        assertEquals(7, activeUser().getUid());
        assertEquals(0, LockPatternUtils.getCurrentFailureTimes());
        // The unlock screen's result is passed back to the main screen by hand, after which its
        // web view has loaded the referrer given to Logout2MainActivity.
        shadowOf(main).receiveResult(auth, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        assertEquals(REFERRER, TestSupport.web(main).getLastLoadedUrl());
    }

    @Test
    public void managerModifiesOrCreatesAndOffersCommonLogin() throws Exception {
        // The manager is built while nobody is logged in, so choosing modify only shows the
        // login-first toast and starts nothing.
        LockPatternManagerActivity manager = build(LockPatternManagerActivity.class, null).get();
        click(manager, "lock_pattern_modify");
        assertEquals("请先登录后再设置手势密码", ShadowToast.getTextOfLatestToast());

        login();
        // The main web view is put on the login page with back history. The later goBack count can
        // then show that a finished creation makes it leave that page exactly once.
        TestSupport.sysView(main).loadUrl(LOGIN_PAGE);
        TestSupport.web(main).setCanGoBack(true);
        click(manager, "lock_pattern_modify");
        Intent create = nextStarted(CreateGesturePasswordActivity.class);
        assertNotNull("logged in without a pattern: create", create);
        // The create screen's result code is delivered to the manager, and the assertion below
        // checks that the main web view then went back.
        shadowOf(manager).receiveResult(create, shadowOf(register(create, PATTERN)).getResultCode(), null);
        assertEquals("created: the main screen leaves the login page", 1, TestSupport.web(main).getGoBackInvocations());
        App.getInstance().Logout();
        assertTrue("logged in again by the gesture", unlockByDrawing(startUnlock(), PATTERN));
        // The unlock screen that finished is destroyed now and removed from the list, so tearDown
        // skips it.
        controllers.remove(controllers.size() - 1).pause().stop().destroy(); // the finished screen goes

        click(manager, "lock_pattern_modify");
        Intent unlock = nextStarted(UnlockGesturePasswordActivity.class);
        assertNotNull("with a pattern: confirm it first", unlock);
        // With a pattern registered, the manager opens the unlock screen with Target 10, while
        // startUnlock() uses 20.
        assertEquals(10, unlock.getIntExtra("Target", 0));
        // Confirming the old pattern leads to the create screen; the server then takes the new one.
        UnlockGesturePasswordActivity confirm = build(UnlockGesturePasswordActivity.class, unlock).get();
        draw(confirm.findViewById(R.id.gesturepwd_unlock_lockview), PATTERN);
        TestSupport.waitFor(confirm::isFinishing);
        register(nextStarted(CreateGesturePasswordActivity.class), OTHER);
        App.getInstance().Logout();
        UnlockGesturePasswordActivity again = startUnlock();
        assertFalse(unlockByDrawing(again, PATTERN));
        assertTrue(unlockByDrawing(again, OTHER));

        click(manager, "lock_pattern_use_common_login");
        Intent common = TestSupport.nextStarted("android.intent.action.garritra.USE_COMMON_LOGIN");
        assertNotNull(common);
        mainController.newIntent(common);
        assertEquals(LOGIN_PAGE, TestSupport.web(main).getLastLoadedUrl());
    }

    @Test
    public void guideLeadsToCreationWhichRefusesShortOrMismatchedPatternsAndCancelsOnBack() throws Exception {
        login();
        GuideGesturePasswordActivity guide = build(GuideGesturePasswordActivity.class, null).get();
        guide.findViewById(R.id.gesturepwd_guide_btn).performClick();
        Intent intent = nextStarted(CreateGesturePasswordActivity.class);
        assertNotNull("the guide button opens the create screen", intent);

        CreateGesturePasswordActivity create = build(CreateGesturePasswordActivity.class, intent).get();
        LockPatternView view = create.findViewById(R.id.gesturepwd_create_lockview);
        TextView head = create.findViewById(R.id.gesturepwd_create_text);
        // A three-cell draw is refused as too short, and nothing is kept as a first pattern.
        draw(view, 0, 1, 2);
        assertEquals(create.getString(R.string.lockpattern_recording_incorrect_too_short), head.getText().toString());
        // A valid first pattern is kept, and the heading asks for it again.
        draw(view, PATTERN);
        assertEquals(create.getString(R.string.lockpattern_prompt_confirm), head.getText().toString());
        draw(view, OTHER);
        assertEquals(create.getString(R.string.lockpattern_prompt_mismatch), head.getText().toString());
        // After a mismatch the first pattern is forgotten: drawing it again is a new first pattern.
        draw(view, PATTERN);
        assertEquals(create.getString(R.string.lockpattern_prompt_confirm), head.getText().toString());
        // settle() gives any request time to come back; none was sent, so the user is still
        // unregistered.
        settle();
        assertFalse(activeUser().getIsGestureRegistered());

        assertFalse(App.getInstance().isGestureCreationTempDisabled());
        // A full back press, down then up, cancels creation. The screen finishes with
        // RESULT_CANCELED, and the app marks gesture creation as disabled for now.
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());
        assertTrue(App.getInstance().isGestureCreationTempDisabled());
        assertFalse(activeUser().getIsGestureRegistered());
    }

    @Test
    public void unlockRefusesShortPatternLocallyAndFifthFailureSendsMainToLogin() throws Exception {
        register(login(), PATTERN);
        App.getInstance().Logout();
        UnlockGesturePasswordActivity unlock = startUnlock();
        LockPatternView view = unlock.findViewById(R.id.gesturepwd_unlock_lockview);
        TextView head = unlock.findViewById(R.id.gesturepwd_unlock_text);

        // Here the too-short message is a toast rather than the heading, and no request reaches
        // the server, so the count stays at 0.
        draw(view, 0, 1, 2);
        assertEquals(unlock.getString(R.string.lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("no request, no count", 0, LockPatternUtils.getCurrentFailureTimes());

        // Each wrong draw raises the count by one. The heading shows the remaining tries as 5 -
        // failures: 4, 3, 2, then 1.
        for (int failures = 1; failures <= 4; failures++) {
            final int expected = failures;
            draw(view, OTHER);
            TestSupport.waitFor(() -> LockPatternUtils.getCurrentFailureTimes() == expected);
            assertEquals("手势密码错误，还可以再输入" + (5 - failures) + "次", head.getText().toString());
        }
        assertTrue(activeUser().getIsGestureRegistered());
        // The fifth failure clears the user's registration, finishes the unlock screen and starts
        // the FAILED_TOO_MANY_TIMES intent, which loads the login page once it is delivered to
        // main.
        draw(view, OTHER);
        TestSupport.waitFor(() -> !activeUser().getIsGestureRegistered());
        assertTrue(unlock.isFinishing());
        Intent reset = TestSupport.nextStarted("android.intent.action.garritra.FAILED_TOO_MANY_TIMES");
        assertNotNull("the unlock screen sends the main screen back", reset);
        mainController.newIntent(reset);
        assertEquals(LOGIN_PAGE, TestSupport.web(main).getLastLoadedUrl());
    }

    // ---- helpers ----

    private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The extra idle runs any
        // work posted during those steps before the caller touches the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Logs user 7 in as the web site does; returns the create screen the app then starts. */
    private Intent login() throws Exception {
        TestSupport.webLogin(main, 7);
        return nextStarted(CreateGesturePasswordActivity.class);
    }

    /** Draws the pattern twice on the create screen and waits for the registration. */
    private CreateGesturePasswordActivity register(Intent createIntent, int... cells) throws Exception {
        CreateGesturePasswordActivity create = build(CreateGesturePasswordActivity.class, createIntent).get();
        LockPatternView view = create.findViewById(R.id.gesturepwd_create_lockview);
        draw(view, cells);
        draw(view, cells);
        // Waits for both the stored registration and the finishing screen, since either can happen
        // first.
        TestSupport.waitFor(() -> activeUser().getIsGestureRegistered() && create.isFinishing());
        return create;
    }

    private UnlockGesturePasswordActivity startUnlock() {
        // Starts the unlock screen directly with Target 20 rather than going through the main
        // screen.
        Intent intent = new Intent(main, UnlockGesturePasswordActivity.class).putExtra("Target", 20);
        return build(UnlockGesturePasswordActivity.class, intent).get();
    }

    /** Draws on the unlock screen and waits for the server's answer; true when logged in. */
    private boolean unlockByDrawing(UnlockGesturePasswordActivity unlock, int... cells) throws Exception {
        // The count is read before drawing so that a refusal shows up as a rise above this value.
        int failures = LockPatternUtils.getCurrentFailureTimes();
        draw(unlock.findViewById(R.id.gesturepwd_unlock_lockview), cells);
        // Handled on the main thread: a success finishes the screen, a refusal is counted. (A success
        // also resets the count, but on the worker thread, before it is handled.)
        TestSupport.waitFor(() -> unlock.isFinishing() || LockPatternUtils.getCurrentFailureTimes() > failures);
        // The outcome is read from the app's login state once the screen has finished or the
        // refusal has been counted.
        return App.getInstance().isLogin();
    }

    private static User activeUser() {
        return App.getInstance().getDBManager().getActiveUser();
    }

    private static void click(LockPatternManagerActivity manager, String key) {
        PreferenceScreen screen = manager.getPreferenceScreen();
        // A preference click needs its screen as argument; the idle then runs whatever the click
        // started.
        screen.findPreference(key).performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(Class<?> type) {
        return TestSupport.nextStarted(type.getName());
    }

    /** Runs the looper for a while so that any request sent would have come back. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idling plus 50 ms sleeps, about half a second. Answers from worker threads
        // can arrive during the sleeps and are then handled by the next idle or the final one.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger going down on the first cell, through the others, and up (cell = row * 3 + column). */
    private static void draw(LockPatternView view, int... cells) {
        // The touch coordinates come from the view's size, so a zero width would put every point
        // at 0.
        assertTrue("view laid out", view.getWidth() > 0);
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length; i++) {
            // The centre of cell c is at column c % 3 and row c / 3. For cell 5 that is x = 2.5w
            // and y = 1.5h, the middle of the right column.
            x = w * (cells[i] % 3 + 0.5f);
            y = h * (cells[i] / 3 + 0.5f);
            // Every event shares the same down time: the first is ACTION_DOWN and the rest are
            // ACTION_MOVE.
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        // The finger lifts at the last cell's centre; the idle runs the view's pattern callbacks
        // before the caller checks them.
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(LockPatternView view, long down, int action, float x, float y) {
        // Meta state is 0. The event is recycled after dispatch so it goes back to the MotionEvent
        // pool.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
