// Stand-in for the MSDK platform's login result (only the field the plug-ins read).
package com.syrotro.gcloud.msdk.api.login;

public class MSDKLoginRet {
    public String openID;
}
