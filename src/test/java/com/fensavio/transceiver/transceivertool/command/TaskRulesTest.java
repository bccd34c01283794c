/*
 * Checks the rules the task classes keep by building each task type straight from a map of
 * parameters and calling checkParamValid, executeTask and reportResult on it. Private parsers and
 * fields are reached through the reflection helpers call() and field(). Log output is counted
 * through ShadowLog with logs(). Some tests start a TestServer for HTTP and upload endpoints,
 * while others take the port of a closed socket to force unanswered packets or failed connections.
 */
package com.fensavio.transceiver.transceivertool.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.TestServer;
import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.DetectNet.BoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.HttpBoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.PingTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.TracertTask;
import com.fensavio.transceiver.transceivertool.command.Pipeline.SignalPipeTask;
import com.fensavio.transceiver.transceivertool.command.SysLog.SysLogTask;
import com.fensavio.transceiver.transceivertool.command.TransferFile.TransferFileTask;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules the cloud tasks rest on, driving the task objects directly. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    /**
     * The status keys are cached as ints, so assertions compare them directly with each task's
     * status field.
     */
    static final int DOING = TaskStatus.DOING.getKey(), REDO = TaskStatus.REDO.getKey(), DONE = TaskStatus.DONE.getKey(),
            FAILED = TaskStatus.FAILED.getKey(), UPLOAD = TaskStatus.UPLOAD.getKey();

    /**
     * Builds a mutable map from key/value pairs, because tests copy it and change single keys
     * between cases.
     */
    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Invokes the first method found with this name among those declared by the object's own
     * class, private ones included. Overloads are not told apart and superclasses are not
     * searched, so the name must be unique in that class.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads a field declared by the object's own class, private or not. A field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Counts log entries under a tag whose message contains the text. ShadowLog keeps every entry
     * for the whole test, so counts build up from call to call.
     */
    static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    // Each required key removed in turn must make checkParamValid refuse.
    interface Factory {
        TNetCommandTask make(HashMap<String, String> data);
    }

    /**
     * For each key, drops just that key from a copy of full and asserts the task refuses it, with
     * the key as the failure message. This proves a key is required only when full itself passes
     * the check.
     */
    static void refusesWithout(Factory f, HashMap<String, String> full, String... keys) {
        for (String k : keys) {
            HashMap<String, String> m = new HashMap<>(full);
            m.remove(k);
            assertFalse(k, f.make(m).checkParamValid());
        }
    }

    @Test // status machine shared by the tasks: DOING->REDO, REDO stays, finished -> 3001, 4th run discarded, one report per result
    public void statusMachineDiscardsAfterMaxRunsAndReportsOnce() {
        PingTask t = new PingTask("ping", 7, "ping", map("type", "ping"), "s");  // no host: every run fails its check
        t.executeTask();
        assertEquals(FAILED, t.status);
        assertEquals(1002, t.errorCode);
        // The first report sends the result and sets UPLOAD. The second sends nothing, so
        // event_code=1002 is logged once.
        t.reportResult();
        t.reportResult();
        assertEquals(UPLOAD, t.status);
        assertEquals(1, logs("TDataMaster", "event_code=1002"));
        t.executeTask();  // a finished task does not run again
        assertEquals(FAILED, t.status);
        // A finished task is refused with 3001 without running, and executeCount stays at 1.
        assertEquals(3001, t.errorCode);
        assertEquals(1, t.executeCount);
        // Forcing DOING and then REDO makes the task run again each time, and each run logs the
        // begin line counted below.
        t.status = DOING;
        t.executeTask();
        t.status = REDO;
        t.executeTask();
        assertEquals(2, logs("Transceiver", "Begin,Current status is 2"));
        // A REDO task is still pending, so reportResult adds no reportEvent, and the count stays
        // at the one from the first report.
        t.status = REDO;
        t.reportResult();  // a pending task is not reported
        assertEquals(1, logs("TDataMaster", "reportEvent"));
        // Three runs are already counted, so the fourth is not run; the task becomes DISCARD and
        // reports 3002.
        t.executeTask();  // 4th run
        assertEquals(TaskStatus.DISCARD.getKey(), t.status);
        t.reportResult();
        assertEquals(1, logs("TDataMaster", "event_code=3002"));
    }

    @Test // ping: count/duration/size out of range or unparsable get defaults noted in fixedParam; no type or host refused
    public void pingCheckParamRepairsAndRefuses() {
        // count 201 becomes 3, duration 0 becomes 20 and the unparsable size x becomes 16. Each
        // repair is added to fixedParam as key:value with no separator. v4v6 and method are absent
        // and get all and system.
        PingTask t = new PingTask("ping", 1, "ping", map("type", "ping", "host", "h", "count", "201", "duration", "0", "size", "x"), "s");
        assertTrue(t.checkParamValid());
        assertEquals("count:3duration:20size:16", t.result.get("fixedParam"));
        assertEquals("3 20 16 all system", String.join(" ", t.data.get("count"), t.data.get("duration"), t.data.get("size"),
                t.data.get("v4v6"), t.data.get("method")));
        // count 200, duration 40 and size 1500 pass unchanged, so fixedParam stays empty.
        t = new PingTask("ping", 1, "ping", map("type", "ping", "host", "h", "count", "200", "duration", "40", "size", "1500"), "s");
        assertTrue(t.checkParamValid());
        assertEquals("", t.result.get("fixedParam"));
        refusesWithout(m -> new PingTask("ping", 1, "ping", m, "s"), map("type", "ping", "host", "h"), "type", "host");
        // An empty host is refused just like a missing one.
        assertFalse(new PingTask("ping", 1, "ping", map("type", "ping", "host", ""), "s").checkParamValid());
    }

    @Test // tracert: maxHops/method/count/size out of range get defaults noted in fixedParam; no type or host refused
    public void tracertCheckParamRepairsAndRefuses() {
        // maxHops 33 becomes 30, method 0 becomes 1, count 11 becomes 3 and size 1501 becomes 16.
        // fixedParam lists them in that order.
        TracertTask t = new TracertTask("tracert", 1, "tracert",
                map("type", "tracert", "host", "h", "maxHops", "33", "method", "0", "count", "11", "size", "1501"), "s");
        assertTrue(t.checkParamValid());
        assertEquals("maxHops:30method:1count:3size:16", t.result.get("fixedParam"));
        assertEquals("30 1 3 16", String.join(" ", t.data.get("maxHops"), t.data.get("method"), t.data.get("count"), t.data.get("size")));
        refusesWithout(m -> new TracertTask("tracert", 1, "tracert", m, "s"), map("type", "tracert", "host", "h"), "type", "host");
    }

    @Test // boce: count and content repaired; no type/host/port, a method not 3 long or a port outside 1..65535 refused
    public void boceCheckParamRepairsAndRefuses() {
        // count 101 becomes 3 and an empty content becomes boce. Port 65535 is still accepted.
        HashMap<String, String> ok = map("type", "boce", "method", "UDP", "host", "h", "port", "65535", "count", "101", "content", "");
        BoceTask t = new BoceTask("boce", 1, "boce", ok, "s");
        assertTrue(t.checkParamValid());
        assertEquals("count:3content:boce", t.result.get("fixedParam"));
        refusesWithout(m -> new BoceTask("boce", 1, "boce", m, "s"), ok, "type", "host", "port", "method");
        // Ports 0 and 65536 fall outside 1..65535, x does not parse, and UDPX is four letters
        // long.
        for (String[] bad : new String[][] {{"port", "0"}, {"port", "65536"}, {"port", "x"}, {"method", "UDPX"}}) {
            HashMap<String, String> m = new HashMap<>(ok);
            m.put(bad[0], bad[1]);
            assertFalse(bad[1], new BoceTask("boce", 1, "boce", m, "s").checkParamValid());
        }
    }

    @Test // httpboce: md5 must be 32 chars, url http(s), ranges within 0..MAX_RANGE_SIZE, type/method/headInfo present
    public void httpBoceCheckParamRefuses() {
        // The uppercase HTTPS scheme passes, and rangeEnd 1048576 is still within the limit.
        HashMap<String, String> ok = map("type", "httpboce", "method", "get", "md5", "0123456789abcdef0123456789abcdef",
                "url", "HTTPS://h/f", "rangeStart", "0", "rangeEnd", "1048576", "headInfo", "{}");
        HttpBoceTask t = new HttpBoceTask("httpboce", 1, "httpboce", ok, "s");
        assertTrue(t.checkParamValid());
        // A missing extraInfo is filled in as an empty string.
        assertEquals("", t.data.get("extraInfo"));
        refusesWithout(m -> new HttpBoceTask("httpboce", 1, "httpboce", m, "s"), ok,
                "type", "method", "md5", "url", "rangeStart", "rangeEnd", "headInfo");
        // These cases are a 31-character md5, an ftp scheme, a one-letter method, a negative start
        // and an end one past the limit.
        for (String[] bad : new String[][] {{"md5", "0123456789abcdef0123456789abcde"}, {"url", "ftp://h/f"}, {"method", "g"},
                {"rangeStart", "-1"}, {"rangeEnd", "1048577"}}) {
            HashMap<String, String> m = new HashMap<>(ok);
            m.put(bad[0], bad[1]);
            assertFalse(bad[1], new HttpBoceTask("httpboce", 1, "httpboce", m, "s").checkParamValid());
        }
    }

    @Test // log: logPath/authCode/authCodes/url/destName required; bucket, method, maxFileNum, maxFileSize get defaults
    public void transferFileCheckParamRepairsAndRefuses() {
        // maxFileNum 6 becomes 5 and maxFileSize 0 becomes 10485760. The absent bucket and method
        // get their defaults.
        HashMap<String, String> ok = map("type", "log", "logPath", "a", "authCode", "k", "authCodes", "k", "url", "u", "destName", "d",
                "maxFileNum", "6", "maxFileSize", "0");
        TransferFileTask t = new TransferFileTask("log", 1, "log", ok, "s");
        assertTrue(t.checkParamValid());
        assertEquals("enqsdk-log tdm-binary 5 10485760", String.join(" ", t.data.get("bucket"), t.data.get("method"),
                t.data.get("maxFileNum"), t.data.get("maxFileSize")));
        refusesWithout(m -> new TransferFileTask("log", 1, "log", m, "s"), ok, "type", "logPath", "authCode", "authCodes", "url", "destName");
    }

    @Test // syslog: authCode/url/destName required; method, type_filter, duration and max_size get defaults or their bound
    public void sysLogCheckParamRepairsAndRefuses() {
        // Only these three keys are required; not even type is needed.
        HashMap<String, String> ok = map("authCode", "k", "url", "u", "destName", "d");
        SysLogTask t = new SysLogTask("syslog", 1, "syslog", ok, "s");
        assertTrue(t.checkParamValid());
        assertEquals("tdm-binary base: 3600 1024", String.join(" ", t.data.get("method"), t.data.get("type_filter"),
                t.data.get("duration"), t.data.get("max_size")));
        HashMap<String, String> out = new HashMap<>(ok);
        // duration 3601 is held to 3600 and max_size 0 becomes 1024.
        out.putAll(map("duration", "3601", "max_size", "0"));
        t = new SysLogTask("syslog", 1, "syslog", out, "s");
        assertTrue(t.checkParamValid());
        assertEquals("3600 1024", t.data.get("duration") + " " + t.data.get("max_size"));
        refusesWithout(m -> new SysLogTask("syslog", 1, "syslog", m, "s"), ok, "authCode", "url", "destName");
    }

    @Test // syslog type_filter: unknown types skipped, a duplicate keeps the first filter, each type one logcat command; all unknown -> 1001
    public void sysLogTypeFilterParsing() throws Exception {
        // main:Tag1 is kept and bogus is skipped. The second main is ignored because main already
        // has a filter. radio has an empty tag.
        SysLogTask t = new SysLogTask("syslog", 1, "syslog", map("type_filter", "main:Tag1;bogus:x;main:Tag2;radio:"), "s");
        // 0 means at least one logcat command was built.
        assertEquals(0, call(t, "initLogCatThread"));
        Map<?, ?> threads = (Map<?, ?>) field(t, "threadMap");
        assertEquals("[main, radio]", new java.util.TreeSet<>(threads.keySet()).toString());
        // "-s" and the tag are added only when the tag is not empty; radio gets the buffer alone.
        assertEquals("[/system/bin/logcat, -b, main, -s, Tag1]", field(threads.get("main"), "logCmdList").toString());
        assertEquals("[/system/bin/logcat, -b, radio]", field(threads.get("radio"), "logCmdList").toString());
        // "Main" is not accepted, so buffer names match case-sensitively, and "bogus" has no
        // colon. With no valid type, the result is 1001.
        t = new SysLogTask("syslog", 1, "syslog", map("type_filter", "Main:;bogus"), "s");
        assertEquals(1001, call(t, "initLogCatThread"));
    }

    @Test // ping output: ttl, rtt line, statistics line incl. the errors count, per-step times with -1 (exceeded) and -2 (timeout)
    public void pingOutputParsing() throws Exception {
        // The parsers read only their argument, so an empty parameter map is enough.
        PingTask t = new PingTask("ping", 1, "ping", map(), "s");
        String out = "PING 10.0.0.9 (10.0.0.9) 16(44) bytes of data.\n"
                + "24 bytes from 10.0.0.9: icmp_seq=1 ttl=57 time=12.5 ms\n"
                + "From 10.0.0.1 icmp_seq=2 Time to live exceeded\n"
                + "Request timeout for icmp_seq 3\n"
                + "24 bytes from 10.0.0.9: icmp_seq=4 ttl=57 time=11.25 ms\n\n"
                + "--- 10.0.0.9 ping statistics ---\n"
                + "5 packets transmitted, 3 received, +1 errors, 40% packet loss, time 800ms\n"
                + "rtt min/avg/max/mdev = 11.25/11.875/12.5/0.625 ms\n";
        // Reply times are kept as printed. A "Time to live exceeded" line gives -1 and a "Request
        // timeout" line gives -2, in sequence order.
        assertEquals("[12.5, -1, -2, 11.25]", call(t, "parseStepInfoFromPing", out).toString());
        // Every value is a float except ttl, which comes from the reply lines. "40% packet loss"
        // gives 40.0. The TreeMap only sorts the keys for a stable string.
        assertEquals("{avg_rtt=11.875, max_rtt=12.5, min_rtt=11.25, pkg_loss_rate=40.0, rece_pkg=3.0, send_pkg=5.0, ttl=57}",
                new java.util.TreeMap<>((Map<?, ?>) call(t, "parseDetailFromPing", out)).toString());
        // no transmitted count: sent = errors + received
        Map<?, ?> m = (Map<?, ?>) call(t, "parseDetailFromPing", "statistics\n3 received, 2 errors\n");
        // 3 received plus 2 errors gives 5 sent, and the loss is (5 - 3) / 5 = 40.0 percent.
        assertEquals("40.0 5.0 3.0", m.get("pkg_loss_rate") + " " + m.get("send_pkg") + " " + m.get("rece_pkg"));
        m = (Map<?, ?>) call(t, "parseDetailFromPing", "--- h ping statistics ---\n2 packets transmitted, 0 received, 100% packet loss\n");
        // No reply line means no ttl, so ttl is an empty string, which leaves the trailing space
        // in the expected text.
        assertEquals("100.0 2.0 0.0 ", m.get("pkg_loss_rate") + " " + m.get("send_pkg") + " " + m.get("rece_pkg") + " " + m.get("ttl"));
    }

    @Test // tracert: hop address from an IPv4 "time to live exceeded", an IPv6 "hop limit" and a direct reply; reply times of a hop
    public void tracertHopParsing() throws Exception {
        TracertTask t = new TracertTask("tracert", 1, "tracert", map(), "s");
        // The hop is the "From" address of the TTL-exceeded line, not the pinged target.
        assertEquals("192.168.1.1", call(t, "parseIpFromPing", "PING 8.8.8.8 (8.8.8.8) 32(60) bytes of data.\n"
                + "From 192.168.1.1 icmp_seq=1 Time to live exceeded\n"));
        assertEquals("2001:db8::1", call(t, "parseIpFromPing", "PING 2001:db8::9 32 data bytes\n"
                + "From 2001:db8::1 icmp_seq=1 Time exceeded: Hop limit\n"));
        // A direct reply gives its "bytes from" address, with IPv6 addresses kept whole.
        assertEquals("::1", call(t, "parseIpFromPing", "PING ::1 32 data bytes\n40 bytes from ::1: icmp_seq=1 ttl=64 time=0.04 ms\n"));
        assertEquals("127.0.0.1", call(t, "parseIpFromPing", "40 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.04 ms\n"));
        // With no address in the output, the result is an empty string.
        assertEquals("", call(t, "parseIpFromPing", "1 packets transmitted, 0 received, 100% packet loss\n"));
        // Each "time=" value is read in order, ignoring case since the second line has TIME=, and
        // the values are joined by spaces.
        assertEquals("12.298 11.011", call(t, "parseDelayFromPing", "64 bytes from 10.0.20.191: icmp_seq=0 ttl=63 time=12.298 ms\n"
                + "64 bytes from 10.0.20.191: icmp_seq=1 ttl=63 TIME=11.011 ms\n--- statistics ---\n"));
    }

    @Test // boce: no UDP listener -> sent counted with their send times, rece_pkg 0, avg "0"; an unknown v4v6 probes nothing -> 2201
    public void boceCountsLostPacketsAndRefusesUnknownStack() throws Exception {
        // Binding and closing a UDP socket yields a port with no listener, so every probe goes
        // unanswered.
        int port;
        try (DatagramSocket s = new DatagramSocket()) {
            port = s.getLocalPort();
        }
        HashMap<String, String> d = map("type", "boce", "method", "udp", "host", "127.0.0.1", "port", "" + port, "count", "2");
        BoceTask t = new BoceTask("boce", 1, "boce", d, "s");
        t.executeTask();
        // Lost packets still end DONE: 2 sent, 0 received, an average of "0" and event_code 0.
        assertEquals(DONE, t.status);
        assertEquals("2 0 0 0", String.join(" ", t.result.get("send_pkg"), t.result.get("rece_pkg"),
                t.result.get("rece_pkg_avg_time"), t.result.get("event_code")));
        assertTrue(Float.parseFloat(t.result.get("send_pkg_total_time")) > 0);
        // v5 is not a known stack, so nothing is probed and 2201 is set while the status stays
        // DONE.
        d.put("v4v6", "v5");
        t = new BoceTask("boce", 1, "boce", d, "s");
        t.executeTask();
        assertEquals(DONE, t.status);
        assertEquals(2201, t.errorCode);
    }

    @Test // httpboce: rangeEnd < rangeStart refused, a non-206 answer (404) to GET or POST fails with 2001 and dst_md5 "-1",
          // an unsupported method refused
    public void httpBoceRangeRuleMissingFileAndMethod() throws Exception {
        TestServer server = TestServer.sdk();
        HashMap<String, String> d = map("type", "httpboce", "method", "get", "md5", "0123456789abcdef0123456789abcdef",
                "url", server.url("files/missing.bin"), "rangeStart", "10", "rangeEnd", "9", "headInfo", "{}");
        // rangeEnd 9 is below rangeStart 10, so the check fails with FAILED 1002.
        HttpBoceTask t = new HttpBoceTask("httpboce", 1, "httpboce", d, "s");
        t.executeTask();
        assertEquals(FAILED, t.status);
        assertEquals(1002, t.errorCode);
        // The one-byte range 10..10 passes the check. The file does not exist, so the server
        // answers 404.
        d.put("rangeEnd", "10");
        for (String method : new String[] {"get", "post"}) {
            d.put("method", method);
            t = new HttpBoceTask("httpboce", 1, "httpboce", d, "s");
            t.executeTask();
            assertEquals(method, FAILED, t.status);
            assertEquals("404 -1 2001", t.result.get("dst_httpcode") + " " + t.result.get("dst_md5") + " " + t.result.get("event_code"));
        }
        // put is refused at the check, with FAILED 1002.
        d.put("method", "put");
        t = new HttpBoceTask("httpboce", 1, "httpboce", d, "s");
        t.executeTask();
        assertEquals(FAILED, t.status);
        assertEquals(1002, t.errorCode);
    }

    @Test // log: "..", another package's path or one outside the files dir naming the package -> 5006, missing file -> 5002, too few authCodes for a folder -> 1002,
          // upload refused by the server -> FAILED, no answer -> REDO (retried)
    public void transferFileRefusals() throws Exception {
        TestServer server = TestServer.sdk();
        String dir = TransceiverManager.getInstance().getExFileDir();
        new File(dir, "rules/two").mkdirs();
        for (String f : new String[] {"rules/one.txt", "rules/two/a.txt", "rules/two/b.txt"}) {
            Files.write(new File(dir, f).toPath(), "x".getBytes());
        }
        int closed;
        // The port of a closed listener makes the upload connection fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // This path lies outside the files dir but contains the game's package name.
        String outside = "/sdcard/Download/" + TransceiverManager.getInstance().getGamePackageName() + "/one.txt";
        // Each row holds a logPath, a server endpoint and the expected error code. "nope" is an
        // endpoint the server refuses, which gives 1001. The folder rules/two holds two files
        // against the two codes of "k;;k1".
        String[][] cases = {{"rules/../rules/one.txt", "upload", "5006"}, {"/data/data/other.game/files/one.txt", "upload", "5006"},
                {outside, "upload", "5006"},
                {"rules/none.txt", "upload", "5002"}, {"rules/two", "upload", "1002"}, {"rules/one.txt", "nope", "1001"}};
        for (String[] c : cases) {
            TransferFileTask t = new TransferFileTask("log", 1, "log", map("type", "log", "logPath", c[0], "authCode", "k",
                    "authCodes", "k;;k1", "maxFileNum", "2", "url", server.url(c[1]), "destName", "r.zip"), "s");
            t.executeTask();
            assertEquals(c[0], FAILED, t.status);
            assertEquals(c[0], c[2], "" + t.errorCode);
        }
        // An absolute path inside the files dir is accepted. An upload that gets no answer ends
        // REDO with 2001, so the task will be run again.
        TransferFileTask t = new TransferFileTask("log", 1, "log", map("type", "log", "logPath", dir + "/rules/one.txt", "authCode", "k",
                "authCodes", "k", "url", "https://127.0.0.1:" + closed + "/upload", "destName", "r.zip"), "s");
        t.executeTask();
        assertEquals(REDO, t.status);
        assertEquals(2001, t.errorCode);
    }

    @Test // syslog: a run that returns before its threads are made keeps its FAILED 1002 or DISCARD 3002
    public void sysLogEarlyReturnsKeepTheirCode() {
        // authCode is missing, so the check fails before any logcat thread exists.
        SysLogTask t = new SysLogTask("syslog", 1, "syslog", map("url", "u", "destName", "d"), "s");
        t.executeTask();
        assertEquals(FAILED, t.status);
        assertEquals("1002", t.result.get("event_code"));
        // With REDO and executeCount 3, the next run would be the fourth, so it is discarded and
        // 3002 is written to event_code.
        t.status = REDO;
        t.executeCount = 3;
        t.executeTask();
        assertEquals(TaskStatus.DISCARD.getKey(), t.status);
        assertEquals("3002", t.result.get("event_code"));
    }

    @Test // signal: with no game callback registered a game signal ends DONE with ERROR_PROCESS_NO_CMD in code and signal_result
    public void signalWithoutCallbackIsNoCmd() throws Exception {
        // sdk() prepares the manager, and no callback is registered in this test.
        TestServer.sdk();
        // reload is not one of the SDK's log signals, so it takes the game path.
        SignalPipeTask t = new SignalPipeTask("signal", 1, "signal", map("type", "signal", "signal", "reload"), "s");
        t.executeTask();
        assertEquals(DONE, t.status);
        assertEquals(4001, t.errorCode);
        assertEquals("4001", t.result.get("signal_result"));
    }
}
