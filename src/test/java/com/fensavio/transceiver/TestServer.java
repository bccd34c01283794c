package com.fensavio.transceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs stubs/server/StubServer.java (the stand-in servers) in its own process on a free loopback
 * port, and makes this JVM trust its key.
 */
public class TestServer {
    private static TestServer shared;

    public final int port;
    public final File dir;
    public final File store;
    public final File files;
    private final Process process;

    public TestServer() throws Exception {
        dir = Files.createTempDirectory("stub").toFile();
        store = new File(dir, "store");
        files = new File(dir, "files");
        File keys = new File(dir, "keys");
        store.mkdirs();
        files.mkdirs();
        keys.mkdirs();
        tasks("[]");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java",
                String.valueOf(port), new File(dir, "tasks.json").getPath(), store.getPath(), files.getPath(),
                keys.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("READY")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("stub server did not start");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("javax.net.ssl.trustStore", new File(keys, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The task cloud answers with these tasks (a JSON array) from its next query on. */
    public void tasks(String json) throws Exception {
        Files.write(new File(dir, "tasks.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "https://127.0.0.1:" + port + "/" + path;
    }

    /** The server of this JVM, started on first use, with the SDK initialized against it. */
    public static synchronized TestServer sdk() throws Exception {
        if (shared == null) {
            shared = new TestServer();
            TransceiverManager.getInstance().init("test_openid", shared.url(""), RuntimeEnvironment.getApplication());
        }
        return shared;
    }

    /**
     * Has the task cloud hand out these tasks (a JSON array), runs start() as a game does and
     * returns the reports of that name once count of them came.
     */
    public List<String> runTasks(String tasksJson, String name, int count) throws Exception {
        tasks(tasksJson);
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("tranceiverTask"))) {
            Thread.sleep(50);
        }
        TransceiverManager.getInstance().lastQueryTaskCloudTime = 0;
        TransceiverManager.getInstance().start();
        return awaitReports(name, count);
    }

    /** The TDataMaster reports of that event name, once count of them came (60 s at most). */
    public static List<String> awaitReports(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        List<String> found = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            found.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDataMaster")) {
                if (item.msg.startsWith("reportEvent") && item.msg.contains(" name=" + name + " ")) {
                    found.add(item.msg);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("reports of " + name + ": " + found);
    }
}
