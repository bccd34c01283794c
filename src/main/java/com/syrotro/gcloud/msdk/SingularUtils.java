package com.syrotro.gcloud.msdk;

import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginRet;
import com.syrotro.gcloud.msdk.tools.IT;

public class SingularUtils {
    // The logged-in user's openid, or "" when there is no login.
    public static String getOpenId() {
        MSDKLoginRet loginRet = MSDKLogin.getLoginRet();
        if (loginRet != null && IT.isNonEmpty(loginRet.openID)) {
            return loginRet.openID;
        }
        return "";
    }
}
