// Starts the app as a phone's launcher would, in Robolectric (the host that runs it here), with the
// stand-in web server (stubs/server) up; then prints what the screen shows. Run by the README's
// start command, not by the tests.
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garritra.R;
import com.garritra.ui.GuideActivity;
import com.garritra.ui.SplashActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import stubserver.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StubWebServer server = StubWebServer.start();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            while (true) {
                Intent next = waitForNextActivity(activity);
                if (next == null) {
                    break;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen: " + type.getSimpleName());
                if (activity instanceof GuideActivity) {
                    // the user taps the guide's start button
                    activity.findViewById(R.id.guide_start_btn).performClick();
                }
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            System.out.println("on top: " + activity.getClass().getSimpleName());
            WebView webView = (WebView) activity.findViewById(R.id.webview);
            System.out.println("web view URL: " + (webView == null ? null : webView.getUrl()));
            print(activity, "logo", R.id.logoLayout);
            print(activity, "advert", R.id.load_view);
            print(activity, "web view", R.id.mainrefreshableviewcontainer);
            print(activity, "error", R.id.error_layout);
        } finally {
            server.stop();
        }
    }

    /** Waits up to 5 s (the splash reads its settings on a thread) for the next activity the app starts. */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(Activity activity, String name, int id) {
        View view = activity.findViewById(id);
        System.out.println(name + ": " + (view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
