// Stand-in for the outside servers the SDK talks to, on loopback (127.0.0.1) only:
// the task cloud (POST /v1/task answers with the tasks of a JSON file), the custom pipe
// (POST /v1/custompipe answers with what it received), object storage for uploads (POST /upload...
// stores the body under its X-Dest-Name), a file server that honours HTTP Range (GET or POST
// /files/<name>), a UDP echo on <port> and a TCP echo on <port>+1.
// HTTPS uses a key made at start with keytool; clients trust <keyDir>/trust.p12 (password "changeit").
// Usage: java stubs/server/StubServer.java <port> <taskFile> <storeDir> <fileRoot> <keyDir>
// It prints "READY <port>" once everything listens and runs until killed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final String PASSWORD = "changeit";
    private static final Pattern CMD_ID = Pattern.compile("\"cmdId\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9.]+))");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static Path taskFile;
    private static Path storeDir;
    private static Path fileRoot;

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java StubServer.java <port> <taskFile> <storeDir> <fileRoot> <keyDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        taskFile = Paths.get(args[1]);
        storeDir = Paths.get(args[2]);
        fileRoot = Paths.get(args[3]);
        Path keyDir = Paths.get(args[4]);
        Files.createDirectories(storeDir);
        Files.createDirectories(keyDir);
        makeKeys(keyDir);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyDir.resolve("server.p12"))));
        https.createContext("/", StubServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        ServerSocket tcp = new ServerSocket(port + 1, 50, loopback);
        startThread(() -> udpEcho(udp));
        startThread(() -> tcpAccept(tcp));

        System.out.println("READY " + port);
        System.out.flush();
    }

    // A fresh self-signed key for localhost/127.0.0.1 and a trust store holding only its certificate.
    private static void makeKeys(Path keyDir) throws Exception {
        Path server = keyDir.resolve("server.p12");
        Path trust = keyDir.resolve("trust.p12");
        Path pem = keyDir.resolve("server.pem");
        Files.deleteIfExists(server);
        Files.deleteIfExists(trust);
        Files.deleteIfExists(pem);
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "7",
                "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "server", "-file", pem.toString(),
                "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        // No MAC and no encryption on the trust store, so it loads with or without its password.
        keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                "-importcert", "-noprompt", "-alias", "server", "-file", pem.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        for (String arg : args) {
            cmd.add(arg);
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + String.join(" ", args) + " failed: " + output);
        }
    }

    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (method.equals("POST") && path.equals("/v1/task")) {
                String tasks = Files.readString(taskFile, StandardCharsets.UTF_8).trim();
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                sendJson(ex, 200, "{\"code\":0,\"ip\":\"" + ip + "\",\"task\":" + tasks + "}",
                        "task served " + taskFile);
            } else if (method.equals("POST") && path.equals("/v1/custompipe")) {
                String received = new String(body, StandardCharsets.UTF_8);
                Matcher m = CMD_ID.matcher(received);
                String cmdId = !m.find() ? "" : (m.group(1) != null ? m.group(1) : m.group(2));
                sendJson(ex, 200, "{\"code\":0,\"cmdId\":\"" + cmdId + "\",\"received\":" + received + "}",
                        "custompipe cmdId=" + cmdId + " body=" + received);
            } else if (method.equals("POST") && (path.equals("/upload") || path.startsWith("/upload/"))) {
                upload(ex, body);
            } else if ((method.equals("GET") || method.equals("POST")) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else {
                sendJson(ex, 404, "{\"code\":404}", "not found");
            }
        } catch (IOException e) {
            log(ex, 500, "error " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String name = ex.getRequestHeaders().getFirst("X-Dest-Name");
        // Any non-empty Authorization header is accepted, and its value is never verified, unlike
        // a storage service that checks credentials.
        if (auth == null || auth.isEmpty()) {
            sendJson(ex, 401, "{\"code\":401}", "upload refused: no Authorization");
        } else if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) {
            sendJson(ex, 400, "{\"code\":400}", "upload refused: bad X-Dest-Name " + name);
        } else {
            Path dest = storeDir.resolve(name);
            Files.write(dest, body);
            sendJson(ex, 200, "{\"code\":0,\"size\":" + body.length + "}",
                    "upload stored " + dest + " (" + body.length + " bytes)");
        }
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = fileRoot.resolve(name).normalize();
        if (name.isEmpty() || name.contains("..") || !Files.isRegularFile(file)) {
            sendJson(ex, 404, "{\"code\":404}", "file missing " + file);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one range of the form bytes=first- or bytes=first-last is recognised. A suffix
        // range such as bytes=-500, or a list of ranges, does not match and gets the whole file
        // with 200, which HTTP allows because a server may ignore Range.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, "application/octet-stream", data, "served " + file + " (" + data.length + " bytes)");
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            log(ex, 416, "range " + range + " outside " + file + " (" + data.length + " bytes)");
            ex.sendResponseHeaders(416, -1);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(ex, 206, "application/octet-stream", part,
                "served " + file + " bytes " + start + "-" + end + "/" + data.length);
    }

    private static void sendJson(HttpExchange ex, int status, String json, String what) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8), what);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data, String what) throws IOException {
        log(ex, status, what);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void log(HttpExchange ex, int status, String what) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status + " " + what);
        System.out.flush();
    }

    private static void udpEcho(DatagramSocket socket) {
        byte[] buf = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                System.out.println("udp echo " + packet.getLength() + " bytes to " + packet.getSocketAddress());
                System.out.flush();
            }
        } catch (IOException e) {
            System.err.println("udp echo stopped: " + e);
        }
    }

    private static void tcpAccept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                startThread(() -> tcpEcho(client));
            }
        } catch (IOException e) {
            System.err.println("tcp echo stopped: " + e);
        }
    }

    private static void tcpEcho(Socket client) {
        long total = 0;
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                total += n;
            }
        } catch (IOException e) {
            // the peer went away; the count below still says what was echoed
        }
        System.out.println("tcp echo " + total + " bytes to " + client.getRemoteSocketAddress());
        System.out.flush();
    }

    private static void startThread(Runnable body) {
        new Thread(body).start();
    }
}
