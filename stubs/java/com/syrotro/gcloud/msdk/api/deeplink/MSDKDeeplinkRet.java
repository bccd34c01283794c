// Stand-in for the MSDK platform's deep link result (the fields SingularCallbackActivity sets).
package com.syrotro.gcloud.msdk.api.deeplink;

public class MSDKDeeplinkRet {
    public int methodNameID;
    public String deeplink;
    public String passthrough;
    public boolean isDeferred;
}
