// Stand-in for the app events logger of the ad SDK that FacebookReport calls: logs each event
// and its parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(parameters.keySet())) {
            sb.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, "logEvent " + eventName + " params:" + sb);
    }
}
