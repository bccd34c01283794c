package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Network state, name resolution and the UDP/TCP probes. Probe times are milliseconds with
 * three decimals, so a fast loopback reply never reads "0"; "0" alone marks a missing reply.
 */
public class NetUtil {

    // The access type of the active network: "wifi", "mobile", another type's name, or "none".
    public static String getNetworkState(Context ctx) {
        if (ctx == null) {
            return "none";
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "none";
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return info.getTypeName().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * "4", "6" or "46": the address families present on the up, non-loopback interfaces. Loopback
     * and link-local addresses do not count, as they reach no outside host. "" when none.
     */
    public static String getNetworkProtocol() {
        boolean has4 = false;
        boolean has6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    if (addr instanceof Inet4Address) {
                        has4 = true;
                    } else if (addr instanceof Inet6Address) {
                        has6 = true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "getNetworkProtocol: " + e.toString());
        }
        return (has4 ? "4" : "") + (has6 ? "6" : "");
    }

    // Every address the host resolves to, as text; an empty list when it does not resolve.
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> ips = new ArrayList<String>();
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("resolve %s failed: %s", host, e.toString()));
        }
        return ips;
    }

    /**
     * Sends count UDP packets of content to ip:port, waiting SOCKET_RECV_TIMEOUT ms for each reply.
     * Returns [connect time, then "send;recv" per packet]: send is the time send() took, recv the
     * time from then until the reply, "0" when none came.
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int count, String content) {
        ArrayList<String> ret = new ArrayList<String>();
        byte[] out = content.getBytes(StandardCharsets.UTF_8);
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.setSoTimeout(ConfigConsts.SOCKET_RECV_TIMEOUT);
            long t0 = System.nanoTime();
            ds.connect(new InetSocketAddress(ip, Integer.parseInt(port)));
            ret.add(formatMs(System.nanoTime() - t0));
            byte[] buf = new byte[Math.max(out.length, 1024)];
            for (int i = 0; i < count; i++) {
                long sendStart = System.nanoTime();
                long sendEnd;
                try {
                    ds.send(new DatagramPacket(out, out.length));
                    sendEnd = System.nanoTime();
                } catch (IOException e) {
                    ret.add("0;0");
                    continue;
                }
                String recv = "0";
                try {
                    ds.receive(new DatagramPacket(buf, buf.length));
                    recv = formatMs(System.nanoTime() - sendEnd);
                } catch (IOException e) {
                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("udp %s:%s no reply: %s", ip, port, e.toString()));
                }
                ret.add(formatMs(sendEnd - sendStart) + ";" + recv);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("udp %s:%s failed: %s", ip, port, e.toString()));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return ret;
    }

    /**
     * Sends count UDP packets of content to ip:port and returns one RTT per packet, "0" when no
     * reply came within timeout ms.
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int count, String content, int timeout) {
        ArrayList<String> ret = new ArrayList<String>();
        byte[] out = content.getBytes(StandardCharsets.UTF_8);
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.setSoTimeout(timeout);
            ds.connect(new InetSocketAddress(ip, Integer.parseInt(port)));
            byte[] buf = new byte[Math.max(out.length, 1024)];
            for (int i = 0; i < count; i++) {
                String rtt = "0";
                try {
                    long start = System.nanoTime();
                    ds.send(new DatagramPacket(out, out.length));
                    ds.receive(new DatagramPacket(buf, buf.length));
                    rtt = formatMs(System.nanoTime() - start);
                } catch (IOException e) {
                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("udp %s:%s no reply: %s", ip, port, e.toString()));
                }
                ret.add(rtt);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("udp %s:%s failed: %s", ip, port, e.toString()));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return ret;
    }

    /**
     * Connects to ip:port and sends content count times, each time reading back as many bytes
     * (the peer echoes). Returns [connect time, then "send;recv" per packet] as sendUDPClient;
     * when the connection fails the connect time and every packet read "0".
     */
    public static ArrayList<String> sendTCPClient(String ip, String port, int count, String content) {
        ArrayList<String> ret = new ArrayList<String>();
        byte[] out = content.getBytes(StandardCharsets.UTF_8);
        Socket socket = new Socket();
        try {
            long t0 = System.nanoTime();
            try {
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), ConfigConsts.SOCKET_RECV_TIMEOUT);
            } catch (IOException e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("tcp %s:%s connect failed: %s", ip, port, e.toString()));
                ret.add("0");
                for (int i = 0; i < count; i++) {
                    ret.add("0;0");
                }
                return ret;
            }
            ret.add(formatMs(System.nanoTime() - t0));
            socket.setSoTimeout(ConfigConsts.SOCKET_RECV_TIMEOUT);
            socket.setTcpNoDelay(true);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            byte[] buf = new byte[out.length];
            for (int i = 0; i < count; i++) {
                long sendStart = System.nanoTime();
                long sendEnd;
                try {
                    os.write(out);
                    os.flush();
                    sendEnd = System.nanoTime();
                } catch (IOException e) {
                    ret.add("0;0");
                    continue;
                }
                String recv = "0";
                try {
                    int got = 0;
                    while (got < buf.length) {
                        int n = is.read(buf, got, buf.length - got);
                        if (n < 0) {
                            throw new IOException("closed by peer");
                        }
                        got += n;
                    }
                    recv = formatMs(System.nanoTime() - sendEnd);
                } catch (IOException e) {
                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("tcp %s:%s no reply: %s", ip, port, e.toString()));
                }
                ret.add(formatMs(sendEnd - sendStart) + ";" + recv);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("tcp %s:%s failed: %s", ip, port, e.toString()));
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // The bytes written as hex text, e.g. "0a1B" gives {0x0a, 0x1b}; an empty array for bad text.
    public static byte[] generateBytesFromString(String hexText) {
        if (hexText == null || hexText.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hexText.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hexText.charAt(2 * i), 16);
            int lo = Character.digit(hexText.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    // Nanoseconds as milliseconds with three decimals, e.g. "0.123".
    private static String formatMs(long nanos) {
        return String.format(Locale.US, "%.3f", nanos / 1e6);
    }
}
