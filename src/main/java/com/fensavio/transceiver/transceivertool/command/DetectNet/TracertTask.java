/*
 * Traces the route to a host by running the system ping or ping6 command again and again with a
 * rising TTL and parsing its text output. executeTask moves the task status forward and normalizes
 * parameters in the shared data map through checkParamValid. It then resolves the host by local
 * DNS, keeps the first IPv4 and the first IPv6 address, and calls doTraceCmd. For each hop,
 * doTraceCmd calls pingCmd and parseIpFromPing, and for a hop that answered it pings again and
 * calls parseDelayFromPing. Hop lines, timings and addresses go into the result map, which
 * reportResult sends once when the status is final. When the host has both families under v4v6
 * "all", the IPv4 trace runs here and a copy of the task set to "v6" is queued for IPv6.
 */
package com.fensavio.transceiver.transceivertool.command.DetectNet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TracertTask extends TNetCommandTask {
    /**
     * These substrings are matched against ping output after it has been lowercased, so they must
     * stay lowercase to match.
     */
    final String MATCH_TTL_EXCEEDED_4 = "time to live exceeded";
    final String MATCH_TTL_EXCEEDED_6 = "time exceeded: hop limit";
    final String MATCH_TTL_IP = "icmp_seq=1 ttl=";
    final String MATCH_TARGET_PKG_LOSS = "packet loss";
    final String MATCH_TARGET_PKG_TRANS = "packets transmitted";
    final String MATCH_TARGET_PKG_RTT = "min/avg/max";
    /**
     * Becomes true once the IPv6 half has been handed to a new task, so a rerun of this same
     * instance in REDO status does not queue a second copy.
     */
    private boolean hasDevided = false;//是否已经分解过，只能一次

    /**
     * 实现tracert任务
     * 构造函数传递任务参数，并对部分以后可能用到的参数做初始化
     */
    public TracertTask(String name, long taskid, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // putAll copies the entries into a new map, so the defaults that checkParamValid writes
        // with data.put never reach the caller's msg map.
        data = new HashMap<>();
        data.putAll(msg);

        // Every reported key starts as an empty string, so each field is already in the map even
        // when execution ends before it is filled.
        result = new HashMap<String, String>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskid));
        // Each instance gets a fresh UUID, so the split-off IPv6 task shares taskid with this one
        // but has its own event_id.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("size", "");
        result.put("count", "");
        result.put("maxHops", "");
        result.put("method", "");
        result.put("trace_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }


    private String doTraceCmd(String dstip, String packetcount, String packetsize, int method, int maxhop) {
        String delaytime = "";
        String ip = "";
        StringBuilder ret = new StringBuilder();
        for (int hop = 1; hop <= maxhop; hop++) {
            // Each hop is probed with one 32-byte ping whose TTL equals the hop number, so the
            // router where the TTL runs out answers with "time to live exceeded". Hops run from 1
            // to maxhop; for example, maxHops 30 probes TTL 1 through 30.
            String pingResult = pingCmd("1", "32", String.valueOf(hop), dstip);
            // pingCmd returns an empty string when the command cannot run, so this ends the trace
            // and keeps the hops collected so far.
            if (pingResult == null || pingResult.length() < 3) {
                LogUtil.i(TAG, "调用执行ping命令异常");
                break;
            }
            ip = parseIpFromPing(pingResult);
            if (ip == null || ip.length() == 0) {
                // Under the default method the first hop that yields no address ends the trace.
                // Any other method records that hop as "***" with delay "*" and goes on to the
                // next TTL.
                if (method == ConfigConsts.DEFAULT_TRACERT_METHOD) {
                    break;
                }
                delaytime = "*";
                ip = "***";
            } else {
                // A second ping goes straight to the hop's own address, with the task's count and
                // size and TTL 30, to measure round-trip times to that router.
                String pingret = pingCmd(packetcount, packetsize, "30", ip);
                delaytime = parseDelayFromPing(pingret);
            }
            ret.append(String.format("%d %s %s;", hop, ip, delaytime));
            // The comparison ignores case because parseIpFromPing lowercases the output, while
            // dstip may hold uppercase IPv6 hex digits.
            if (ip.compareToIgnoreCase(dstip) == 0) {
                break;
            }
        }
        return ret.toString();
    }

    /*
    64 bytes from 10.0.20.191: icmp_seq=0 ttl=63 time=12.298 ms
64 bytes from 10.0.20.191: icmp_seq=1 ttl=63 time=11.011 ms
64 bytes from 10.0.20.191: icmp_seq=2 ttl=63 time=11.712 ms
     */
    private String parseDelayFromPing(String pings) {
        String ret = "";
        if (pings != null && pings.length() > 0) {
            pings = pings.toLowerCase();
            try {
                String[] lines = pings.split("\\n");
                for (String line : lines) {
                    if (line.contains("icmp_seq=") && line.contains("ttl=") && line.contains("time=")) {
                        String res = line.split("time=")[1].split(" ")[0];
                        ret = String.format("%s %s", ret, res);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret.trim();
    }

    /**
     * Recognizes three output forms and returns "" when none matches or parsing throws. A reply of
     * the third form means the destination itself answered.
     */
    private String parseIpFromPing(String pings) {
        String ret = "";
        if (pings != null && pings.length() > 0) {
            pings = pings.toLowerCase();
            try {
                if (pings.contains(MATCH_TTL_EXCEEDED_4)) {
                    String[] lines = pings.split(MATCH_TTL_EXCEEDED_4)[0].split("\n");
                    if (lines.length > 0) {
                        ret = lines[lines.length - 1].split(":")[0].split(" ")[1];
                    }
                } else if (pings.contains(MATCH_TTL_EXCEEDED_6)) {
                    String[] lines = pings.split(MATCH_TTL_EXCEEDED_6)[0].split("\n");
                    if (lines.length > 0) {
                        // IPv6 addresses contain colons, so this branch does not cut at ":". It
                        // takes the second space-separated token of the trimmed line, e.g.
                        // "fe80::1" from "from fe80::1 icmp_seq=1 time exceeded: hop limit".
                        ret = lines[lines.length - 1].trim().split(" ")[1];
                    }
                } else if (pings.contains("time=") && pings.contains(MATCH_TTL_IP)) {//4，6都类型
                    String[] lines = pings.split(MATCH_TTL_IP)[0].split("\n");
                    if (lines.length > 0) {
                        String[] ips = lines[lines.length - 1].trim().split(" ");
                        ret = ips[ips.length - 1];
                        if (ret.endsWith(":")) {
                            ret = ret.substring(0, ret.length() - 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Picks ping6 for any address containing ":". count must be numeric, since Integer.parseInt
     * below runs outside the try. Callers pass "1" or the value already normalized by
     * checkParamValid.
     */
    private String pingCmd(String count, String size, String hops, String ip) {

        InputStreamReader ir = null;
        LineNumberReader irln = null;
        StringBuilder strCmd = new StringBuilder();
        Process p = null;
        List<String> cmds = new ArrayList<String>();
        if (ip.contains(":")) {
            cmds.add("ping6");
        } else {
            cmds.add("ping");
        }
        cmds.add("-c");
        cmds.add(count);
        cmds.add("-s");
        cmds.add(size);
        // Packets are sent 0.2 s apart, and -w caps each ping at one second plus one per five
        // packets, so that a count of 10 still gets its ten replies.
        cmds.add("-i");
        cmds.add("0.2");
        cmds.add("-w");
        cmds.add(String.valueOf(Integer.parseInt(count) / 5 + 1));
        cmds.add("-t");
        cmds.add(hops);//-t ttl
        cmds.add(ip);
        try {
            // exec with a string array starts the program without a shell, so the host goes
            // through as a single argument.
            p = Runtime.getRuntime().exec(cmds.toArray(new String[0]));
            // stderr is read to the end before stdout, so any error text comes first in the
            // returned string.
            ir = new InputStreamReader(p.getErrorStream());//可能失败有提示
            irln = new LineNumberReader(ir);
            String temp;
            while ((temp = irln.readLine()) != null) {
                strCmd.append(temp);
                strCmd.append("\n");
            }
            ir = new InputStreamReader(p.getInputStream());
            irln = new LineNumberReader(ir);
            while ((temp = irln.readLine()) != null) {
                strCmd.append(temp);
                strCmd.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ir != null) {
                    ir.close();
                }
                if (p != null) {
                    // destroy ends the ping process even when reading stopped on an exception.
                    p.destroy();
                }
                if (irln != null) {
                    irln.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return strCmd.toString();
    }


    /**
     * Returns false only when "type" is missing or "host" is missing or empty. An out-of-range or
     * non-numeric value in the other fields is replaced by its default instead, with a note
     * appended to fixedParam. For example, maxHops "40" or a missing maxHops
     * (Integer.valueOf(null) throws) both add "maxHops:30". Notes are joined with no separator, as
     * in "maxHops:30count:3".
     */
    @Override
    public boolean checkParamValid() {

        if (data == null) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }
        if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        try {
            int hops = Integer.valueOf(data.get("maxHops"));
            // Accepted ranges are maxHops 1–32, method 1–9, count 1–10 and size 1–1500.
            if (hops > 32 || hops < 1) {
                data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
                sb.append("maxHops:30");
            }
        } catch (Exception e) {
            data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
            sb.append("maxHops:30");
        }
        try {
            int method = Integer.valueOf(data.get("method"));
            if (method > 9 || method < 1) {
                data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
                sb.append("method:1");
            }
        } catch (Exception e) {
            data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
            sb.append("method:1");
        }

        try {
            int count = Integer.valueOf(data.get("count"));
            if (count > 10 || count < 1) {
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                sb.append("count:3");
            }
        } catch (Exception e) {
            data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            sb.append("count:3");
        }
        try {
            int size = Integer.valueOf(data.get("size"));
            if (size > 1500 || size < 1) {
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                sb.append("size:16");
            }
        } catch (Exception e) {
            data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            sb.append("size:16");
        }

        // With the "all" default, executeTask traces both address families.
        if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
            data.put("v4v6", "all");
        }
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        result.put("fixedParam", sb.toString());
        return true;
    }

    @Override
    public void executeTask() {
        // Timing starts before the status check, so event_total_time covers DNS and every ping.
        long startTime = System.currentTimeMillis();

        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {//在开始时进行判断；
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));

        {
            LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));

            try {
                // The count rises before the check, so the call after the MAX_EXECUTE_COUNT-th run
                // discards the task.
                executeCount++;
                if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                    LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                    status = TaskStatus.DISCARD.getKey();
                    errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                    return;
                }
                // Must run before the Integer.valueOf calls on method and maxHops, because it
                // replaces the missing or non-numeric values those calls would throw on.
                if (!checkParamValid()) {
                    LogUtil.e(TAG, String.format("Taskid=%d Fail: checkParamValid false", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }

                // Refreshed here so that netaccesstype, localIp4, localDns4 and the IPv6 fields
                // read below are current.
                TransceiverManager.getInstance().refreshNetworkInfo();

                String str_host = "";
                int method = Integer.valueOf(data.get("method"));
                int hops = Integer.valueOf(data.get("maxHops"));
                result.put("size", data.get("size"));
                result.put("count", data.get("count"));
                result.put("method", data.get("method"));
                result.put("maxHops", data.get("maxHops"));
                str_host = data.get("host");
                result.put("domain", str_host);
                result.put("network_type", TransceiverManager.getInstance().netaccesstype);
                result.put("client_type", TransceiverManager.getInstance().netprottype);
                String ipv4 = null;
                String ipv6 = null;
                ArrayList<String> hostipList;
                long parseTime = System.currentTimeMillis();
                hostipList = NetUtil.getIPByLocalDns(str_host);
                // Milliseconds spent in local DNS resolution alone.
                parseTime = System.currentTimeMillis() - parseTime;
                result.put("dns_resolve_time", String.valueOf(parseTime));
                // Keeps only the first address of each family, in list order.
                for (int i = 0; i < hostipList.size(); i++) {
                    if (InetAddress.getByName(hostipList.get(i)) instanceof Inet6Address) {
                        if (ipv6 == null) {
                            ipv6 = hostipList.get(i);
                        }
                    } else if (InetAddress.getByName(hostipList.get(i)) instanceof Inet4Address) {
                        if (ipv4 == null) {
                            ipv4 = hostipList.get(i);
                        }
                    }
                }
                LogUtil.i(TAG, String.format("Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, data.get("v4v6")));

                String traceret = "";
                // In "all" mode IPv4 is traced here. IPv6 is traced here only when there is no
                // IPv4 address; otherwise it goes to a new task.
                if (data.get("v4v6").compareToIgnoreCase("all") == 0) {//已经分割过一定是v4或v6 第一次排除下不用ipv6接口
                    if (ipv4 != null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp4);
                        result.put("server_addr", ipv4);
                        result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        result.put("client_iptype", "4");
                        traceret = doTraceCmd(ipv4, data.get("count"), data.get("size"), method, hops);
                    }
                    if (ipv6 != null && !hasDevided) {
                        if (ipv4 == null) {
                            result.put("client_addr", TransceiverManager.getInstance().localIp6);
                            result.put("server_addr", ipv6);
                            result.put("local_dns", TransceiverManager.getInstance().localDns6);
                            result.put("client_iptype", "6");
                            traceret = doTraceCmd(ipv6, data.get("count"), data.get("size"), method, hops);
                        } else {
                            HashMap<String, String> params = new HashMap<>();
                            params.putAll(data);
                            params.put("v4v6", "v6");
                            // The copy keeps name, taskID and scene, and gets its own copy of data
                            // with v4v6 set to "v6".
                            TransceiverManager.getInstance().addTaskList(-1, new TracertTask(name, taskID, "tracert", params, taskScene));
                            LogUtil.i(TAG, String.format("Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskID, str_host, ipv4, ipv6, data.get("v4v6")));
                            hasDevided = true;//已有v4，v6 ip交给新任务
                        }
                    }
                } else {
                    // Reached by split-off tasks or by an explicit "v4" or "v6". If that family
                    // has no address, trace_info stays empty and the task still ends DONE.
                    if (data.get("v4v6").compareToIgnoreCase("v4") == 0 && ipv4 != null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp4);
                        result.put("server_addr", ipv4);
                        result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        result.put("client_iptype", "4");
                        traceret = doTraceCmd(ipv4, data.get("count"), data.get("size"), method, hops);
                    } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0 && ipv6 != null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");
                        traceret = doTraceCmd(ipv6, data.get("count"), data.get("size"), method, hops);
                    }

                }
                result.put("trace_info", traceret);
                status = TaskStatus.DONE.getKey();
            } catch (Exception e) {
                // The returns inside the try, after discard or invalid parameters, also pass
                // through the finally. Only the early status failure above skips event_code and
                // event_total_time.
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
                return;
            } finally {
                LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
                result.put("event_code", String.valueOf(errorCode));
                long endTime = System.currentTimeMillis();
                result.put("event_total_time", String.valueOf(endTime - startTime));
            }
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey()
                && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }
}
