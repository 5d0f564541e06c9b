/*
 * Receives WeChat SDK callbacks. onCreate passes the launching intent to the shared API that
 * WxLogin created. onResp checks a login response's state against the one stored by WxLogin.go and
 * clears it so it is used only once. It then closes and has the main activity held in Cache open
 * the server's code-exchange URL over https. Shares, cancellations, denials and other errors only
 * log and finish.
 */
package net.renvevel.web.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Keeps this window out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Log.i("abc", "onCreate1");
        // Needs a WxLogin to have been constructed earlier so mWxApi is set.
        WxLogin.mWxApi.handleIntent(getIntent(), this);
        
        Log.i("abc", "onCreate2");
	}
    
	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
        Log.i("abc", "onReq");
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
        Log.i("abc", "onResp");
        Log.i("abc", "错误码 : " + resp.errCode);
        String result = "";
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
        	Log.i("abc", "resp.getType():"+resp.getType());
            switch (resp.getType()) {
               case RETURN_MSG_TYPE_LOGIN:  //登录
                   Log.i("abc", "RETURN_MSG_TYPE_LOGIN:1");
                   SendAuth.Resp authResp = (SendAuth.Resp)resp;
                   String expectedState = WxLogin.mState;
                   // The state is cleared before comparing, so a replayed response with the same
                   // state fails.
                   WxLogin.mState = null;
                   if (expectedState == null || !expectedState.equals(authResp.state)) {
                       Log.i("abc", "state mismatch");
                       finish();
                       break;
                   }
                   String code = authResp.code;
                   Log.i("abc", "code received");
                   Log.i("abc", "excute before finish");
                   finish();
            	   String url  = Cache._path.replaceFirst("^http:", "https:") + "/wcm-user/wx/getCode?code=" + code;
                   Cache.ma.jumpto(url);
                   Log.i("abc", "excute after finish 2");
                   break;
               case RETURN_MSG_TYPE_SHARE:  //分享
            	   Log.i("abc", "微信分享成功");
                   finish();
                   break;
            }
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:  //用户取消
            // Any type other than share is reported as a failed login.
            if (RETURN_MSG_TYPE_SHARE == resp.getType()){
                result = "分享失败";
            }else{
                result = "登录失败";
            }
            Log.i("abc", result);
            finish();
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:  //用户拒绝授权
            finish();
            break;
       
        default:
            finish();
            break;
    }
	}
}
