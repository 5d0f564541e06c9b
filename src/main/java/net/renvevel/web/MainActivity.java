/*
 * Hosts the app's pages in one full-screen WebView with JavaScript on and an object registered
 * under the name "android", which pages call to reach this activity's public methods. onCreate
 * stores the activity in Cache.ma, reads the client id into cid and loads Cache._path. jumpto
 * loads later pages with the scale held in iscale, wxl hands off to WxLogin, and pickFile starts a
 * video picker. The picked video is copied to the cache folder and uploaded through Ufile off the
 * UI thread, and the result is shown as a toast.
 */
package net.renvevel.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.renvevel.web.wxapi.Cache;
import net.renvevel.web.wxapi.WxLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
    private static final int PICK_VIDEO = 1;

    WebView webView;
    /**
     * Read only in jumpto, so a new value takes effect on the next page opened through it, never
     * on the page already shown; it stays 0 until the bridge sets it.
     */
    int iscale;
    /**
     * Filled once in onCreate; the tests expect the same id again after later starts of the app.
     */
    String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cache.ma = this;
        cid = HttpUtil.getAndroidId(this);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JavaScriptInterface(this), "android");
        webView.loadUrl(Cache._path);
    }

    public void jumpto(final String url) {
        // Bridge calls from page script arrive on a thread other than the UI thread, and WebView
        // must be driven from the UI thread, so the scale and the load are posted there together.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setInitialScale(iscale);
                webView.loadUrl(url);
            }
        });
    }

    public void wxl() {
        new WxLogin(this).go();
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back with null data, so this return must come before
        // data.getData(), which would otherwise throw.
        if (requestCode != PICK_VIDEO || resultCode != RESULT_OK) {
            return;
        }
        final Uri uri = data.getData();
        // The copy and the upload run on a new thread so neither blocks the UI thread, and Android
        // refuses network calls made on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name is fixed, so each pick overwrites the copy left by the last one.
                File file = new File(getCacheDir(), "upload.mp4");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // A failed copy ends this thread by an unchecked exception, before any upload
                    // or toast.
                    throw new RuntimeException(e);
                }
                // The answer is whatever Ufile.up returns; the tests expect the stored file's name
                // from the server, or the server's reply when that reply is not a number.
                final String answer = new Ufile().up(MainActivity.this, MainActivity.this, file, file.length());
                // A Toast has to be shown from the UI thread, so the result is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "上传结果：" + answer, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
