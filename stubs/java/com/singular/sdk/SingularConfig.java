// Stand-in for the attribution SDK's configuration that SingularReport and
// SingularCallbackActivity build; Singular.init reads it.
package com.singular.sdk;

import android.content.Intent;
import android.util.Log;

public class SingularConfig {
    private static final String TAG = "SingularConfig";

    final String apiKey;
    String customUserId;
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    // The secret is taken and not used by the stand-in.
    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withLoggingEnabled() {
        Log.i(TAG, "withLoggingEnabled");
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        Log.i(TAG, "withLogLevel " + level);
        return this;
    }

    public SingularConfig withCustomUserId(String customUserId) {
        Log.i(TAG, "withCustomUserId " + customUserId);
        this.customUserId = customUserId;
        return this;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        Log.i(TAG, "withSingularLink " + intent);
        this.linkIntent = intent;
        this.linkHandler = handler;
        return this;
    }
}
