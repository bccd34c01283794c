// Stand-in for the MSDK platform entry (the sign-in SDK that hosts the report plug-ins):
// keeps the platform activity and the current activity.
package com.syrotro.gcloud.msdk.api;

import android.app.Activity;
import android.util.Log;

public class MSDKPlatform {
    private static final String TAG = "MSDKPlatform";
    private static Activity sActivity;
    private static Activity sActivityCur;

    public static void initialize(Activity activity) {
        Log.i(TAG, "initialize " + activity);
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivityCur(Activity activity) {
        Log.i(TAG, "setActivityCur " + activity);
        sActivityCur = activity;
    }

    public static Activity getActivityCur() {
        return sActivityCur;
    }
}
