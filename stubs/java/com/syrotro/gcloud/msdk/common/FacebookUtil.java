// Stand-in for the MSDK platform's helper that initializes the ad SDK used by FacebookReport.
package com.syrotro.gcloud.msdk.common;

import android.util.Log;

public class FacebookUtil {
    private static final String TAG = "FacebookUtil";

    public static void initialize(String appId) {
        Log.i(TAG, "initialize appId=" + appId);
    }
}
