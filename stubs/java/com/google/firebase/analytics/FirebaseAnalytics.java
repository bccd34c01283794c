// Stand-in for the analytics SDK that FirebaseReport calls: one shared instance that logs each
// event and its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.TreeSet;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private final String instanceId = UUID.randomUUID().toString();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " params:" + describe(params));
    }

    public String getFirebaseInstanceId() {
        return instanceId;
    }

    // " key=value" per key in key order; an array of Bundles shows each item's contents.
    private static String describe(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            sb.append(' ').append(key).append('=');
            if (value instanceof Parcelable[]) {
                sb.append('[');
                for (Parcelable item : (Parcelable[]) value) {
                    sb.append(" {").append(item instanceof Bundle ? describe((Bundle) item) : item).append(" }");
                }
                sb.append(" ]");
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
