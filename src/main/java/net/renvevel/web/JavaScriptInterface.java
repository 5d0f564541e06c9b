/*
 * Exposes MainActivity operations to JavaScript running in a WebView; each method marked
 * @JavascriptInterface is callable from the page. Calls either share text through a system
 * chooser, read or write fields on the held activity, or forward to activity methods.
 */
package net.renvevel.web;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    MainActivity activity;

    JavaScriptInterface(MainActivity activity){
        this.activity = activity;
    }



    /**
     * num only reaches the log; the intent carries a fixed subject and text under an image MIME
     * type.
     */
    @JavascriptInterface
    public void shareNum(String num) {
        Log.e("share", "num:" + num);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I have successfully share my message through my app");
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(sendIntent, "分享"));
    }

    /**
     * Stores the page's value on the activity and echoes it back to the script.
     */
    @JavascriptInterface
    public int setscale(int iscale) {
        Log.i("showv","iscale--->"+iscale);
        activity.iscale = iscale;
        return iscale;
    }

    @JavascriptInterface
    public void showmsg() {
        Log.i("abc","xxxx");
    }

    @JavascriptInterface
    public String cid() {
        Log.i("abc",activity.cid);
        return activity.cid;
    }

    @JavascriptInterface
    public String getversion() {
        Log.i("abc","version:" + "1.3");
        // Reported to the page as a literal, not read from the app package.
        return "1.3";
    }
    @JavascriptInterface
    public void shareUrl(String title,String desc,String url) {
        Log.e("share",url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // One plain-text payload: the URL, then the description on the next line.
        intent.putExtra(Intent.EXTRA_TEXT, url + "\n" + desc);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }

    @JavascriptInterface
    public void pick() {
        // Delegates to the activity, which handles the file choice.
        activity.pickFile();
    }

    @JavascriptInterface
    public void quit() {
        activity.finish();
    }

    @JavascriptInterface
    public void wxlogin() {
        activity.wxl();
    }

    @JavascriptInterface
    public void shareDown() {
        Log.i("aaaa","shareDown");
    }
}
