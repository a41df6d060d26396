/*
 * Runs one Weibo SDK call from inside an activity, chosen by the key_of_type extra. A sign-in goes
 * through SsoHandler, and its answer comes back through onActivityResult. A share is sent at once
 * and the screen then closes. finish is overridden so the result broadcast goes out once, whatever
 * path closes the screen.
 */
package tv.evnono.fiesta.social.platform.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import tv.evnono.fiesta.config.R;

/**
 * Invisible screen WeiboSnsManager starts for one Weibo sign-in (type 4098) or share (type 4097).
 * The sign-in result goes out through WeiboSnsManager's listener; when the screen closes, one
 * broadcast carries the share result text, so the receiver WeiboSnsManager registered hears it.
 */
public class AssistActivity extends Activity {

    private static final int TYPE_SHARE = 4097;
    private static final int TYPE_AUTHORIZE = 4098;

    private SsoHandler ssoHandler;
    private String resultText;
    private boolean resultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String appId = intent.getStringExtra("app_id");
        Bundle bundle = intent.getBundleExtra("key_of_bundle");

        // An unknown or missing type, which reads as 0, closes the screen at once, so the
        // broadcast goes out with no result text.
        switch (intent.getIntExtra("key_of_type", 0)) {
            case TYPE_AUTHORIZE:
                // The handler is kept in a field because the SDK's sign-in screen answers through
                // onActivityResult, which must hand the data back to it.
                ssoHandler = new SsoHandler(this,
                        new AuthInfo(this, appId, intent.getStringExtra("app_redirect_url"), ""));
                ssoHandler.authorize(WeiboSnsManager.getInstance(this).createAuthListener(this));
                break;
            case TYPE_SHARE:
                IWeiboShareAPI shareApi = WeiboShareSDK.createWeiboAPI(this, appId);
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = new WeiboMultiMessage().toObject(bundle);
                // registerApp runs first, and && skips sending when it fails; a failure in either
                // step yields the failed text.
                if (shareApi.registerApp() && shareApi.sendRequest(this, request)) {
                    resultText = getString(R.string.social_weibo_share_sent);
                } else {
                    resultText = getString(R.string.social_weibo_share_failed);
                }
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // resultSent stops a second finish call from sending the broadcast twice. setPackage
        // limits delivery to this app.
        if (!resultSent) {
            resultSent = true;
            Intent result = new Intent("tv.evnono.tv.weibo_broadcast_receiver_action");
            result.setPackage(getPackageName());
            result.putExtra("tv.evnono.tv.weibo_broadcast_receiver", resultText);
            sendBroadcast(result);
        }
        super.finish();
    }
}
