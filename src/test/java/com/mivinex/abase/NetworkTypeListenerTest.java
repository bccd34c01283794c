/*
 * Drives NetworkTypeListener.listen() under Robolectric by pushing TelephonyDisplayInfo changes
 * into the shadow TelephonyManager and recording each NetworkType it reports in order. tel() finds
 * the shadow that the listener's registration reaches, and display() pushes one change through it.
 * The first test uses the shared Instance. The second builds a private instance by reflection so
 * that its registration starts empty. READ_PHONE_STATE is granted or denied on the shadow
 * application before and between calls, because what listen() registers and delivers depends on
 * it.
 */
package com.mivinex.abase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.mivinex.abase.NetworkTypeListener.NetworkType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reported types in arrival order. JUnit 4 makes a new test object for each test method, so
     * each test starts with an empty list.
     */
    private final List<NetworkType> got = new ArrayList<>();

    // The manager listen() registers with: the default subscription's, else the base one.
    private ShadowTelephonyManager tel() {
        TelephonyManager base = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The default subscription's manager is preferred so that the test observes the same
        // manager that listen() registered with.
        TelephonyManager sub = base.createForSubscriptionId(SubscriptionManager.getDefaultSubscriptionId());
        // Falling back to the base manager keeps tel() usable when no per-subscription manager is
        // returned.
        return shadowOf(sub != null ? sub : base);
    }

    private void display(int type, int override) {
        // The assertions read `got` right after these calls, so they rely on the shadow delivering
        // the change to registered listeners inside this call.
        tel().setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(type, override));
    }

    // Fails if the host's listen() does not deliver generations (override, NR, LTE, 3G, 2G, unknown)
    // or keeps delivering after READ_PHONE_STATE is revoked.
    @Test
    public void listenReportsGenerationOfEachDisplayInfoChange() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Registration needs the permission granted first; otherwise, as the second test checks,
        // nothing is registered.
        NetworkTypeListener.Instance.listen(app, got::add);
        // The NR_NSA override wins over the LTE base type, so the first expected entry is 5G.
        display(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA);
        // The same LTE base without an override gives 4G, which shows the 5G above came from the
        // override alone.
        display(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        display(TelephonyManager.NETWORK_TYPE_NR, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        // HSPAP maps to 3G and EDGE (next line) to 2G, the fourth and fifth expected entries.
        display(TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        display(TelephonyManager.NETWORK_TYPE_EDGE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        // An unknown base type with no override is passed on as UNKNOWN rather than dropped,
        // making six entries.
        display(TelephonyManager.NETWORK_TYPE_UNKNOWN, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        assertEquals(List.of(NetworkType.NETWORK_TYPE_5G, NetworkType.NETWORK_TYPE_4G, NetworkType.NETWORK_TYPE_5G,
                NetworkType.NETWORK_TYPE_3G, NetworkType.NETWORK_TYPE_2G, NetworkType.NETWORK_TYPE_UNKNOWN), got);

        // After the permission is revoked, one more change must add nothing, so the size stays at
        // the six entries above.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        display(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        assertEquals(6, got.size());
    }

    // Fails if listen() without READ_PHONE_STATE registers a listener, or keeps a later call,
    // once it is granted, from registering. A fresh instance, since Instance registers only once
    // per JVM.
    @Test
    public void listenWithoutPermissionRegistersNothing() throws Exception {
        // The no-argument constructor is private, so reflection is the only way to get an instance
        // other than the shared Instance.
        Constructor<NetworkTypeListener> c = NetworkTypeListener.class.getDeclaredConstructor();
        c.setAccessible(true);
        NetworkTypeListener listener = c.newInstance();
        listener.listen(app, got::add);
        // With the permission denied, no listener may reach the shadow at all.
        assertNull(tel().getListener());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        listener.listen(app, got::add);
        display(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        // Exactly one entry shows that the second call registered a listener and that the first,
        // denied call left none behind to deliver a duplicate.
        assertEquals(List.of(NetworkType.NETWORK_TYPE_4G), got);
    }
}
