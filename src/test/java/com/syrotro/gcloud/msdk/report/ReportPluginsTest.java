package com.syrotro.gcloud.msdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginRet;
import com.syrotro.gcloud.msdk.core.lifecycle.LifeCycleTDM;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The host's calls into the MSDK report plug-ins; each stand-in logs what reaches it.
@RunWith(RobolectricTestRunner.class)
public class ReportPluginsTest {

    @Before
    public void platform() {
        MSDKPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        MSDKLogin.setLoginRet(null);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    // Read and clear the log, so that each step checks only what it sent.
    private static List<String> take(String tag) {
        List<String> l = logs(tag);
        ShadowLog.clear();
        return l;
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static MSDKLoginRet login(String openId) {
        MSDKLoginRet r = new MSDKLoginRet();
        r.openID = openId;
        return r;
    }

    // fails if init or a key-value event (also one with null params) does not reach TDataMaster with
    // MSDKConfig.ini's TDM_SRC_ID and debug level.
    @Test
    public void tdmInitAndKeyValueEventReachTDataMaster() {
        TDMReport tdm = new TDMReport();
        tdm.init();
        List<String> l = take("TDataMaster");
        assertTrue(l.toString(), l.get(0).startsWith("initialize ") && l.contains("setLogLevel 1"));
        tdm.reportEvent("TDM", "login", map("level", "3"), true, null);
        tdm.reportEvent("TDM", "open", null, true, null);
        assertEquals(List.of("reportEvent srcId=1001 name=login params={level=3}", "reportEvent srcId=1001 name=open params={}"),
                logs("TDataMaster"));
    }

    // fails if MSDKReportBinary/MSDKReportFile do not send their bytes (binary winning over file),
    // or if a missing file or an empty event name still sends something.
    @Test
    public void tdmBinaryAndFilePayloadsAndDroppedEvents() throws Exception {
        File f = File.createTempFile("tdm", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), "file-bytes".getBytes());
        TDMReport tdm = new TDMReport();
        tdm.reportEvent("TDM", "bin", map("MSDKReportBinary", "raw"), true, null);
        tdm.reportEvent("TDM", "file", map("MSDKReportFile", f.getPath()), true, null);
        tdm.reportEvent("TDM", "both", map("MSDKReportBinary", "raw", "MSDKReportFile", f.getPath()), true, null);
        tdm.reportEvent("TDM", "gone", map("MSDKReportFile", f.getPath() + ".missing"), true, null);
        tdm.reportEvent("TDM", "", map("k", "v"), true, null);
        assertEquals(List.of("reportBinary srcId=1001 name=bin len=3 data=raw",
                "reportBinary srcId=1001 name=file len=10 data=file-bytes",
                "reportBinary srcId=1001 name=both len=3 data=raw"), logs("TDataMaster"));
    }

    // fails if Facebook events lose their params, or are sent with an empty name or before the platform has an activity.
    @Test
    public void facebookLogsEventsWithAndWithoutParams() {
        FacebookReport fb = new FacebookReport();
        fb.init();
        fb.reportEvent("Facebook", "buy", map("item", "sword", "n", "2"), false, null);
        fb.reportEvent("Facebook", "open", null, false, null);
        fb.reportEvent("Facebook", "", map("k", "v"), false, null);
        MSDKPlatform.initialize(null);
        fb.reportEvent("Facebook", "late", null, false, null);
        assertEquals(List.of("logEvent buy params: item=sword n=2", "logEvent open"), logs("AppEventsLogger"));
    }

    // fails if Firebase logs before init, getInstanceID is wrong before/after init, params are not copied,
    // or an empty name is not sent as default_event.
    @Test
    public void firebaseLogsAfterInitAndGivesInstanceId() {
        FirebaseReport.mFirebaseAnalytics = null;
        FirebaseReport fr = new FirebaseReport();
        assertEquals("", fr.getInstanceID("Firebase"));
        fr.reportEvent("Firebase", "early", map("k", "v"), false, null);
        assertEquals(List.of(), logs("FirebaseAnalytics"));
        fr.init();
        assertEquals(FirebaseAnalytics.getInstance(null).getFirebaseInstanceId(), fr.getInstanceID("Firebase"));
        fr.reportEvent("Firebase", "level_up", map("level", "3"), false, null);
        fr.reportEvent("Firebase", null, map("k", "v"), false, null);
        assertEquals(List.of("logEvent level_up params: level=3", "logEvent default_event params: k=v"),
                logs("FirebaseAnalytics"));
    }

    // fails if a "_struct" event is not sent under its base name with the struct fields and one bundle per item.
    @Test
    public void firebaseStructEventSentAsPurchaseWithItems() {
        FirebaseReport fr = new FirebaseReport();
        fr.init();
        fr.reportEvent("Firebase", "purchase_struct", map("purchase_struct", "{\"transaction_id\":\"T1\","
                + "\"currency\":\"USD\",\"value\":9.99,\"items\":[{\"item_id\":\"s1\",\"price\":4.5,\"quantity\":2},"
                + "{\"item_id\":\"s2\",\"index\":1}]}"), false, null);
        String s = logs("FirebaseAnalytics").get(0);
        assertTrue(s, s.startsWith("logEvent purchase params: affiliation= coupon= currency=USD items=[ {"));
        assertTrue(s, s.contains(" item_id=s1 ") && s.contains(" price=4.5 ") && s.contains(" quantity=2.0 }")
                && s.contains(" index=1 ") && s.contains(" item_id=s2 "));
        assertTrue(s, s.endsWith(" ] shipping=NaN tax=NaN transaction_id=T1 value=9.99"));
    }

    // fails if Singular init misses the config key/login id/debug, Revenue, Revenue_X and plain events
    // do not reach revenue, customRevenue and eventJSON, or a revenue event with a missing or bad amount throws.
    @Test
    public void singularInitAndRevenueCustomRevenueAndJsonEvents() {
        MSDKLogin.setLoginRet(login("u1"));
        SingularReport sr = new SingularReport();
        sr.init();
        assertTrue(logs("SingularConfig").contains("withLoggingEnabled"));
        assertEquals(List.of("init apiKey=example_key customUserId=u1"), take("Singular"));
        sr.reportEvent("Singular", "Revenue", map("amount", "9.99", "currency", "USD"), false, null);
        sr.reportEvent("Singular", "Revenue_Gems", map("amount", "100", "currency", "GEM"), false, null);
        sr.reportEvent("Singular", "level", map("lv", "3"), false, null);
        sr.reportEvent("Singular", "Revenue", map("currency", "USD"), false, null);
        sr.reportEvent("Singular", "Revenue_Gems", map("amount", "ten", "currency", "GEM"), false, null);
        List<String> l = logs("Singular");
        assertEquals(l.toString(), 3, l.size());
        assertTrue(l.get(0), l.get(0).startsWith("revenue currency=USD amount=9.99 attributes=[{"));
        assertTrue(l.get(1), l.get(1).startsWith("customRevenue name=Gems currency=GEM amount=100.0 "));
        assertEquals("eventJSON name=level args={\"lv\":\"3\"}", l.get(2));
    }

    // fails if a login change does not unset then set the custom user id (only unset on logout),
    // or if events with null params are sent.
    @Test
    public void singularFollowsLoginChangeAndDropsNullParams() {
        SingularReport sr = new SingularReport();
        sr.init();
        ShadowLog.clear();
        MSDKLogin.setLoginRet(login("u2"));
        sr.reportEvent("Singular", "level", null, false, null);
        sr.reportEvent("Singular", "level", null, false, null);
        assertEquals(List.of("unsetCustomUserId", "setCustomUserId u2"), take("Singular"));
        MSDKLogin.setLoginRet(null);
        sr.reportEvent("Singular", "level", null, false, null);
        assertEquals(List.of("unsetCustomUserId"), logs("Singular"));
    }

    // fails if a host lifecycle call does not reach TDataMaster (or onCreate/onNewIntent pass something on).
    @Test
    public void lifeCycleCallsReachTDataMaster() {
        LifeCycleTDM lc = new LifeCycleTDM();
        lc.onCreate(null);
        lc.onNewIntent(new Intent());
        lc.onStart();
        lc.onResume();
        lc.onPause();
        lc.onStop();
        lc.onDestroy();
        lc.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onDestroy", "onActivityResult 7 -1 null"),
                logs("TDataMaster"));
    }

    // fails if the deep link screen does not resolve the link, hand it back through IT (1401/1411) and finish.
    @Test
    public void singularCallbackActivityHandsBackDeeplinkAndFinishes() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?_dl=game%3A%2F%2Fshop&_p=pp1"));
        Activity a = Robolectric.buildActivity(SingularCallbackActivity.class, i).setup().get();
        String cb = logs("IT").stream().filter(m -> m.startsWith("onPluginRetCallback")).findFirst().orElse("");
        assertTrue(cb, cb.startsWith("onPluginRetCallback id=1401 ") && cb.contains(" methodNameID=1411")
                && cb.contains(" deeplink=game://shop") && cb.contains(" passthrough=pp1"));
        assertTrue(a.isFinishing());
    }
}
