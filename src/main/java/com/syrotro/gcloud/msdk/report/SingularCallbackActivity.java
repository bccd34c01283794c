/*
 * Starts the Singular SDK while this activity handles a Singular link, and turns the resolved link
 * into an SDK deeplink callback. onCreate first registers this activity as the current one, then
 * initialises MSDKPlatform and runs initData. initData reads the API key and secret from config
 * and builds a SingularConfig with optional logging and the logged-in openid. It then attaches a
 * link handler for this activity's intent. Once Singular resolves the link, the handler goes back
 * to the main activity, posts the deeplink fields through IT.onPluginRetCallback and finishes this
 * activity.
 */
package com.syrotro.gcloud.msdk.report;

import android.app.Activity;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.SingularUtils;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.deeplink.MSDKDeeplinkRet;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

public class SingularCallbackActivity extends Activity {
    private static final String MSDK_SINGULAR_CHANNEL = "Singular";
    private static final String SINGULAR_API_KEY = "SINGULAR_API_KEY";
    private static final String SINGULAR_API_SECRET = "SINGULAR_API_SECRET";

    // openid在initData中赋值
    private static String mOpenId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.syrotro.gcloud.msdk.singular.R.layout.activity_callback);
        // Must run before initData, because Singular.init at its end takes
        // MSDKPlatform.getActivityCur().
        MSDKPlatform.setActivityCur(this);
        MSDKPlatform.initialize(this);
        initData();
    }

    private void initData() {
        MSDKLog.d("SingularReport init start");
        String apiKey = IT.getConfig(SINGULAR_API_KEY, "");
        String apiSecret = IT.getConfig(SINGULAR_API_SECRET, "");
        // With either value missing, the method returns before Singular.init, so no link handler
        // is registered and finish is never reached.
        if (apiKey.isEmpty() ||
                apiSecret.isEmpty()) {
            MSDKLog.e("SingularReport init failed, singular api key or secret is empty");
            return;
        }
        final  SingularConfig mConfig = new SingularConfig(apiKey, apiSecret);
        boolean isDebug = IT.getDebugConfig(MSDK_SINGULAR_CHANNEL, false);
        if (isDebug) {
            // 启用Singular Log
            mConfig.withLoggingEnabled().withLogLevel(3);
        }
        mOpenId = SingularUtils.getOpenId();
        if (!mOpenId.isEmpty()) {
            // 设置初始openid
            mConfig.withCustomUserId(mOpenId);
        }
        MSDKLog.d("singular init , with API_KEY : " + apiKey
                + ", customUserId : " + mOpenId +  ", isDebug : " + isDebug);

        // The link is read from the intent that launched this activity.
        mConfig.withSingularLink(getIntent(), new SingularLinkHandler() {
            @Override
            public void onResolved(SingularLinkParams singularLinkParams) {
                MSDKLog.d("onResolved , deeplink : " + singularLinkParams.getDeeplink() +
                        ", passthrough : " + singularLinkParams.getPassthrough() +
                        ", isDeferred : " + singularLinkParams.isDeferred());
                // 深链接回调
                IT.goBackToMainActivity(SingularCallbackActivity.this, getIntent());
                MSDKDeeplinkRet ret = new MSDKDeeplinkRet();
                ret.deeplink = singularLinkParams.getDeeplink();
                ret.passthrough = singularLinkParams.getPassthrough();
                ret.isDeferred = singularLinkParams.isDeferred();
                // The result carries link, passthrough and deferred flag; both numeric ids are
                // passed as they stand, with a fresh sequence id for each callback.
                ret.methodNameID = 1411;
                IT.onPluginRetCallback(
                        1401,
                        ret,
                        IT.createSequenceId());
                // This activity finishes only after a link has been resolved.
                SingularCallbackActivity.this.finish();
            }
        });
        // Singular初始化
        Singular.init(MSDKPlatform.getActivityCur(), mConfig);
    }
}
