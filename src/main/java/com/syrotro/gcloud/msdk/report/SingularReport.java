/*
 * Reports events to Singular and keeps Singular's custom user id in step with the logged-in
 * openid. init() reads the API key and secret from config, sets logging and the current openid,
 * and starts Singular with the platform activity. It returns early when the key or secret is
 * missing. Each reportEvent first compares the cached mOpenId with the live value and resets the
 * custom user id when they differ. It then copies the string map into JSON and routes the event as
 * standard revenue, custom revenue or a plain JSON event.
 */
package com.syrotro.gcloud.msdk.report;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginRet;
import com.syrotro.gcloud.msdk.core.Report.ReportInterface;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularReport implements ReportInterface  {
    private static final String MSDK_SINGULAR_CHANNEL = "Singular";
    private static final String SINGULAR_API_KEY = "SINGULAR_API_KEY";
    private static final String SINGULAR_API_SECRET = "SINGULAR_API_SECRET";
    /**
     * 收入类型事件
     */
    private static final String REPORT_REVENUE = "Revenue";
    /**
     * 自定义收入类型事件Revenue前缀
     */
    private static final String REPORT_CUSTOM_REVENUE = "Revenue_";
    // Singular 单例
    private static SingularReport singularReport;
    // 并非实时获取的openid，仅用于记录用
    private String mOpenId = "";

    public SingularReport() {
    }

    @Override
    public void init() {
        MSDKLog.d("SingularReport init start");
        String apiKey = IT.getConfig(SINGULAR_API_KEY, "");
        String apiSecret = IT.getConfig(SINGULAR_API_SECRET, "");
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
        // Cached here so that the first reportEvent resets the user id only if the login changed
        // after init.
        mOpenId = getOpenId();
        if (!mOpenId.isEmpty()) {
            // 设置初始openid
            mConfig.withCustomUserId(mOpenId);
        }
        MSDKLog.d("singular init , with API_KEY : " + apiKey
                + ", customUserId : " + mOpenId +  ", isDebug : " + isDebug);
        Singular.init(MSDKPlatform.getActivity(), mConfig);
        IT.reportPlugin("12.0.6", MSDK_SINGULAR_CHANNEL, "", null, null);
        MSDKLog.d("SingularReport init SUCCESS");
    }

    @Override
    public void reportEvent(String channel,
                            String eventName,
                            HashMap<String, String> reportParam,
                            boolean isRealTime,
                            String extraJson) {
        MSDKLog.d("[" + channel + "] reportEvent eventName : " + eventName +
                ", isRealTime : " + isRealTime +
                ", params : " + (reportParam != null ? reportParam.toString() : "NULL") +
                " extraJson : " + extraJson);
        // 实时获取openid，用于判断是否需要更新openid
        String realTimeOpenId = getOpenId();
        // equals is safe to call because getOpenId never returns null. For example, after logout
        // the live value is "": the old id is unset, none is set in its place, and the cache
        // becomes "".
        if (!mOpenId.equals(realTimeOpenId)) {
            MSDKLog.d("[" + channel + "] openid is different from origin, set new customUserId" +
                    ", origin openid : " + mOpenId + ", new openid : " + realTimeOpenId);
            Singular.unsetCustomUserId();
            if (!realTimeOpenId.isEmpty()) {
                Singular.setCustomUserId(realTimeOpenId);
            }
            mOpenId = realTimeOpenId;
        }
        // The user id refresh above runs even when the map is null; only the event itself is
        // skipped.
        if (reportParam == null) {
            MSDKLog.e("reportEvent with null params");
            return;
        }
        else {
            JSONObject jsonParam = new JSONObject();
            // A JSONException from put stops the copy, leaving jsonParam with the entries added so
            // far; routing below still runs.
            try {
                Iterator<Map.Entry<String, String>> iterator = reportParam.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    jsonParam.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                MSDKLog.e("reportEvent catch JSONException : " + e.getMessage());
            }
            // Only the exact name "Revenue" matches. The "amount" string is parsed by BigDecimal
            // and then sent as a double, e.g. "9.99" becomes 9.99. The whole map also goes along
            // as attributes. A revenue event whose amount is missing or no number is dropped.
            try {
                if (eventName.equals(REPORT_REVENUE)) {
                    BigDecimal bigDecimalAmount = new BigDecimal(jsonParam.optString("amount"));
                    Singular.revenue(jsonParam.optString("currency"), bigDecimalAmount.doubleValue(), (Object) reportParam);
                }
                else {
                    // A name starting with "Revenue_" sends a custom revenue event named by the
                    // rest, e.g. "Revenue_IAP" becomes "IAP". Amount and currency are read as in
                    // the standard case.
                    if (eventName.startsWith(REPORT_CUSTOM_REVENUE)) {
                        String customEventName = eventName.substring(REPORT_CUSTOM_REVENUE.length());
                        BigDecimal bigDecimalAmount = new BigDecimal(jsonParam.optString("amount"));
                        MSDKLog.d("eventName:  " + customEventName);
                        Singular.customRevenue(customEventName, jsonParam.optString("currency"), bigDecimalAmount.doubleValue(), (Object) reportParam);
                    } else {
                        // Every other name goes out as a JSON event whose values are all strings.
                        Singular.eventJSON(eventName, jsonParam);
                    }
                }
            } catch (NumberFormatException e) {
                MSDKLog.e("reportEvent with invalid amount : " + jsonParam.optString("amount"));
                return;
            }
            MSDKLog.d("singular reportEvent success");
        }
    }

    @Override
    public void setPushToken(String pushChannel, String strToken) {
        MSDKLog.e("[ " + pushChannel + " ] Singular push token, not need");
    }

    // 获取openid，如果没有则返回空字符串
    private String getOpenId() {
        // Returns "" when there is no login result or its openID is empty, so callers can compare
        // and test isEmpty without null checks.
        MSDKLoginRet loginRet = MSDKLogin.getLoginRet();
        String openid = null;
        if (loginRet != null &&
                IT.isNonEmpty(loginRet.openID)) {
            openid = loginRet.openID;
        }
        if (null == openid) {
            return "";
        }
        return openid;
    }
}
