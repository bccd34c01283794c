/*
 * Measures UDP round-trip times to a fixed set of "host:port" endpoints and passes them to a
 * callback once per period. The singleton is configured once by init, and start launches a
 * collector thread, which starts one detectRtt probe thread per entry. Each probe sends its
 * payload, waits up to 300 ms for any reply and stores the elapsed ms in dataInfoMap. Every _freq
 * ms the collector reads one value per entry, in list order, and hands them to notifyTGPAInfo. All
 * loops run while the volatile isRunning is set.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.LocalTGPACallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {

    private String TAG = ConfigConsts.LOG_TAG;
    private Thread monitorThread;

    private List<String> _ipList = new ArrayList<>();
    private List<String> _contentList = new ArrayList<>();
    private int _freq;

    private LocalTGPACallback _callback;
    private boolean hasInit = false;
    private volatile boolean isRunning = false;
    private int timeout = 300;

    /**
     * Keyed by the full entry string, which equals a probe's "ip:port" lookup key for entries of
     * that form. Each entry is created before its probe starts, so the probe finds it.
     */
    private HashMap<String, reportData> dataInfoMap = new HashMap<>();

    /**
     * 获取实例
     */
    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitor.NetLatencyMonitorInstance.INSTANCE;
    }

    private NetLatencyMonitor() {
    }

    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    private String _ipListStr;
    private String _contentListStr;

    public void init(
            int freq,
            List<String> ipList,
            List<String> contentList,
            LocalTGPACallback callback) {
        // A second init is only logged, so the period, lists and callback are fixed once set.
        // Pairs are taken up to the shorter list's length.
        if (!hasInit) {
            _freq = freq;
            _callback = callback;
            for (int i = 0; i < ipList.size() && i < contentList.size(); i++) {
                _ipList.add(ipList.get(i));
                if (i != 0)
                    _ipListStr = String.format("%s;", ipList.get(i));
                else
                    _ipListStr = ipList.get(i);

                _contentList.add(contentList.get(i));
                if (i != 0)
                    _contentListStr = String.format("%s;", contentList.get(i));
                else
                    _contentListStr = contentList.get(i);
            }
            hasInit = true;
        } else {
            LogUtil.e(TAG, "repeat init");
        }
    }

    private class reportData {
        private String _ip;
        private long _dataTime;
        private long _rtt;

        public reportData(String ip) {
            _ip = ip;
        }

        public long getRtt() {
            // With _dataTime 10000 and the clock at 11500 the value is 1.5 s old, so -1 is
            // returned. A probe that has never had a reply also reads -1, because _dataTime is
            // still 0.
            if (_dataTime + 1000 < System.currentTimeMillis())
                return -1;
            return _rtt;
        }

        public void refreshRttInfo(long rtt) {
            _dataTime = System.currentTimeMillis();
            _rtt = rtt;
        }

    }

    private class detectRtt implements Runnable {
        private String _ip;
        private String _port;
        private String _ctx;
        private String _mapIndex;

        public detectRtt(String ip, String port, String ctx) {
            _ip = ip;
            _port = port;
            _ctx = ctx;
            _mapIndex = String.format("%s:%s", ip, port);
        }

        @Override
        public void run() {
            try {
                // An entry with no port, or a one-character port, ends its probe here, so its slot
                // in the callback array stays -1.
                if (null == _port || _port.length() <= 1)
                    return;
                InetSocketAddress socket_address = new InetSocketAddress(_ip, Integer.parseInt(_port));
                byte[] contentBytes = _ctx.getBytes();
                byte[] buf = new byte[1024];
                // Content with the "*#9527#" prefix and text after it is converted from the
                // remainder by NetUtil.generateBytesFromString. Other content is sent as its
                // getBytes() encoding.
                if (_ctx.startsWith("*#9527#") && _ctx.length() > 7) {
                    contentBytes = NetUtil.generateBytesFromString(_ctx.substring(7));
                }
                if (contentBytes.length == 0)
                    LogUtil.e(ConfigConsts.LOG_TAG, "contentBytes generate error");
                DatagramPacket dp = new DatagramPacket(contentBytes, contentBytes.length);
                DatagramPacket rp = new DatagramPacket(buf, buf.length);
                DatagramSocket ds = new DatagramSocket();
                while (isRunning) {
                    ds.setSoTimeout(timeout);
                    long now = System.currentTimeMillis();
                    long end;
                    long sleepTime;
                    try {
                        if (!ds.isConnected())
                            ds.connect(socket_address);
                        ds.send(dp);
                        // Any datagram arriving within the timeout counts as the reply; its
                        // content is not checked.
                        ds.receive(rp);
                        end = System.currentTimeMillis();
                        dataInfoMap.get(_mapIndex).refreshRttInfo(end - now);
                    } catch (Exception e) {
                        LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        end = System.currentTimeMillis();
                        // No RTT is recorded, so the stored value goes stale and reads -1. The
                        // fresh socket connects again on the next round.
                        ds.close();
                        ds = new DatagramSocket();
                    }
                    // Example: _freq 1000 with a 40 ms reply sleeps 960 ms, and after a 300 ms
                    // timeout about 700 ms, keeping one send per period.
                    sleepTime = _freq - (end - now);
                    if (sleepTime > 1) {
                        Thread.sleep(sleepTime);
                    }
                }
                ds.close();
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
            }
        }
    }

    public boolean start() {
        if (!hasInit) {
            LogUtil.e(TAG, "please init first");
            return false;
        }
        if (isRunning) {
            LogUtil.e(TAG, "task is running");
            return false;
        }

        // A collector still ending after stop is waited for, together with its probe threads, so
        // that the new threads replace them.
        if (null != monitorThread) {
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "Exception:" + e.toString());
                return false;
            }
        }
        if (null == monitorThread || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Thread> probes = new ArrayList<>();
                    for (int i = 0; i < _ipList.size() && i < _contentList.size(); i++) {
                        String tmpIp = _ipList.get(i).split(":")[0];
                        String tmpPort = _ipList.get(i).split(":").length > 1 ? _ipList.get(i).split(":")[1] : "";
                        dataInfoMap.put(_ipList.get(i), new reportData(tmpIp));
                        probes.add(new Thread(new detectRtt(tmpIp, tmpPort, _contentList.get(i))));
                        probes.get(i).start();
                    }

                    // The same array is passed to the callback every round and overwritten in the
                    // next.
                    long[] noSshRttInfo = new long[_ipList.size()];
                    while (isRunning) {
                        try {
                            Thread.sleep(_freq);
                            for (int i = 0; i < _ipList.size(); i++) {
                                noSshRttInfo[i] = dataInfoMap.get(_ipList.get(i)).getRtt();
                            }
                            if (null != _callback)
                                _callback.notifyTGPAInfo(noSshRttInfo);
                        } catch (Exception e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        }
                    }
                    // After stop, the collector waits for every probe to leave its loop. So when
                    // start's join returns, no earlier probe is still writing to dataInfoMap.
                    for (Thread probe : probes) {
                        try {
                            probe.join();
                        } catch (InterruptedException e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        }
                    }
                }
            });
            // Set before the thread starts, so the collector and probe loops see true on entry.
            isRunning = true;
            monitorThread.start();
        }

        return true;
    }

    public boolean stop() {
        // Only clears the flag. Threads end after their current sleep or receive; a start() in
        // between waits for them.
        isRunning = false;
        return true;
    }

}
