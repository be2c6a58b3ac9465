/*
 * Checks the launch path and the advert handling, using a stub server from TestSupport. On first
 * launch the splash screen sends the user through the guide. Later launches go straight to the
 * main screen, passing the advert settings read from android_version.xml, or default values when
 * that file is malformed or cannot be read. Other tests cover the advert description parser, and
 * the main screen's fetching of both description files. They also check that the advert image is
 * downloaded and checked by MD5, and that the screen shows the logo, then the advert, then the web
 * view. Downloads run off the main thread, so results are awaited with TestSupport.waitFor
 * polling.
 */
package com.garritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garritra.global.AdvertisementDescriptionXmlParser;
import com.garritra.global.App;
import com.garritra.global.Md5Check;
import com.garritra.global.VersionDescriptionXmlParser;
import com.garritra.global.XmlObject;
import com.garritra.net.DownloadLoadImageThread;
import com.garritra.ui.GuideActivity;
import com.garritra.ui.MainActivity;
import com.garritra.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.SAXParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The served image's place in the stub server's tree; its MD5 is the value the downloaded copy
     * must match.
     */
    private static final String SERVED_IMAGE = "stubs/server/www/2.0/images/client/ad/adv1.png";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static Intent nextActivity(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls until the activity has started another one. The one-element array carries the
        // intent out of the lambda, which can only capture effectively final locals.
        TestSupport.waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void writeFile(String name, String content) throws Exception {
        // Mode 0 is MODE_PRIVATE, so an existing file in the app's files folder is overwritten.
        try (FileOutputStream out = App.getInstance().openFileOutput(name, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void firstLaunchGoesThroughGuideThenSplashPassesAdvertSettings() throws Exception {
        // Nothing is logged in yet and no splash preference is set, so the splash screen starts
        // the guide.
        assertFalse(TestSupport.app().isLogin());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent guide = nextActivity(splash);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideActivity.findViewById(R.id.guide_start_btn).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(guideActivity).getComponent().getClassName());

        // the next launch skips the guide and reads the advert settings of android_version.xml
        writeFile("android_version.xml", "<version><show_adv>false</show_adv><adv_time>2000</adv_time></version>");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextActivity(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The advert flag travels as the string "false" and the time as an int, here 2000 ms.
        assertEquals("false", main.getStringExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_KEY));
        assertEquals(2000, main.getIntExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_TIME_KEY, 0));
    }

    @Test
    public void malformedVersionFileIsDeletedAndDefaultsApply() throws Exception {
        // The first-launch key is preset in the splash preferences before any splash screen is
        // built.
        App.getInstance().getSharedPreferences(SplashActivity.SHAREDPREFERENCES_NAME, 0).edit()
                .putInt(SplashActivity.SHAREDPREFERENCES_FIRST_LAUNCH_KEY, 25).commit();
        // The version element is never closed, so the parser must throw SAXParseException.
        writeFile("android_version.xml", "<version><show_adv>false</show_adv>");
        try {
            VersionDescriptionXmlParser.parseXml("android_version.xml");
            throw new AssertionError("a malformed file must throw");
        } catch (SAXParseException expected) {
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextActivity(splash);
        // With the bad file, the splash screen falls back to "true" and 4500 ms and deletes the
        // file.
        assertEquals("true", main.getStringExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_KEY));
        assertEquals(4500, main.getIntExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_TIME_KEY, 0));
        assertFalse(new File(App.getInstance().getFilesDir(), "android_version.xml").exists());

        // a version file that cannot be read leaves the defaults too
        assertTrue(new File(App.getInstance().getFilesDir(), "android_version.xml").mkdir());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(4500, nextActivity(splash).getIntExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_TIME_KEY, 0));
    }

    @Test
    public void advertParserKeepsImagesInOrderAndStopsAtAnEmptyField() throws Exception {
        writeFile("advdescription.xml", "<advertisements>"
                + "<image id=\"1\"><image_name>a</image_name><image_url>u1</image_url><image_md5>m1</image_md5></image>"
                + "<image id=\"2\"><image_name>b</image_name><image_url>u2</image_url><image_md5>m2</image_md5></image>"
                + "<image id=\"3\"><image_name></image_name></image></advertisements>");
        ArrayList<XmlObject> list = AdvertisementDescriptionXmlParser.parseXml("advdescription.xml");
        // The third image has an empty name, so parsing stops there and returns the first two in
        // document order.
        assertEquals(2, list.size());
        assertEquals("b", list.get(1).getImage_name());
        assertEquals("u2", list.get(1).getImage_url());
        assertEquals("m2", list.get(1).getImage_md5());
    }

    private static String md5sum(File file) {
        try {
            // Any failure, such as a file not yet downloaded, gives null, so the waitFor polls
            // that compare MD5s keep waiting instead of failing.
            return Md5Check.md5sum(file.getPath());
        } catch (Exception missing) {
            return null;
        }
    }

    private static ActivityController<MainActivity> startMainWithAdvert() {
        // Shows the advert for 3000 ms.
        Intent intent = new Intent(App.getInstance(), MainActivity.class)
                .putExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_KEY, "true")
                .putExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_TIME_KEY, 3000);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mainScreenFetchesFilesDownloadsAdvertAndShowsItBeforeWebView() throws Exception {
        // UpdateManager fetches both description files from the server into the files folder
        ActivityController<MainActivity> first = startMainWithAdvert();
        File filesDir = App.getInstance().getFilesDir();
        // A missing file has length 0, so this waits until both files exist and are non-empty.
        TestSupport.waitFor(() -> new File(filesDir, "advdescription.xml").length() > 0
                && new File(filesDir, "android_version.xml").length() > 0);
        HashMap<String, String> version = VersionDescriptionXmlParser.parseXml("android_version.xml");
        assertEquals("true", version.get("show_adv"));
        // Destroying each launch lets the next one start fresh and read the files left behind.
        first.destroy();

        // the image is missing: it is downloaded for next time, checked against its MD5
        ActivityController<MainActivity> second = startMainWithAdvert();
        File image = new File(App.getInstance().getExternalCacheDir(), "adv1.png");
        String md5 = md5sum(new File(SERVED_IMAGE));
        // Waits until the cached image's MD5 equals that of the served file.
        TestSupport.waitFor(() -> md5.equals(md5sum(image)));
        second.destroy();

        // next time: logo, then the advert with that image, then the web view on the main page
        MainActivity main = startMainWithAdvert().get();
        // The logo shows first and the web view container is hidden.
        assertTrue(shown(main, R.id.logoLayout));
        assertFalse(shown(main, R.id.mainrefreshableviewcontainer));
        // After 1600 ms the advert view is up with the cached bitmap.
        TestSupport.idle(1600);
        assertTrue(shown(main, R.id.load_view));
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) main.findViewById(R.id.advImageView)).getDrawable();
        assertNotNull(drawable.getBitmap());
        // After 3100 ms more, past the 3000 ms advert time, the advert is gone and the web view
        // shows the main page.
        TestSupport.idle(3100);
        assertFalse(shown(main, R.id.load_view));
        assertTrue(shown(main, R.id.mainrefreshableviewcontainer));
        assertEquals("https://www.finapp.example/webapp2.0/index.html", TestSupport.web(main).getLastLoadedUrl());
    }

    @Test
    public void wrongAdvertImageIsNotShownAndIsReplaced() throws Exception {
        writeFile("android_version.xml", "<version><show_adv>true</show_adv></version>");
        File cache = App.getInstance().getExternalCacheDir();
        File image = new File(cache, "adv1.png");
        // Wrong bytes in the cache make the image's MD5 differ from the one listed in
        // advdescription.xml.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("not the advert".getBytes(StandardCharsets.UTF_8));
        }
        String md5 = md5sum(new File(SERVED_IMAGE));
        writeFile("advdescription.xml", "<advertisements><image id=\"1\"><image_name>adv1</image_name>"
                + "<image_url>https://www.finapp.example/2.0/images/client/ad/adv1.png</image_url>"
                + "<image_md5>" + md5 + "</image_md5></image></advertisements>");
        MainActivity main = startMainWithAdvert().get();
        // A mismatching image is never shown, and the download then replaces it with the served
        // bytes.
        assertNull(((ImageView) main.findViewById(R.id.advImageView)).getDrawable());
        TestSupport.waitFor(() -> md5.equals(md5sum(image)));

        // a download cut off partway leaves no file behind
        File cut = new File(cache, "cut.png");
        // Ten zero bytes are read, then the stream fails with an IOException, imitating a
        // connection dropped mid-download.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[10]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        try {
            DownloadLoadImageThread.readStream(broken, cut.getPath());
            throw new AssertionError("the copy must fail");
        } catch (IOException expected) {
        }
        // After the failed copy, no partial file is left at the target path.
        assertFalse(cut.exists());
    }
}
