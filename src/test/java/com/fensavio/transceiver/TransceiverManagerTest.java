package com.fensavio.transceiver;

import static org.junit.Assert.*;

import com.fensavio.transceiver.transceivertool.command.AutoTask.AutoInitTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.ControlConfig;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The SDK as a game drives it, initialized against the stand-in server (TestServer.sdk()). */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    // The game callback every test registers (only the first registration of the JVM counts).
    private static final BlockingQueue<String> GAME = new LinkedBlockingQueue<>();
    private static volatile CountDownLatch hold = new CountDownLatch(0);
    private static final VmpCallback GAME_CB = json -> {
        GAME.add(json);
        try {
            if (json.contains("hold")) hold.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // stop() interrupts the task thread here
        }
        return 0;
    };

    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private final VmpCallback cb = json -> { got.add(json); return 0; };
    private TestServer server;
    private TransceiverManager m;

    @Before
    public void setUp() throws Exception {
        server = TestServer.sdk();
        m = TransceiverManager.getInstance();
        idle();
    }

    /** Waits until the task thread has ended. */
    private static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("tranceiverTask"))) {
            assertTrue("task thread still running", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static List<String> reports(String name) {
        return ShadowLog.getLogsForTag("TDataMaster").stream().map(i -> i.msg)
                .filter(s -> s.startsWith("reportEvent") && s.contains(" name=" + name + " "))
                .collect(Collectors.toList());
    }

    private static String field(String report, String key) {
        Matcher x = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(report);
        return x.find() ? x.group(1) : null;
    }

    private static String signals(int from, String... signal) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < signal.length; i++) {
            l.add("{\"name\":\"SIGNAL\",\"taskID\":" + (from + i) + ",\"msg\":{\"type\":\"signal\",\"signal\":\"" + signal[i] + "\"}}");
        }
        return String.join(",", l);
    }

    private static String local(String cmd, String param) {
        return "{\"type\":\"localTask\",\"cmd\":\"" + cmd + "\",\"name\":\"n\",\"param\":" + param + "}";
    }

    /** The localTaskApi object of the next callback payload (parsed twice when it is a string). */
    private JSONObject next() throws Exception {
        String s = got.poll(30, TimeUnit.SECONDS);
        assertNotNull("no callback", s);
        Object o = new JSONObject(s).get("localTaskApi");
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject((String) o);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // fails if a null or second callback replaces the first registered one.
    @Test
    public void registerCallbackKeepsFirstAndRefusesSecond() throws Exception {
        m.registerCallback(null);
        m.registerCallback(GAME_CB);
        m.registerCallback(cb);
        GAME.clear();
        m.localTaskApi("{}");
        assertTrue(GAME.poll(5, TimeUnit.SECONDS).contains("1002"));
        assertTrue(got.isEmpty());
    }

    // fails if start() stops asking the task cloud, queuing the named tasks (case-insensitive,
    // unknown names skipped), running them or reporting each with the "sdk" query report.
    @Test
    public void startRunsAndReportsTheTasksOfTheCloud() throws Exception {
        String r = server.runTasks("[{\"name\":\"nosuch\",\"taskID\":1,\"msg\":{}}," + signals(2, "j3") + "]",
                "signal", 1).get(0);
        assertEquals("j3", field(r, "signal_name"));
        assertEquals("2", field(r, "taskid"));
        String sdk = TestServer.awaitReports("sdk", 1).get(0);
        assertEquals("0", field(sdk, "response_code"));
        assertEquals("0", field(sdk, "event_code"));
        assertEquals("2", field(sdk, "task_num"));
    }

    // Fails if more than MAX_TASK_NUM (20) tasks of one cloud answer are queued.
    @Test
    public void cloudAnswerCappedAtMaxTaskNum() throws Exception {
        String[] s = new String[21];
        for (int i = 0; i < s.length; i++) s[i] = "c" + i;
        server.runTasks("[" + signals(100, s) + "]", "signal", 20);
        idle();
        assertEquals(20, reports("signal").size());
        assertEquals("21", field(reports("sdk").get(0), "task_num"));
        assertTrue(reports("signal").stream().noneMatch(x -> x.contains("signal_name=c20,")));
    }

    // fails if stop() does not end the task thread before the next queued task, or a later
    // start() does not resume the pending one.
    @Test
    public void stopEndsTaskThreadAndStartResumes() throws Exception {
        m.registerCallback(GAME_CB);
        hold = new CountDownLatch(1);
        GAME.clear();
        server.tasks("[" + signals(200, "hold", "after") + "]");
        m.lastQueryTaskCloudTime = 0;
        assertEquals(0, m.start());
        assertTrue(GAME.poll(30, TimeUnit.SECONDS).contains("hold"));
        assertEquals(0, m.stop());
        hold.countDown();
        idle();
        assertTrue(GAME.isEmpty());
        assertEquals(1, reports("signal").size());
        assertEquals(0, m.start());
        assertTrue(GAME.poll(30, TimeUnit.SECONDS).contains("after"));
        idle();
    }

    static class Probe extends AutoInitTask {
        Probe() {
            super("sdk", 0, "sdk", new HashMap<>(), "start");
        }

        int err() {
            return errorCode;
        }
    }

    // Fails if AutoInitTask stops retrying a missing answer (REDO) up to MAX_EXECUTE_COUNT runs
    // before DISCARD, treats a malformed answer otherwise than FAILED, or reports a pending task
    // or one result twice.
    @Test
    public void autoInitTaskRetriesNoAnswerAndFailsOnMalformedAnswer() throws Exception {
        String base = m.BASE_URL;
        int size = m.getTaskListSize();
        try {
            m.BASE_URL = "127.0.0.1:" + freePort();
            Probe t = new Probe();
            for (int i = 0; i < 3; i++) {
                t.executeTask();
                assertEquals(TaskStatus.REDO.getKey(), t.status);
                assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKey(), t.err());
                t.reportResult();
            }
            assertTrue(reports("sdk").isEmpty());
            t.executeTask();
            assertEquals(TaskStatus.DISCARD.getKey(), t.status);
            assertEquals(ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(), t.err());
            t.reportResult();
            assertEquals(TaskStatus.UPLOAD.getKey(), t.status);
            assertEquals(1, reports("sdk").size());

            m.BASE_URL = base;
            server.tasks("not json");
            Probe p = new Probe();
            p.executeTask();
            assertEquals(TaskStatus.FAILED.getKey(), p.status);
            assertEquals(ErrorCode.ERROR_DATA_INIT_PARSE.getKey(), p.err());
            p.reportResult();
            p.reportResult();
            assertEquals(2, reports("sdk").size());
            assertEquals("1102", field(reports("sdk").get(1), "event_code"));
            p.executeTask(); // a finished task does not run again
            assertEquals(TaskStatus.FAILED.getKey(), p.status);
            assertEquals(ErrorCode.ERROR_STATUS_UNSUPPORT.getKey(), p.err());
            assertEquals(size, m.getTaskListSize());
        } finally {
            m.BASE_URL = base;
            server.tasks("[]");
        }
    }

    // fails if the local ping does not run the system ping or miscounts its replies and RTTs.
    @Test
    public void localPingReportsRtts() throws Exception {
        m.localTaskApi(local("ping", "{\"host\":\"127.0.0.1\",\"count\":2,\"interval\":200}"), cb);
        JSONObject o = next();
        assertEquals(0, o.getInt("code"));
        assertEquals("ping", o.getString("cmd"));
        JSONObject d = o.getJSONObject("data");
        assertEquals("127.0.0.1", d.getString("ip"));
        assertEquals("2", d.getString("send_pkg"));
        assertEquals("2", d.getString("rece_pkg"));
        assertEquals("0", d.getString("pkg_loss_rate"));
        float min = Float.parseFloat(d.getString("min_rtt"));
        float avg = Float.parseFloat(d.getString("avg_rtt"));
        assertTrue(min > 0 && min <= avg && avg <= Float.parseFloat(d.getString("max_rtt")));
    }

    // fails if the udp task does not probe the echo, or a silent target breaks the loss and
    // RTT arithmetic (100% loss, RTTs 0 not NaN).
    @Test
    public void localUdpProbesEchoAndSilentTarget() throws Exception {
        m.localTaskApi(local("udp", "{\"host\":\"127.0.0.1\",\"port\":\"" + server.port
                + "\",\"count\":\"3\",\"content\":\"hello\",\"timeout\":\"500\"}"), cb);
        JSONObject o = next();
        assertEquals(0, o.getInt("code"));
        JSONObject d = o.getJSONObject("data");
        assertEquals("3", d.getString("rece_pkg"));
        assertEquals("0", d.getString("pkg_loss_rate"));
        assertEquals(3, d.getString("raw_info").split(";").length);
        assertTrue(Float.parseFloat(d.getString("min_rtt")) > 0);

        int dead;
        try (DatagramSocket s = new DatagramSocket()) {
            dead = s.getLocalPort();
        }
        m.localTaskApi(local("udp", "{\"host\":\"127.0.0.1\",\"port\":\"" + dead
                + "\",\"count\":\"2\",\"content\":\"hello\",\"timeout\":\"200\"}"), cb);
        d = next().getJSONObject("data");
        assertEquals("2", d.getString("send_pkg"));
        assertEquals("0", d.getString("rece_pkg"));
        assertEquals("100", d.getString("pkg_loss_rate"));
        assertEquals("0;0;", d.getString("raw_info"));
        assertEquals("0.0", d.getString("min_rtt"));
        assertEquals("0.0", d.getString("max_rtt"));
        assertEquals("0.0", d.getString("avg_rtt"));
    }

    // fails if customepipe does not POST to the custom pipe or the callback lacks its answer.
    @Test
    public void customPipeHandsServerAnswerToCallback() throws Exception {
        m.localTaskApi(local("customepipe", "{\"cmdId\":\"c42\",\"k\":\"v\"}"), cb);
        JSONObject o = next();
        assertEquals(0, o.getInt("code"));
        assertEquals("customepipe", o.getString("cmd"));
        JSONObject answer = new JSONObject(o.getString("data"));
        assertEquals("c42", answer.getString("cmdId"));
        assertEquals("v", answer.getJSONObject("received").getString("k"));
        assertEquals("test_openid", answer.getJSONObject("received").getString("openid"));
    }

    // fails if a param JSON missing a field, an unknown cmd or type, bad task params or text
    // that is no JSON do not reach the callback as code 1002 with the caller's JSON.
    @Test
    public void localTaskErrorsReachCallback() throws Exception {
        String[] bad = {
                "{\"type\":\"localTask\",\"cmd\":\"ping\",\"name\":\"n\"}",
                local("nosuch", "{}"),
                "{\"type\":\"other\",\"cmd\":\"ping\",\"name\":\"n\",\"param\":{\"host\":\"127.0.0.1\"}}",
                local("ping", "{\"host\":\"a.b\"}"),
                local("udp", "{\"host\":\"127.0.0.1\",\"content\":\"hello\"}"),
                local("customepipe", "{\"k\":\"v\"}"),
                "not json",
        };
        for (String json : bad) {
            m.localTaskApi(json, cb);
            JSONObject o = next();
            assertEquals(json, 1002, o.getInt("code"));
            assertEquals(json, o.getString("param"));
        }
    }

    // fails if the monitor does not probe "ip:port" over UDP every freq ms, gives a port-less
    // entry anything but -1, accepts bad parameters, keeps reporting after stop, or does not
    // probe again when started at once after a stop.
    @Test
    public void netLatencyMonitorProbesUntilStopped() throws Exception {
        BlockingQueue<long[]> rtts = new LinkedBlockingQueue<>();
        LocalTGPACallback tgpa = a -> rtts.add(a.clone());
        List<String> ips = Arrays.asList("127.0.0.1:" + server.port, "127.0.0.1");
        List<String> texts = Arrays.asList("hello", "hi");
        List<String> eleven = Collections.nCopies(11, "127.0.0.1:" + server.port);
        assertFalse(m.startNetLatencyMonitor(99, ips, texts, tgpa));
        assertFalse(m.startNetLatencyMonitor(200, eleven, eleven, tgpa));
        assertFalse(m.startNetLatencyMonitor(200, ips, texts.subList(0, 1), tgpa));
        assertFalse(m.startNetLatencyMonitor(200, ips, texts, null));
        assertTrue(m.startNetLatencyMonitor(200, ips, texts, tgpa));
        try {
            for (int run = 0; run < 2; run++) {
                if (run == 1) { // the old collector is still asleep here; its last round is let pass
                    assertTrue(m.stopNetLatencyMonitor());
                    assertTrue(m.startNetLatencyMonitor(200, ips, texts, tgpa));
                    Thread.sleep(500);
                    rtts.clear();
                }
                long[] a;
                do {
                    a = rtts.poll(10, TimeUnit.SECONDS);
                    assertNotNull("no fresh RTT", a);
                    assertEquals(2, a.length);
                    assertEquals(-1, a[1]);
                } while (a[0] < 0);
            }
        } finally {
            assertTrue(m.stopNetLatencyMonitor());
        }
        Thread.sleep(500);
        rtts.clear();
        assertNull(rtts.poll(700, TimeUnit.MILLISECONDS));
    }

    // fails if a switch JSON of either shape is misread, a nonzero ret or wrong shape changes
    // flags, a missing key resets its flag, or the switches stop gating start()/stop()/localTaskApi.
    @Test
    public void controlConfigSwitchesGateStartAndLocalTasks() throws Exception {
        ControlConfig c = m.getControlConfig();
        String ping = local("ping", "{\"host\":\"127.0.0.1\"}");
        try {
            assertFalse(c.parseJson(new JSONObject("{\"ret\":1,\"data\":{\"switch\":{\"transceiver\":false}}}")));
            assertFalse(c.parseJson(new JSONObject("{\"ret\":0,\"data\":{}}")));
            assertFalse(c.parseJson(new JSONObject("{\"other\":{}}")));
            assertTrue(c.getTaskAvailable());

            assertTrue(c.parseJson(new JSONObject("{\"switch\":{\"transceiverLocalTask\":false}}")));
            assertTrue(c.getTaskAvailable());
            m.localTaskApi(ping, cb);
            JSONObject o = next();
            assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), o.getInt("code"));
            assertEquals("config func is closed", o.getString("msg"));

            assertTrue(c.parseJson(new JSONObject("{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":false,"
                    + "\"transceiverLocalTask\":true,\"transceiverLocalMonitor\":true}}}")));
            assertFalse(c.getLocalMonitorAvailable());
            assertEquals(-1, m.start());
            assertEquals(-1, m.stop());
            m.localTaskApi(ping, cb);
            assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), next().getInt("code"));

            assertTrue(c.parseJson(new JSONObject("{\"switch\":{\"transceiver\":true}}")));
            assertTrue(c.getTaskAvailable());
            assertTrue(c.getLocalTaskAvailable());
            assertTrue(c.getLocalMonitorAvailable());
        } finally {
            c.parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
                    + "\"transceiverLocalTask\":true,\"transceiverLocalMonitor\":false}}"));
        }
    }
}
