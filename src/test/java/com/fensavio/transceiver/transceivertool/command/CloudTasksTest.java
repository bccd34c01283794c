/*
 * Runs each kind of cloud task end to end through the SDK and checks what it reports. task()
 * builds a task in the JSON shape the task cloud hands out, and TestServer.runTasks feeds an array
 * of such tasks in under a task name and waits for the given number of report lines. val() and
 * report() then pick fields and lines out of those reports. The fixtures come from TestServer: its
 * echo ports, its files folder served over HTTP, and its store folder where uploads land and
 * unzip() reads them back. write() places files under the manager's external files dir so the log
 * task can name them by a relative path.
 */
package com.fensavio.transceiver.transceivertool.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensavio.transceiver.TestServer;
import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each task kind handed out by the task cloud, run by start() and reported. */
@RunWith(RobolectricTestRunner.class)
public class CloudTasksTest {

    static String task(int id, String name, String... kv) throws Exception {
        JSONObject msg = new JSONObject().put("type", name);
        for (int i = 0; i < kv.length; i += 2) {
            msg.put(kv[i], kv[i + 1]);
        }
        return new JSONObject().put("name", name).put("taskID", id).put("msg", msg).toString();
    }

    /**
     * Reads one field from a report line printed as a map, such as "{taskid=41, event_code=0}".
     * The key must follow '{' or a space, so asking for "rtt" never matches inside "avg_rtt". The
     * value runs to the next comma or closing brace, so a value that holds a comma is cut short.
     * Returns null when the key is absent.
     */
    static String val(String line, String key) {
        Matcher m = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Picks out the line of one task id, since tasks sent together may report in any order. If no
     * line matches, the test fails with every line in the message.
     */
    static String report(List<String> lines, int id) {
        for (String l : lines) {
            if (String.valueOf(id).equals(val(l, "taskid"))) {
                return l;
            }
        }
        throw new AssertionError("no report of task " + id + " in " + lines);
    }

    /**
     * Reads each zip entry into a map from name to UTF-8 text. The TreeMap sorts entries by name,
     * so toString() is stable enough to compare against a literal.
     */
    static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Gives the MD5 of b[from..to] with to inclusive, matching HTTP byte ranges: rangeStart 0 and
     * rangeEnd 99 cover 100 bytes, hence to + 1. %032x keeps leading zeros, so the result is
     * always 32 lowercase hex digits.
     */
    static String md5(byte[] b, int from, int to) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(b, from, to + 1));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Creates any missing parent folders before writing. It returns the file so a caller can
     * change its timestamp.
     */
    static File write(String path, String text) throws Exception {
        File f = new File(TransceiverManager.getInstance().getExFileDir(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test // the ping task runs the system ping against the host and reports its parsed statistics
    public void pingTaskPingsLoopbackAndReportsStatistics() throws Exception {
        TestServer server = TestServer.sdk();
        // With count 2, both sent and received must come back as 2.0; the packet counts are
        // reported as floats.
        String r = server.runTasks("[" + task(41, "ping", "host", "127.0.0.1", "count", "2", "duration", "5", "size", "32") + "]", "ping", 1).get(0);
        assertEquals("0", val(r, "event_code"));
        assertEquals("127.0.0.1", val(r, "server_addr"));
        assertEquals("2.0", val(r, "send_pkg"));
        assertEquals("2.0", val(r, "rece_pkg"));
        assertFalse(val(r, "avg_rtt").isEmpty());
        // raw_info is a list such as "[0.05, 0.04]", which val() would cut at its first comma, so
        // the whole line is matched instead. It must hold one time per packet, two for count 2.
        assertTrue(r, r.matches(".*raw_info=\\[[0-9.]+, [0-9.]+\\].*"));
    }

    @Test // the tracert task reaches 127.0.0.1 at hop 1 and reports the hop with its delays
    public void tracertTaskTracesLoopback() throws Exception {
        TestServer server = TestServer.sdk();
        String r = server.runTasks("[" + task(51, "tracert", "host", "127.0.0.1", "maxHops", "5", "count", "2") + "]", "tracert", 1).get(0);
        assertEquals("0", val(r, "event_code"));
        // Loopback answers at the first hop, so trace_info holds one entry, "hop address delay
        // delay;", with one delay for each of the two counts.
        assertTrue(r, r.matches(".*trace_info=1 127\\.0\\.0\\.1 [0-9.]+ [0-9.]+;[,}].*"));
    }

    @Test // boce probes the UDP echo and the TCP echo; every packet sent comes back
    public void boceTaskProbesUdpAndTcpEcho() throws Exception {
        TestServer server = TestServer.sdk();
        // UDP goes to server.port and TCP to the port after it. The method is given as "UDP" and
        // as "tcp", so either case must be accepted.
        List<String> rs = server.runTasks("[" + task(61, "boce", "method", "UDP", "host", "127.0.0.1", "port", "" + server.port, "count", "3")
                + "," + task(62, "boce", "method", "tcp", "host", "127.0.0.1", "port", "" + (server.port + 1), "count", "3") + "]", "boce", 2);
        for (int id : new int[] {61, 62}) {
            String r = report(rs, id);
            assertEquals("0", val(r, "event_code"));
            assertEquals("3", val(r, "send_pkg"));
            assertEquals(r, "3", val(r, "rece_pkg"));
            // Every packet was answered, so the average round-trip time must be above zero.
            assertTrue(r, Float.parseFloat(val(r, "rece_pkg_avg_time")) > 0);
        }
    }

    @Test // httpboce GETs and POSTs a byte range; the answer (206) holds exactly those bytes and dst_md5 is their md5
    public void httpBoceTaskFetchesRangesByGetAndPost() throws Exception {
        TestServer server = TestServer.sdk();
        byte[] data = new byte[70000]; // the POST range spans several TLS records
        // Each byte comes from its index, so a range taken at the wrong offset gives a different
        // digest.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        Files.write(new File(server.files, "range.bin").toPath(), data);
        String url = server.url("files/range.bin");
        // Task 71 GETs bytes 0..99 with a lowercase method and empty headers. Task 72 POSTs bytes
        // 100..65000 with an Accept header and extraInfo. Each md5 is the digest of its own range,
        // and the loop below requires src and dst digests and sizes to agree.
        List<String> rs = server.runTasks("[" + task(71, "httpboce", "method", "get", "url", url, "rangeStart", "0", "rangeEnd", "99",
                "md5", md5(data, 0, 99), "headInfo", "{}") + "," + task(72, "httpboce", "method", "POST", "url", url, "rangeStart", "100",
                "rangeEnd", "65000", "md5", md5(data, 100, 65000), "headInfo", "{\"Accept\":\"*/*\"}", "extraInfo", "a=b") + "]", "httpboce", 2);
        for (int id : new int[] {71, 72}) {
            String r = report(rs, id);
            assertEquals(r, val(r, "src_md5"), val(r, "dst_md5"));
            assertEquals(r, val(r, "src_filesize"), val(r, "dst_filesize"));
            assertEquals("206", val(r, "dst_httpcode"));
            assertEquals("0", val(r, "event_code"));
        }
    }

    @Test // sdk_open_log makes the debug file and verbose logs, other signals go to the game callback, sdk_close_log undoes
    public void signalTaskTogglesDebugLogAndCallsGame() throws Exception {
        TestServer server = TestServer.sdk();
        List<String> got = new ArrayList<>();
        // The callback records each JSON it gets and returns 7, which must show up as
        // signal_result of the signal that reached the game.
        TransceiverManager.getInstance().registerCallback(json -> {
            got.add(json);
            return 7;
        });
        File debug = new File(TransceiverManager.getInstance().getExFileDir(), "ENQSDK/enqsdk_debug.log");
        List<String> rs = server.runTasks("[" + task(81, "signal", "signal", "sdk_open_log") + ","
                + task(82, "signal", "signal", "reload_cfg") + "]", "signal", 2);
        assertEquals("0", val(report(rs, 81), "signal_result"));
        assertEquals("7", val(report(rs, 82), "signal_result"));
        // Only reload_cfg reaches the game, wrapped as {"signalpipe": ...}. sdk_open_log is
        // handled by the SDK and reports 0.
        assertEquals(Arrays.asList("{\"signalpipe\":\"reload_cfg\"}"), got);
        assertTrue(debug.exists());
        // Verbose logging is now on, so this v call must reach the shadow log.
        LogUtil.v("t2probe", "on");
        assertEquals(1, ShadowLog.getLogsForTag("t2probe").size());

        // SDK_CLOSE_LOG in upper case must still be recognised. The count of 3 includes the two
        // reports of the first run on this server, so the new report is at index 2.
        String r = server.runTasks("[" + task(83, "signal", "signal", "SDK_CLOSE_LOG") + "]", "signal", 3).get(2);
        assertEquals("0", val(r, "signal_result"));
        assertFalse(debug.exists());
        LogUtil.v("t2probe", "off");
        // The count stays at one, because the second v call logs nothing once verbose logging is
        // off.
        assertEquals(1, ShadowLog.getLogsForTag("t2probe").size());
    }

    @Test // log zips a file of the app's dir and uploads it; a folder becomes one upload per file, newest first
    public void logTaskUploadsFileAndSplitsFolder() throws Exception {
        TestServer server = TestServer.sdk();
        write("game/log.txt", "hello log");
        // a.txt is dated a minute back so b.txt is the newest and is uploaded first.
        write("game/logs/a.txt", "aaa").setLastModified(System.currentTimeMillis() - 60000);
        write("game/logs/b.txt", "bbb");
        // Task 92 names a folder with maxFileNum 2 and three authCodes joined by ";;". Four report
        // lines are awaited across both tasks, and each must carry event_code 0.
        List<String> rs = server.runTasks("[" + task(91, "log", "logPath", "game/log.txt", "authCode", "k91", "authCodes", "k91",
                "url", server.url("upload"), "destName", "log91.zip") + "," + task(92, "log", "logPath", "game/logs", "authCode", "k92",
                "authCodes", "k92;;k92a;;k92b", "maxFileNum", "2", "url", server.url("upload"), "destName", "logs92.zip") + "]", "log", 4);
        for (String r : rs) {
            assertEquals(r, "0", val(r, "event_code"));
        }
        assertEquals("{log.txt=hello log}", unzip(new File(server.store, "log91.zip")).toString());
        // A folder's uploads are stored as destName with _1, _2 suffixes, newest file first, and
        // one file per zip.
        assertEquals("{b.txt=bbb}", unzip(new File(server.store, "logs92.zip_1")).toString());
        assertEquals("{a.txt=aaa}", unzip(new File(server.store, "logs92.zip_2")).toString());
    }

    @Test // syslog captures logcat for its duration, zips and uploads the capture and reports threads_status done
    public void syslogTaskCapturesZipsAndUploadsLogcat() throws Exception {
        TestServer server = TestServer.sdk();
        File buffer = new File("/tmp/logcat/main.log");
        buffer.getParentFile().mkdirs();
        // The writer appends a marker line every 200 ms to /tmp/logcat/main.log for the whole run,
        // so the main-buffer capture has fresh lines to pick up.
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    try (FileOutputStream out = new FileOutputStream(buffer, true)) {
                        out.write("I/Transceiver: t2-marker\n".getBytes(StandardCharsets.UTF_8));
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                // interrupted: done
            }
        });
        writer.start();
        String r;
        try {
            // type_filter main:Transceiver asks for the main buffer filtered to the Transceiver
            // tag, which the marker line carries. The run yields two report lines, and the second
            // holds the final state.
            r = server.runTasks("[" + task(101, "syslog", "type_filter", "main:Transceiver", "duration", "2", "max_size", "1",
                    "authCode", "k101", "url", server.url("upload"), "destName", "sys101.zip") + "]", "syslog", 2).get(1);
        } finally {
            // The interrupt sits in finally, so the writer stops even when runTasks throws.
            // Interrupting the sleep ends its loop through the catch.
            writer.interrupt();
        }
        assertEquals("done", val(r, "threads_status"));
        assertEquals("0", val(r, "event_code"));
        Map<String, String> zip = unzip(new File(server.store, "sys101.zip"));
        // The capture holds a single entry, named logcat_ plus the buffer's file name.
        assertEquals(zip.toString(), "[logcat_main.log]", zip.keySet().toString());
        assertTrue(zip.toString(), zip.get("logcat_main.log").contains("I/Transceiver: t2-marker\n"));
    }
}
