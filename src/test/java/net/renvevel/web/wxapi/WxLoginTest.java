/*
 * Robolectric tests of WeChat login as it runs through the bridge. wxlogin goes through WxLogin,
 * which starts WeChat with a SendAuth request only when WeChat's package is installed.
 * WXEntryActivity then gets WeChat's answer and opens the code page in MainActivity's WebView only
 * when the state matches the last one sent and the result is ERR_OK. Each test clears the static
 * WxLogin.mWxApi and starts the app afresh, and the state from logIn is passed into answer.
 */
package net.renvevel.web.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import net.renvevel.web.AppTest;
import net.renvevel.web.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WxLoginTest {
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // mWxApi is static, so clearing it keeps an instance made in an earlier test from being
        // reused with this test's application.
        WxLogin.mWxApi = null;
        activity = AppTest.start();
    }

    /** WeChat's stand-in: its package, installed on the phone. */
    void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Once a package of this name is registered, the SDK takes WeChat as installed; without
        // it, wxlogin sends nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    String loadedUrl() {
        // MainActivity.webView is package-private and this test sits in another package, so the
        // WebView is found as the first child of the content view.
        ShadowWebView web = Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        return web.getLastLoadedUrl();
    }

    /** Logs in through the bridge and returns the request that reached WeChat. */
    SendAuth.Req logIn() throws Exception {
        installWeChat();
        AppTest.bridge(activity).wxlogin();
        // The SDK starts WeChat from the application context, so the intent is recorded on the
        // application, not on the activity.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // Rebuilding the request from the extras reads back exactly what WeChat would receive.
        return new SendAuth.Req(sent.getExtras());
    }

    @Test
    public void withoutWeChatNothingIsSent() throws Exception {
        AppTest.bridge(activity).wxlogin();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sendsAnAuthRequestWithAFreshState() throws Exception {
        SendAuth.Req req = logIn();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals(WxLogin.mState, req.state);
        String first = req.state;
        // Each login makes a new state, so an answer to an older request can be told apart.
        assertTrue(!first.equals(logIn().state));
    }

    /** WeChat starts the entry activity and hands it its answer, which closes it; returns the page the app shows then. */
    String answer(String state, int errCode) {
        Intent start = new Intent().setClassName("net.renvevel.web", WXEntryActivity.class.getName());
        // The entry activity must be exported, or WeChat, being another app, could not start it.
        assertTrue(activity.getPackageManager().resolveActivity(start, 0).activityInfo.exported);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, start).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        resp.code = "c0de";
        // onResp is called directly, so the SDK's parsing of the intent is skipped.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        // The URL read here comes from MainActivity's WebView, so it shows whether the entry
        // activity reached the main page.
        return loadedUrl();
    }

    @Test
    public void loginAnswerOpensTheCodePage() throws Exception {
        // The code from WeChat's answer is passed to the server as the code query parameter.
        assertEquals("https://app.example/wcm-user/wx/getCode?code=c0de", answer(logIn().state, BaseResp.ErrCode.ERR_OK));
    }

    @Test
    public void otherStateCancelOrDenialOpensNoPage() throws Exception {
        logIn();
        // With a state other than the one sent, nothing is loaded and the start page stays the
        // last URL.
        assertEquals(Cache._path, answer("not-sent", BaseResp.ErrCode.ERR_OK));
        String state = logIn().state;
        assertEquals(Cache._path, answer(state, BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals(Cache._path, answer(state, BaseResp.ErrCode.ERR_AUTH_DENIED));
    }
}
