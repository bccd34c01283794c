/*
 * Reports a coarse mobile network generation, from 2G to 5G, to a caller's callback whenever the
 * telephony display info changes. On Android R or later with READ_PHONE_STATE granted, listen
 * builds one PhoneStateListener and registers it for display-info changes on the default
 * subscription's TelephonyManager. Each event checks the permission again, then reports 5G if any
 * override network type is set, otherwise maps the raw type through getNetworkType. The shared
 * Instance holds the listener and the listening flag, so every caller goes through the same state.
 */
package com.mivinex.abase;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class NetworkTypeListener {
    private static String TAG = "NetworkTypeListener";
    /**
     * Single shared object; the private constructor leaves this as the only instance.
     */
    public static NetworkTypeListener Instance = new NetworkTypeListener();

    private NetworkTypeListener() {}

    public interface NetworkTypeCallback {
        void callback(NetworkType ntype);
    }

    public enum NetworkType {
        NETWORK_TYPE_UNKNOWN,
        NETWORK_TYPE_2G,
        NETWORK_TYPE_3G,
        NETWORK_TYPE_4G,
        NETWORK_TYPE_5G
    }

    /**
     * Maps a TelephonyManager network-type constant to a generation, e.g. NETWORK_TYPE_LTE gives
     * 4G, HSPA gives 3G and EDGE gives 2G; any constant not listed, NETWORK_TYPE_UNKNOWN included,
     * falls to NETWORK_TYPE_UNKNOWN.
     */
    private NetworkType getNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_TYPE_5G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.NETWORK_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkType.NETWORK_TYPE_2G;
            default:
                return NetworkType.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * Becomes true only after listen has registered the listener, and is never reset here.
     */
    private boolean isListening5GState = false;
    /**
     * Built at most once; a later call that reaches registration reuses it.
     */
    private PhoneStateListener mPhoneStateListener = null;

    // Only the first call that registers counts; later calls return early.
    public void listen(final Context context, final NetworkTypeCallback callback) {
        try {
            // TelephonyDisplayInfo and onDisplayInfoChanged exist only from Android R, so older
            // versions log and return without ever calling back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Log.e(TAG, "listen5GState getOverrideNetworkType : sdk version less than " + Build.VERSION_CODES.R);
                return;
            }

            if (isListening5GState) {
                return;
            }

            if (context == null || callback == null) {
                Log.e(TAG, "context or callback is null");
                return;
            }

            TelephonyManager tel1 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel1 == null) {
                Log.e(TAG, "tel1 is null");
                return;
            }

            // Scopes events to the default subscription; if that yields null, the unscoped manager
            // is used instead.
            TelephonyManager telephonyManager = tel1.createForSubscriptionId(SubscriptionManager.getDefaultSubscriptionId());
            if (telephonyManager == null) {
                Log.e(TAG, "telephonyManager is null");
                telephonyManager = tel1;
            }

            if (mPhoneStateListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // PhoneStateListener has a field named callback, which hides the parameter
                    // inside the listener.
                    final NetworkTypeCallback typeCallback = callback;
                    mPhoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
                            // The permission can be revoked after registration, so each event
                            // checks it again and drops the update without calling back.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                Log.e(TAG, "listen5GState getOverrideNetworkType : no permission " + Manifest.permission.READ_PHONE_STATE);
                                return;
                            }
                            super.onDisplayInfoChanged(telephonyDisplayInfo);

                            // Any override type other than NONE counts as 5G, e.g. a raw LTE type
                            // with an override yields 5G, while LTE with
                            // OVERRIDE_NETWORK_TYPE_NONE yields 4G through getNetworkType.
                            typeCallback.callback(telephonyDisplayInfo.getOverrideNetworkType() != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE ?
                                    NetworkType.NETWORK_TYPE_5G :
                                    getNetworkType(telephonyDisplayInfo.getNetworkType()));
                        }
                    };
                }
            }

            // Registration needs the permission too; without it nothing is registered and the flag
            // stays false, so a later call may try again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (telephonyManager != null || mPhoneStateListener != null) {
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                    // set once registered, so a call without permission or context can be repeated
                    isListening5GState = true;
                }
            } else {
                Log.e(TAG, "listen5GState getOverrideNetworkType : no permission " + Manifest.permission.READ_PHONE_STATE);
            }
        } catch (Exception e) {
            // Any exception, such as one from the telephony service, is printed and swallowed;
            // because it is thrown before the flag is set, a later call can retry.
            e.printStackTrace();
        }
    }

}
