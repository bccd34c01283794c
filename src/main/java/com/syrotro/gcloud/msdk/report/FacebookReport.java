/*
 * Forwards analytics events to the Facebook app-events logger as one ReportInterface back end.
 * init() only logs and calls FacebookUtil.initialize with an empty string. reportEvent needs a
 * non-empty event name and an activity already set on MSDKPlatform. It then builds a fresh logger
 * for that activity on each call and sends the event either bare or with a Bundle of string
 * parameters. setPushToken does nothing but log.
 */
package com.syrotro.gcloud.msdk.report;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.common.FacebookUtil;
import com.syrotro.gcloud.msdk.core.Report.ReportInterface;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FacebookReport implements ReportInterface {

    public FacebookReport() {
    }

    @Override
    public void init() {
        MSDKLog.d("Facebook Report init");
        FacebookUtil.initialize("");
    }

    @Override
    public void reportEvent(String channel,
                            String eventName,
                            HashMap<String, String> reportParam,
                            boolean isRealTime,
                            String extraJson) {
        MSDKLog.d("[ " + channel + " ] reportEvent eventName : " + eventName +
                ", isRealTime : " + isRealTime +
                ", params : " + (reportParam != null ? reportParam.toString() : "NULL") +
                " extraJson : " + extraJson);
        // An empty event name is rejected before any logger is built, so nothing is sent.
        if (IT.isEmpty(eventName)) {
            MSDKLog.e("[ " + channel + "] must specify the eventName");
            return;
        }

        // The logger is created from the current platform activity; without one the event is
        // dropped after an error log.
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("[ " + channel + "] must execute MSDKPlatform.initialize() first !!!");
            return;
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(MSDKPlatform.getActivity());

        // An empty map is treated like null, so the event goes out with no Bundle at all.
        if (reportParam == null || reportParam.size() == 0) {
            MSDKLog.d("[" + channel + "] Facebook report with eventName :  " + eventName + " and has no parameter");
            logger.logEvent(eventName);
        } else {
            MSDKLog.d("[" + channel + "] Facebook report with eventName : " + eventName + " and has parameters");
            Iterator<Map.Entry<String, String>> iterator = reportParam.entrySet().iterator();
            Bundle parameters = new Bundle();
            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Each entry is copied as a string parameter, so {"level":"3"} reaches Facebook as
                // level="3", not as a number.
                parameters.putString(entry.getKey(), entry.getValue());
            }
            logger.logEvent(eventName, parameters);
        }
    }

    @Override
    public void setPushToken(String pushChannel, String strToken) {
        // Facebook setPushToken not need
        MSDKLog.d("[ " + pushChannel + " ] Facebook push token, not need");
    }
}
