// Stand-in for the TDataMaster data reporting SDK, called by ReportBase, TDMReport and
// LifeCycleTDM: logs every call it receives.
package com.tdatamaster.tdm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class TDataMaster {
    private static final String TAG = "TDataMaster";
    private static final TDataMaster INSTANCE = new TDataMaster();

    private TDataMaster() {
    }

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.i(TAG, "initialize " + context);
    }

    public void setLogLevel(int level) {
        Log.i(TAG, "setLogLevel " + level);
    }

    /**
     * Gives a fixed string in this stub instead of the SDK's actual version.
     */
    public String getTDMSDKVersion() {
        Log.i(TAG, "getTDMSDKVersion");
        return "stand-in";
    }

    /**
     * In this stub events are only written to the log, whereas the SDK passes them on for
     * reporting.
     */
    public void reportEvent(int srcId, String eventName, Map<String, String> params) {
        Log.i(TAG, "reportEvent srcId=" + srcId + " name=" + eventName + " params=" + new TreeMap<>(params));
    }

    public void reportBinary(int srcId, String eventName, byte[] data, int len) {
        Log.i(TAG, "reportBinary srcId=" + srcId + " name=" + eventName + " len=" + len
                + " data=" + new String(data, 0, len, StandardCharsets.UTF_8));
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
