/*
 * Robolectric tests that start MainActivity as a launcher would and then drive it only through the
 * object it registers for page script. They cover the first page load, the share intents, the
 * scale, the client id kept on disk, logging and quitting, and the pick-and-upload path. The
 * upload tests set the JVM's http proxy properties to a loopback server, either Receiver or
 * HttpUtilTest.serve, so the app's requests land there; stop() shuts that server down and turns
 * the proxy off after every test. start() and bridge() are reused by WxLoginTest.
 */
package net.renvevel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.example.Receiver;
import com.sun.net.httpserver.HttpServer;
import net.renvevel.web.wxapi.Cache;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Every WebView built in these tests gets ScaleWebView as its shadow, so the scale that jumpto
 * sets can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ScaleWebView.class)
public class AppTest {
    /** Records the initial scale, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class ScaleWebView extends ShadowWebView {
        /**
         * Holds the last value passed in, 0 until jumpto runs.
         */
        int scale;

        @Implementation
        protected void setInitialScale(int scale) {
            this.scale = scale;
        }
    }

    /** Starts the app as a phone does: the manifest's launcher intent. */
    public static MainActivity start() throws Exception {
        Context cx = RuntimeEnvironment.getApplication();
        // Going through the launcher intent makes the test fail if the manifest no longer launches
        // this activity; the cast below throws when the launcher is some other activity.
        Intent launch = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so onCreate has loaded the first page before the
        // test goes on.
        return (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    public static JavaScriptInterface bridge(MainActivity activity) {
        // Gives back the same object MainActivity registered under "android", so tests call
        // exactly what page script would.
        return (JavaScriptInterface) ((ShadowWebView) Shadow.extract(activity.webView)).getJavascriptInterface("android");
    }

    HttpServer server;

    @After
    public void stop() {
        // Null when the test started no server.
        if (server != null) server.stop(0);
        // Clearing the host alone turns the proxy off for later tests, since Java ignores
        // http.proxyPort without a host.
        System.clearProperty("http.proxyHost");
    }

    @Test
    public void opensThePageWithTheBridge() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = Shadow.extract(activity.webView);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        assertEquals(Cache._path, web.getLastLoadedUrl());
        assertSame(activity, Cache.ma);
        // cid was read once in onCreate; a second read must match it, so the id is not made anew
        // on each call.
        assertEquals(HttpUtil.getAndroidId(activity), activity.cid);
    }

    @Test
    public void sharesANumberAndALink() throws Exception {
        MainActivity activity = start();
        // The checked extras are fixed texts; the argument "7" appears in none of them.
        bridge(activity).shareNum("7");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I have successfully share my message through my app", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge(activity).shareUrl("t", "a page", "http://app.example/p");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The shared text is the link, a newline and the description; the title "t" is not part of
        // it.
        assertEquals("http://app.example/p\na page", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scaleTakesEffectOnTheNextPage() throws Exception {
        MainActivity activity = start();
        // setscale hands back the value it stored.
        assertEquals(150, bridge(activity).setscale(150));
        // The scale only reaches the WebView here, on the next page load.
        activity.jumpto("http://app.example/next");
        ScaleWebView web = Shadow.extract(activity.webView);
        assertEquals(150, web.scale);
        assertEquals("http://app.example/next", web.getLastLoadedUrl());
    }

    @Test
    public void clientIdStaysAcrossCallsAndStarts() throws Exception {
        // Each start builds a new activity in the same application, so the later ids must come
        // from what the first call stored.
        String cid = bridge(start()).cid();
        assertEquals(cid, bridge(start()).cid());
        assertEquals(cid, bridge(start()).cid());
    }

    @Test
    public void blankIdFileIsReplaced() throws Exception {
        Context cx = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = cx.openFileOutput("aid", Context.MODE_PRIVATE)) {
            // Two spaces count as no id, so getAndroidId must make a new one and write it over
            // them.
            out.write("  ".getBytes());
        }
        String id = HttpUtil.getAndroidId(cx);
        // 36 characters is the length of a UUID printed with its hyphens; the file then holds
        // exactly that text, with no line end.
        assertEquals(36, id.length());
        assertEquals(id, new String(Files.readAllBytes(cx.getFileStreamPath("aid").toPath())));
    }

    @Test
    public void versionQuitAndLogLines() throws Exception {
        MainActivity activity = start();
        assertEquals("1.3", bridge(activity).getversion());
        bridge(activity).showmsg();
        bridge(activity).shareDown();
        List<ShadowLog.LogItem> abc = ShadowLog.getLogsForTag("abc");
        // Only the last entry under "abc" is checked, since other entries may be logged under that
        // tag before it.
        assertEquals("xxxx", abc.get(abc.size() - 1).msg);
        assertEquals("shareDown", ShadowLog.getLogsForTag("aaaa").get(0).msg);
        bridge(activity).quit();
        assertTrue(activity.isFinishing());
    }

    /** Picks a video of the given size through the bridge; returns it and waits for the result toast. */
    File pickAndUpload(MainActivity activity, int size) throws Exception {
        // Only plain http requests follow these properties, so the upload reaches the loopback
        // server whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        byte[] video = new byte[size];
        // Seeding with the size makes the video's bytes the same on every run.
        new Random(size).nextBytes(video);
        File picked = new File(activity.getFilesDir(), "picked.mp4");
        Files.write(picked.toPath(), video);
        bridge(activity).pick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // receiveResult calls onActivityResult with a file Uri, which the content resolver opens
        // like a picked document.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload thread posts its toasts to the main looper, so the loop idles that looper
        // every 50 ms, up to 200 times or about 10 seconds, until the result toast shows;
        // String.valueOf turns a missing toast into "null" instead of throwing.
        for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传结果"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return picked;
    }

    @Test
    public void uploadsAPickedVideoInPieces() throws Exception {
        File folder = Files.createTempDirectory("receiver").toFile();
        server = Receiver.start(0, folder);
        MainActivity activity = start();
        // 1200000 bytes is large enough that the upload needs several requests, as the two
        // progress toasts below show.
        File picked = pickAndUpload(activity, 1200000);
        // Receiver names the stored file <id>-<length>.mp4 and answers that name once the file
        // reaches its full length.
        String name = activity.cid + "-1200000.mp4";
        assertTrue(ShadowToast.showedToast("上传进度：44%"));
        assertTrue(ShadowToast.showedToast("上传进度：87%"));
        assertEquals("上传结果：" + name, ShadowToast.getTextOfLatestToast());
        // A byte-for-byte match shows that every piece was written at the offset the previous
        // answer gave.
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(folder, name).toPath())));
    }

    @Test
    public void answerThatIsNoNumberEndsTheUpload() throws Exception {
        // This server answers "busy" to every request, which is not a number.
        server = HttpUtilTest.serve(200, "busy");
        pickAndUpload(start(), 1200000);
        // The first answer ends the upload at once, so the result toast is the only toast, with no
        // progress toast before it.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("上传结果：busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPickUploadsNothing() throws Exception {
        MainActivity activity = start();
        bridge(activity).pick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with null data must be turned away before onActivityResult reads the
        // data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // No copy is made in the cache folder, since the early return comes before the worker
        // thread starts.
        assertFalse(new File(activity.getCacheDir(), "upload.mp4").exists());
    }
}
