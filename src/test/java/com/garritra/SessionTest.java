package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garritra.db.User;
import com.garritra.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void webLoginFetchesUserAndStoresItActive() throws Exception {
        MainActivity main = TestSupport.startMain();
        TestSupport.setUserCookie(7);
        TestSupport.pageFinished(main, "https://www.finapp.example/webapp2.0/account.html");
        TestSupport.waitFor(() -> TestSupport.app().isLogin());
        User active = TestSupport.app().getDBManager().getActiveUser();
        assertEquals(7, active.getUid());
        assertEquals("张三", active.getName());
        assertTrue(active.getVip());
    }
}
