// Stand-in for the MSDK platform's report plug-in interface (the methods the plug-ins override).
package com.syrotro.gcloud.msdk.core.Report;

import java.util.HashMap;

public interface ReportInterface {
    void init();

    void reportEvent(String channel, String eventName, HashMap<String, String> reportParam,
                     boolean isRealTime, String extraJson);

    void setPushToken(String pushChannel, String strToken);
}
