/*
 * A Robolectric test that runs three areas in a fixed order: the transceiver SDK (init, task cloud
 * tasks, local tasks, latency monitor, feature switches), the MSDK report plug-ins with their
 * lifecycle and deep-link activity, and the network type listener. game registers its callback
 * before init and start, so every JSON result the SDK hands back lands in callbacks, which await
 * polls. Each section ends with show, which walks ShadowLog from the index kept in shown and
 * prints only lines whose tag is in STAND_INS. Nothing is asserted; the printed lines are the
 * output.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.mivinex.abase.NetworkTypeListener;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginRet;
import com.syrotro.gcloud.msdk.core.lifecycle.LifeCycleTDM;
import com.syrotro.gcloud.msdk.report.FacebookReport;
import com.syrotro.gcloud.msdk.report.FirebaseReport;
import com.syrotro.gcloud.msdk.report.SingularCallbackActivity;
import com.syrotro.gcloud.msdk.report.SingularReport;
import com.syrotro.gcloud.msdk.report.TDMReport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs every job once, as its users do: the game's part for the transceiver SDK, the platform's
 * part for the report plug-ins and the app's part for the network type listener. example/run.sh
 * starts the stand-in servers first and passes their port.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Log tags that show prints; lines under any other tag, such as the Game frames or the SDK's
     * own Transceiver tag, are skipped.
     */
    private static final List<String> STAND_INS = Arrays.asList("TDataMaster", "AppEventsLogger",
            "FirebaseAnalytics", "Singular", "SingularConfig", "IT", "FacebookUtil", "MSDKPlatform", "MSDKLogin");
    private final int port = Integer.getInteger("example.port", 18443);
    private final String baseUrl = "https://127.0.0.1:" + port + "/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the game callback and read by await on the test thread; a CopyOnWriteArrayList
     * lets both happen without locking.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * How many ShadowLog entries show has already walked; each call moves it to the current log
     * size, so no line is printed twice.
     */
    private int shown = 0;

    @Test
    public void run() throws Exception {
        // The order matters: platform and phone read the shared ShadowLog after game has already
        // advanced shown.
        game();
        platform();
        phone();
    }

    private void game() throws Exception {
        section("transceiver SDK: init, the task cloud's tasks");
        TransceiverManager sdk = TransceiverManager.getInstance();
        // Returns 7, so any signal task report should carry signal_result 7.
        VmpCallback game = json -> {
            System.out.println("game callback: " + json);
            callbacks.add(json);
            return 7;
        };
        sdk.registerCallback(game);
        sdk.init("example_openid", baseUrl, app);
        // This second init is expected to be refused, so the printed line shows which identity
        // fields the first init set.
        sdk.initByXid("example_xid", baseUrl, app);
        System.out.println("BASE_URL=" + sdk.BASE_URL + " appid=" + sdk.appid + " openid=" + sdk.openid + " xid=" + sdk.xid
                + " (initByXid refused as a repeat)");
        // The log files are written before start so they already exist when the tasks run.
        String dir = sdk.getExFileDir();
        write(dir + "/game/log.txt", "game log line 1\ngame log line 2\n");
        write(dir + "/game/logs/a.txt", "older log\n");
        write(dir + "/game/logs/b.txt", "newer log\n");
        sdk.start();
        // the game goes on logging while the tasks run; the syslog task captures these lines
        for (int frame = 0; frame < 1200 && ShadowLog.getLogsForTag("TDataMaster").stream()
                .noneMatch(l -> l.msg.contains(" name=syslog ") && l.msg.contains("threads_status=done")); frame++) {
            Log.i("Game", "frame " + frame);
            Thread.sleep(100);
        }
        show();

        section("transceiver SDK: local tasks");
        // The param values are all JSON strings, such as "3" and "500", not numbers.
        sdk.localTaskApi(local("ping", "{\"host\":\"127.0.0.1\",\"count\":\"3\",\"size\":\"32\",\"timeout\":\"500\",\"interval\":\"200\"}"));
        sdk.localTaskApi(local("udp", "{\"host\":\"127.0.0.1\",\"port\":\"" + port + "\",\"count\":\"3\",\"timeout\":\"500\",\"content\":\"hello-udp\"}"));
        sdk.localTaskApi(local("customepipe", "{\"cmdId\":\"cmd_hello\",\"level\":\"3\"}"));
        sdk.localTaskApi(local("traceroute", "{\"host\":\"127.0.0.1\"}"));
        // Waits up to 30 s for 6 callbacks in total, counting any received since the callback was
        // registered, not only these four tasks; it goes on silently if the count is never
        // reached.
        await(() -> callbacks.size() >= 6, 30);
        show();

        section("transceiver SDK: latency monitor");
        // Two targets are polled every 500 ms; the 2700 ms sleep that follows covers about five
        // rounds before the monitor is stopped.
        sdk.startNetLatencyMonitor(500, Arrays.asList("127.0.0.1:" + port, "localhost:" + port),
                Arrays.asList("hello-rtt", "*#9527#68656c6c6f"),
                rtts -> System.out.println("latency callback: " + Arrays.toString(rtts)));
        Thread.sleep(2700);
        sdk.stopNetLatencyMonitor();

        section("transceiver SDK: feature switches");
        // Switches local tasks off, so the ping sent afterwards runs with getLocalTaskAvailable
        // already reporting false.
        boolean parsed = sdk.getControlConfig().parseJson(
                new JSONObject("{\"ret\":0,\"data\":{\"switch\":{\"transceiverLocalTask\":false}}}"));
        System.out.println("switches parsed: " + parsed + ", local tasks available: "
                + sdk.getControlConfig().getLocalTaskAvailable());
        sdk.localTaskApi(local("ping", "{\"host\":\"127.0.0.1\"}"));
        System.out.println("stop: " + sdk.stop());
        show();
    }

    private void platform() throws Exception {
        section("MSDK plug-ins");
        // The activity is set up and passed to MSDKPlatform.initialize before any plug-in init
        // runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);

        TDMReport tdm = new TDMReport();
        tdm.init();
        tdm.reportEvent("TDM", "GameEnd", map("level", "3", "result", "win"), true, "{}");
        // Binary payloads go under the key MSDKReportBinary, and files under MSDKReportFile as a
        // path; the file is written first so that path exists.
        tdm.reportEvent("TDM", "RawBlob", map("MSDKReportBinary", "raw bytes 01"), false, null);
        File file = new File(app.getFilesDir(), "report.bin");
        write(file.getPath(), "file bytes 02");
        tdm.reportEvent("TDM", "FileBlob", map("MSDKReportFile", file.getPath()), false, null);

        FacebookReport facebook = new FacebookReport();
        facebook.init();
        facebook.reportEvent("Facebook", "fb_mobile_level_achieved", map("fb_level", "3"), false, null);
        // A null params map exercises the event path that has no parameters.
        facebook.reportEvent("Facebook", "fb_mobile_activate_app", null, false, null);

        FirebaseReport firebase = new FirebaseReport();
        firebase.init();
        firebase.reportEvent("Firebase", "level_up", map("level", "3"), false, null);
        firebase.reportEvent("Firebase", "purchase_struct", map("purchase_struct", "{\"transaction_id\":\"T-1\","
                + "\"currency\":\"USD\",\"value\":9.99,\"tax\":0.5,\"shipping\":0,\"items\":[{\"item_id\":\"gem_pack\","
                + "\"item_name\":\"Gems\",\"price\":9.99,\"quantity\":1,\"index\":0}]}"), false, null);
        show();
        System.out.println("Firebase instance id: " + firebase.getInstanceID("Firebase"));

        SingularReport singular = new SingularReport();
        singular.init();
        singular.reportEvent("Singular", "Revenue", map("amount", "9.99", "currency", "USD"), false, null);
        singular.reportEvent("Singular", "Revenue_Gems", map("amount", "4.99", "currency", "EUR"), false, null);
        singular.reportEvent("Singular", "tutorial_done", map("step", "5"), false, null);
        // The login result is set only after three Singular events, so only level_up is sent with
        // openID player_42.
        MSDKLoginRet login = new MSDKLoginRet();
        login.openID = "player_42";
        MSDKLogin.setLoginRet(login);
        singular.reportEvent("Singular", "level_up", map("level", "4"), false, null);

        LifeCycleTDM lifeCycle = new LifeCycleTDM();
        lifeCycle.onStart();
        lifeCycle.onResume();
        lifeCycle.onPause();
        lifeCycle.onStop();
        lifeCycle.onDestroy();
        lifeCycle.onActivityResult(1, Activity.RESULT_OK, null);

        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("examplegame://open?_dl=examplegame%3A%2F%2Fshop&_p=promo42"));
        SingularCallbackActivity callback = Robolectric.buildActivity(SingularCallbackActivity.class, link).setup().get();
        show();
        System.out.println("SingularCallbackActivity finishing: " + callback.isFinishing());
    }

    private void phone() {
        section("network type listener");
        // READ_PHONE_STATE is granted before listen is called.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NetworkTypeListener.Instance.listen(app, type -> System.out.println("network type callback: " + type));
        // no manager per subscription on this device, so the listener registers with the default one
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The same LTE network is reported first with the NR_NSA override and then with no
        // override, so the listener sees the override change.
        shadowOf(telephony).setTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, false));
        shadowOf(telephony).setTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE, false));
    }

    /**
     * Builds the localTask envelope and inserts param unquoted, so it must be JSON object text;
     * for example, local("ping", "{}") gives
     * {"type":"localTask","cmd":"ping","name":"example_ping","param":{}}.
     */
    private static String local(String cmd, String param) {
        return "{\"type\":\"localTask\",\"cmd\":\"" + cmd + "\",\"name\":\"example_" + cmd + "\",\"param\":" + param + "}";
    }

    /**
     * Takes alternating keys and values, so ("level", "3") maps level to 3; an odd count throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty map.
     */
    private static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(path);
        // Creates any missing folders; a bare file name has no parent, so getParentFile would
        // return null here.
        file.getParentFile().mkdirs();
        // Overwrites any existing file with the UTF-8 bytes.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        // Polls every 100 ms until done is true or the deadline passes, and returns the same way
        // in both cases.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private static void section(String title) {
        System.out.println("\n== " + title + " ==");
    }

    // Prints what the stand-ins logged since the last call.
    private void show() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Assumes the log only grows; if ShadowLog were cleared so that shown exceeded its size,
        // subList would throw.
        for (ShadowLog.LogItem item : logs.subList(shown, logs.size())) {
            if (STAND_INS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        shown = logs.size();
    }
}
