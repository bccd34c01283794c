// Stand-in for the MSDK platform's tool class: string checks, MSDKConfig.ini reading, plug-in
// reports and the plug-in result callback.
package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IT {
    private static final String TAG = "IT";
    private static final String CONFIG_FILE = "MSDKConfig.ini";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNonEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getConfig(String key, String def) {
        String value = readConfig(key);
        return value != null ? value : def;
    }

    public static int getConfig(String key, int def) {
        String value = readConfig(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getDebugConfig(String channel, boolean def) {
        String value = readConfig(channel + "_DEBUG");
        if (value == null) {
            return def;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public static void reportPlugin(String msdkVersion, String channel, String sdkVersion,
                                    String extra, String json) {
        Log.i(TAG, "reportPlugin " + msdkVersion + " " + channel + " " + sdkVersion + " "
                + extra + " " + json);
    }

    public static void goBackToMainActivity(Activity activity, Intent intent) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch == null) {
            Log.i(TAG, "goBackToMainActivity no launch activity, intent=" + intent);
            return;
        }
        Log.i(TAG, "goBackToMainActivity start " + launch.getComponent() + ", intent=" + intent);
        activity.startActivity(launch);
    }

    public static void onPluginRetCallback(int id, Object ret, String seqId) {
        StringBuilder sb = new StringBuilder();
        for (Field field : ret.getClass().getFields()) {
            try {
                sb.append(' ').append(field.getName()).append('=').append(field.get(ret));
            } catch (IllegalAccessException e) {
                sb.append(' ').append(field.getName()).append("=?");
            }
        }
        Log.i(TAG, "onPluginRetCallback id=" + id + " seqId=" + seqId + " ret:" + sb);
    }

    public static String createSequenceId() {
        return UUID.randomUUID().toString();
    }

    // Value of "key = value" in MSDKConfig.ini on the class path; null without the file or the key.
    private static String readConfig(String key) {
        InputStream in = IT.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
        if (in == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + CONFIG_FILE + " failed: " + e.getMessage());
        }
        return null;
    }
}
