/*
 * Sends analytics events to Firebase Analytics through a static FirebaseAnalytics instance that
 * init() sets from the activity's application context. reportEvent first picks the Firebase event
 * name. It then builds a Bundle, either from a structured JSON payload when the name ends in
 * "_struct" or from the plain string map. The event is logged only if init() has run. The
 * structured path maps a fixed set of transaction fields onto Bundle keys and turns an "items"
 * array into an array of Bundles. getInstanceID reads from the same shared instance.
 */
package com.syrotro.gcloud.msdk.report;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.core.Report.ReportInterface;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseReport implements ReportInterface {

    /**
     * Shared by every instance of this class and null until init() runs; reportEvent and
     * getInstanceID both check it before use.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Used as the event name when the caller passes a null or empty name, so such events are still
     * logged.
     */
    private static final String DEFAULT_EVENT_NAME = "default_event";
    /**
     * A name ending in this suffix selects the structured path, and the suffix is removed before
     * sending.
     */
    private static final String FIREBASE_EVENT_NAME_SUFFIX = "_struct";

    public FirebaseReport() {
    }

    @Override
    public void init() {
        MSDKLog.d("Firebase Report init start");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MSDKPlatform.getActivity().getApplicationContext());

        IT.reportPlugin("5.20.001.606","Firebase", null, null, "{\"channel\":\"FirebaseReport\"}");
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
        // An empty name does not abort the call here; the event is sent under DEFAULT_EVENT_NAME
        // with whatever parameters the map gives.
        String firebaseEventName = eventName;
        if (!IT.isNonEmpty(eventName)) {
            firebaseEventName = DEFAULT_EVENT_NAME;
        }

        Bundle parameters = new Bundle();
        // With a null map the event is still logged, with an empty Bundle.
        if (reportParam != null) {
            // 针对Firebase structure类型上报，参数以JSON形式放在以事件名为key的值中，需按结构化字段封装
            if (IT.isNonEmpty(eventName) &&
                    eventName.endsWith(FIREBASE_EVENT_NAME_SUFFIX)) {
                // split treats the suffix as a regex and keeps the text before its first match,
                // e.g. "purchase_struct" becomes "purchase".
                firebaseEventName = eventName.split(FIREBASE_EVENT_NAME_SUFFIX)[0];
                MSDKLog.e("reportEventName : " + firebaseEventName);
                // The JSON payload is looked up under the original suffixed name, so the caller's
                // map must use that name as its key; all other keys are ignored on this path.
                String structParams = reportParam.get(eventName);
                if (IT.isNonEmpty(structParams)) {
                    try {
                        JSONObject structJson = new JSONObject(structParams);
                        // Missing string fields become empty strings; optDouble on a missing or
                        // non-numeric key yields NaN, which is stored as is.
                        parameters.putString("transaction_id", structJson.optString("transaction_id", ""));
                        parameters.putString("affiliation", structJson.optString("affiliation", ""));
                        parameters.putString("currency", structJson.optString("currency", ""));
                        parameters.putDouble("value", structJson.optDouble("value"));
                        parameters.putDouble("tax", structJson.optDouble("tax"));
                        parameters.putDouble("shipping", structJson.optDouble("shipping"));
                        parameters.putString("coupon", structJson.optString("coupon", ""));
                        // getJSONArray throws when "items" is absent or not an array. The catch
                        // then keeps the top-level fields already put, so the event still goes out
                        // without items.
                        JSONArray jsonArray = structJson.getJSONArray("items");
                        // An empty items array adds no "items" key at all.
                        if (jsonArray.length() > 0) {
                            Bundle itemBundle[] = new Bundle[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                Bundle bundle = new Bundle();
                                // Each element is cast to JSONObject; missing item fields default
                                // to "", NaN, or 0 for index.
                                JSONObject itemJson = (JSONObject) jsonArray.get(i);
                                bundle.putString("item_id", itemJson.optString("item_id", ""));
                                bundle.putString("item_name", itemJson.optString("item_name", ""));
                                bundle.putString("affiliation", itemJson.optString("affiliation", ""));
                                bundle.putString("coupon", itemJson.optString("coupon", ""));
                                bundle.putString("currency", itemJson.optString("currency", ""));
                                bundle.putString("creative_name", itemJson.optString("creative_name", ""));
                                bundle.putString("creative_slot", itemJson.optString("creative_slot", ""));
                                bundle.putDouble("discount", itemJson.optDouble("discount"));
                                bundle.putInt("index", itemJson.optInt("index"));
                                bundle.putString("item_brand", itemJson.optString("item_brand", ""));
                                bundle.putString("item_category", itemJson.optString("item_category", ""));
                                bundle.putString("item_category2", itemJson.optString("item_category2", ""));
                                bundle.putString("item_category3", itemJson.optString("item_category3", ""));
                                bundle.putString("item_category4", itemJson.optString("item_category4", ""));
                                bundle.putString("item_category5", itemJson.optString("item_category5", ""));
                                bundle.putString("item_list_id", itemJson.optString("item_list_id", ""));
                                bundle.putString("item_list_name", itemJson.optString("item_list_name", ""));
                                bundle.putString("item_variant", itemJson.optString("item_variant", ""));
                                bundle.putString("location_id", itemJson.optString("location_id", ""));
                                bundle.putString("promotion_id", itemJson.optString("promotion_id", ""));
                                bundle.putString("promotion_name", itemJson.optString("promotion_name", ""));
                                bundle.putDouble("price", itemJson.optDouble("price"));
                                bundle.putDouble("quantity", itemJson.optDouble("quantity"));
                                itemBundle[i] = bundle;
                            }
                            // Stored under "items" as a Parcelable array of Bundles, one per JSON
                            // element, in array order.
                            parameters.putParcelableArray("items", itemBundle);
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("reportEvent catch JSONException : " + e.getMessage());
                    }
                }
            } else {
                // Any other name copies each map entry as a string parameter under its own key.
                Iterator<Map.Entry<String, String>> iterator = reportParam.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    parameters.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        // The Bundle is built even before init; only the final log call depends on the shared
        // instance.
        if (mFirebaseAnalytics == null) {
            MSDKLog.e("Firebase cannot reportEvent, init first please");
        } else {
            mFirebaseAnalytics.logEvent(firebaseEventName, parameters);
        }
    }

    @Override
    public void setPushToken(String pushChannel, String strToken) {
        // Firebase setPushToken not need
        MSDKLog.d("[ " + pushChannel + " ] Firebase push token, not need");
    }

    /**
     * Reads the id through the shared instance; before init() it returns an empty string.
     */
    @Deprecated
    public String getInstanceID(String pushChannel) {
        MSDKLog.d("[ " + pushChannel + "] getInstanceID invoked");
        String result = "";
        if (mFirebaseAnalytics != null) {
            result = mFirebaseAnalytics.getFirebaseInstanceId();
        } else {
            MSDKLog.d("[ " + pushChannel + "] MSDKFirebase must initialize first, return empty value");
        }
        MSDKLog.d("[ " + pushChannel + "] MSDKFirebase getInstanceID is: " + result);
        return result;
    }
}
