// Stand-in for the MSDK platform's login API: holds the current login, none (null) until a run
// sets one the way a sign-in would.
package com.syrotro.gcloud.msdk.api.login;

import android.util.Log;

public class MSDKLogin {
    private static final String TAG = "MSDKLogin";
    private static MSDKLoginRet sLoginRet;

    public static MSDKLoginRet getLoginRet() {
        return sLoginRet;
    }

    public static void setLoginRet(MSDKLoginRet loginRet) {
        Log.i(TAG, "setLoginRet openID=" + (loginRet != null ? loginRet.openID : null));
        sLoginRet = loginRet;
    }
}
