// Stand-in for the attribution SDK that SingularReport and SingularCallbackActivity call: logs
// what it receives and resolves a link intent's "_dl" and "_p" query parameters.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class Singular {
    private static final String TAG = "Singular";

    public static void init(Context context, SingularConfig config) {
        Log.i(TAG, "init apiKey=" + config.apiKey + " customUserId=" + config.customUserId);
        if (config.linkIntent != null && config.linkIntent.getData() != null) {
            Uri uri = config.linkIntent.getData();
            config.linkHandler.onResolved(new SingularLinkParams(
                    uri.getQueryParameter("_dl"), uri.getQueryParameter("_p"), false));
        }
    }

    public static void setCustomUserId(String customUserId) {
        Log.i(TAG, "setCustomUserId " + customUserId);
    }

    public static void unsetCustomUserId() {
        Log.i(TAG, "unsetCustomUserId");
    }

    /**
     * This stub only logs the currency, amount and attributes, whereas the real SDK sends the
     * revenue event to its service.
     */
    public static void revenue(String currency, double amount, Object... attributes) {
        Log.i(TAG, "revenue currency=" + currency + " amount=" + amount
                + " attributes=" + Arrays.toString(attributes));
    }

    public static void customRevenue(String eventName, String currency, double amount, Object... attributes) {
        Log.i(TAG, "customRevenue name=" + eventName + " currency=" + currency + " amount=" + amount
                + " attributes=" + Arrays.toString(attributes));
    }

    public static void eventJSON(String name, JSONObject args) {
        Log.i(TAG, "eventJSON name=" + name + " args=" + args);
    }
}
