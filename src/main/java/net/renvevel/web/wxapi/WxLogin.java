/*
 * Starts WeChat authorization. The constructor creates and registers the shared static API once
 * per process. go then sends an auth request carrying a fresh random state, which WXEntryActivity
 * later checks.
 */
package net.renvevel.web.wxapi;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxLogin {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";//在微信开放平台申请的APPID号
    
    static IWXAPI mWxApi;
    static String mState;
    public WxLogin(Context cx) {
    	
    	// 通过WXAPIFactory工厂，获取IWXAPI的实例
    	if(mWxApi == null){
    		mWxApi = WXAPIFactory.createWXAPI(cx, WX_APP_ID, false);
    		mWxApi.registerApp(WX_APP_ID); // 将该app注册到微信
    	}
    }
    
    public void go(){
    	Log.i("abc", "-->", new Exception("-"));
    	Log.i("abc", "GOGOGOGOGOGOGO");

        if (!mWxApi.isWXAppInstalled()) { //如果微信未安装
        	Log.i("abc", "NO WX");
        } else { //如果微信已安装
        	Log.i("abc", "SENDED");
            //发送授权登录信息
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state is held statically so WXEntryActivity can match it; calling go again
            // replaces any pending state.
            mState = newState();
            req.state = mState;
            mWxApi.sendReq(req);
        }
    }

    private static String newState() {
        // Turns 16 random bytes into 32 lowercase hex characters; b & 0xff yields 0–255, so each
        // byte prints as exactly two digits.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
