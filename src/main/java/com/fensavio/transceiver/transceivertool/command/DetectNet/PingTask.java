/*
 * Runs a system ping or ping6 against a host from the task's data map and fills a flat string map
 * that is later reported. executeTask drives the run: it advances the status, counts attempts,
 * lets checkParamValid default or clamp the parameters, resolves the host, and keeps the first
 * IPv4 and first IPv6 address. Depending on the v4v6 mode it calls doPingCmd, which runs the
 * command and parses its text through parseDetailFromPing and parseStepInfoFromPing into result.
 * In "all" mode with both address families, the task pings IPv4 itself and queues a copy of itself
 * restricted to "v6". reportResult sends result only once the status has left the pending and
 * uploaded states.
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

public class PingTask extends TNetCommandTask {
    /**
     * Set once this instance has queued its IPv6 copy. The copy starts with false but carries v4v6
     * "v6", so it never reaches the splitting branch.
     */
    private boolean hasDevided = false;

    public PingTask(String taskName, long taskId, String taskType, HashMap<String, String> msgMap, String taskSymbol) {
        super();
        name = taskName;
        taskScene = taskSymbol;
        taskID = taskId;
        type = taskType;
        // data is a new map filled from msgMap, so the defaults that checkParamValid writes into
        // data leave the caller's map unchanged.
        data = new HashMap<>();
        data.putAll(msgMap);

        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);

        // Every reported key starts as an empty string, so a report still carries each field when
        // no ping runs, for example when the host has no address of the requested family.
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("ttl", "");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("min_rtt", "");
        result.put("max_rtt", "");
        result.put("avg_rtt", "");
        result.put("pkg_loss_rate", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * 执行ping命令，解析结果写入result
     *
     * @return ErrorCode
     */
    private int doPingCmd(String host, String deadline, String count, String size, String ipTypeStr, String method) {
        // ret changes only if starting the process or reading its output throws. A host that does
        // not answer still returns SUCCESS, and the failure shows only in the parsed fields.
        int ret = ErrorCode.SUCCESS.getKey();
        // A colon can appear only in an IPv6 literal, so it selects ping6. Callers pass resolved
        // addresses here, not host names.
        boolean ipv6Flag = host.contains(":");
        // 构造ping命令参数
        StringBuilder message = new StringBuilder();
        // Each argument is a separate array element, so exec does not re-split them. For count
        // "3", size "16" and deadline "20" the command is: ping -c 3 -s 16 -i 0.2 -w 20 <host>.
        ArrayList<String> command = new ArrayList<>();
        command.add(ipv6Flag ? "ping6" : "ping");
        command.add("-c"); //发包数量
        command.add(count);
        command.add("-s"); //数据包大小
        command.add(size);
        command.add("-i"); //发包间隔时间
        command.add("0.2");
        // -w takes the duration parameter as a deadline in seconds, which limits the whole run
        // whatever the count is.
        command.add("-w");
        command.add(deadline);
        command.add(host);
        // 执行ping命令
        InputStreamReader ISError = null;
        InputStreamReader ISRight = null;
        LineNumberReader reader = null;
        String line = null;
        Process process = null;
        try {
            // stderr is read to its end before stdout, so any error text comes first in message.
            // The parsers search the combined text by keyword.
            process = Runtime.getRuntime().exec(command.toArray(new String[0]));
            // 捕获ping命令返回的结果（错误返回值）
            ISError = new InputStreamReader(process.getErrorStream());
            reader = new LineNumberReader(ISError);
            while ((line = reader.readLine()) != null) {
                message.append(line).append("\n");
            }
            ISRight = new InputStreamReader(process.getInputStream());
            // 捕获ping命令返回的结果（正确返回值，追加在错误返回值之后）
            reader = new LineNumberReader(ISRight);
            while ((line = reader.readLine()) != null) {
                message.append(line).append("\n");
            }
        } catch (Exception e) {
            // message keeps whatever was read before the failure and is still parsed below, so
            // partial output can still fill result.
            ret = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            // 关闭流
            try {
                if (ISRight != null) ISRight.close();
                // destroy ends the child process in case it is still running, for example after a
                // read failure.
                if (process != null) process.destroy();
                if (reader != null) reader.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 生成并返回结果
        LogUtil.v(TAG, String.format("ping result:%s ", message.toString()));
        HashMap<String, String> pingMap = parseDetailFromPing(message.toString());
        ArrayList<String> stepRtt = parseStepInfoFromPing(message.toString());
        // raw_info is the list's toString form, for example "[0.045, 0.051, -1]". An empty list
        // gives "[]".
        result.put("raw_info", stepRtt.toString());

        // None of these lookups returns null, because parseDetailFromPing pre-fills every key with
        // an empty string.
        result.put("ttl", pingMap.get("ttl"));
        result.put("send_pkg", pingMap.get("send_pkg"));
        result.put("rece_pkg", pingMap.get("rece_pkg"));
        result.put("min_rtt", pingMap.get("min_rtt"));
        result.put("max_rtt", pingMap.get("max_rtt"));
        result.put("avg_rtt", pingMap.get("avg_rtt"));
        result.put("pkg_loss_rate", pingMap.get("pkg_loss_rate"));
        return ret;
    }

    /**
     * 从ping命令返回的结果（支持non-en和en格式）中解析出丢包率，最小延迟，平均延迟，最大延迟，ttl等信息
     *
     * @param msg
     * @return
     */
    private HashMap<String, String> parseDetailFromPing(String msg) {
        // Each key starts empty, so a field that cannot be parsed is reported as "" rather than as
        // null or zero.
        HashMap<String, String> pingMap = new HashMap<>();
        pingMap.put("pkg_loss_rate", "");
        pingMap.put("min_rtt", "");
        pingMap.put("avg_rtt", "");
        pingMap.put("max_rtt", "");
        pingMap.put("send_pkg", "");
        pingMap.put("rece_pkg", "");
        pingMap.put("ttl", "");
        if (msg == null || msg.length() <= 0) {
            return pingMap;
        }

        float lossRate = 0.0f;
        float minValue = 0.0f;
        float avgValue = 0.0f;
        float maxValue = 0.0f;
        float sendValue = 0.0f;
        float receValue = 0.0f;
        float unReceValue = 0.0f;
        //Attention!!! Net-not-En语言没有统一性，但是汇报结果需要针对一致性，所有统一全部匹配以下英文关键字以忽略本地语言（大小写不影响判断正确）
        try {
            String temp = null;
            // Lower-casing lets "TTL", "Statistics" and "rtt" match whatever case the ping build
            // prints.
            msg = msg.toLowerCase();
            //ping en:ttl/rtt  not-en: ttl/rtt
            if (msg.contains("ttl")) {
                // The first "ttl" is normally in the first reply line. From "ttl=64 time=0.05 ms",
                // the text after the first '=' and up to the next space gives 64. Text that is not
                // a number throws and jumps to the catch.
                int pos = msg.indexOf("ttl");
                temp = msg.substring(pos);
                // 获取ttl
                int ttl = Integer.parseInt(temp.substring(temp.indexOf("=") + 1).split(" ")[0]);
                pingMap.put("ttl", String.valueOf(ttl));
            }
            //RTT不做一致性处理
            if (msg.contains("rtt")) {
                // For "rtt min/avg/max/mdev = 0.045/0.052/0.061/0.007 ms", skipping "= " and
                // splitting on '/' gives 0.045, 0.052 and 0.061. The fourth piece is not used.
                int pos = msg.indexOf("rtt");
                temp = msg.substring(pos);
                // 获取minValue、avgValue、maxValue
                String[] segmentArr = temp.substring(temp.indexOf("=") + 2).split("/");
                minValue = Float.parseFloat(segmentArr[0]);
                avgValue = Float.parseFloat(segmentArr[1]);
                maxValue = Float.parseFloat(segmentArr[2]);
                pingMap.put("min_rtt", String.valueOf(minValue));
                pingMap.put("avg_rtt", String.valueOf(avgValue));
                pingMap.put("max_rtt", String.valueOf(maxValue));
            }
            //ping en:ttl/rtt  not-en: ttl/rtt
            if (msg.contains("statistics")) {
                // The counts are on the line after the "statistics" header. If nothing follows
                // that header, indexOf returns -1, the substring call throws, and only ttl and rtt
                // stay filled.
                int pos = msg.indexOf("statistics");
                pos = msg.indexOf("\n", pos);
                temp = msg.substring(pos + 1);
                // 提取首行统计值
                for (String str : temp.substring(0, temp.indexOf("\n")).split(",")) {
                    if (str.contains("packets transmitted")) {
                        sendValue = Float.parseFloat(str.substring(0, str.indexOf("packets transmitted")));
                    } else if (str.contains("received")) {
                        receValue = Float.parseFloat(str.substring(0, str.indexOf("received")));
                    } else if (str.contains("errors")) {
                        unReceValue = Float.parseFloat(str.substring(0, str.indexOf("errors")));
                    } else if (str.contains("packet loss")) {//en:100.0% packet loss    not-en:100.0% packet loss
                        lossRate = Float.parseFloat(str.substring(0, str.indexOf("%")));
                    }
                }
            }
            //如果100%丢包（且不含exceed）则认为无有效数据
            if (msg.contains("100%") && !msg.contains("exceed")) {
                pingMap.put("pkg_loss_rate", String.valueOf(lossRate));
                pingMap.put("send_pkg", String.valueOf(sendValue));
                pingMap.put("rece_pkg", String.valueOf(receValue));
                //丢包率不为零说明仅获取到了丢包率
            } else if (sendValue == 0) {
                if (lossRate != 0) {
                    pingMap.put("pkg_loss_rate", String.valueOf(lossRate));
                } else {
                    // Without a transmitted count, the sent total is taken as errors plus
                    // received. For example, 1 error and 4 received give send 5.0 and loss 100*1/5
                    // = 20.0.
                    sendValue = unReceValue + receValue;
                    if (sendValue != 0) {
                        pingMap.put("pkg_loss_rate", String.valueOf(100 * unReceValue / sendValue));
                        pingMap.put("send_pkg", String.valueOf(sendValue));
                        pingMap.put("rece_pkg", String.valueOf(receValue));
                    } else {
                        // With nothing counted, the loss is reported as "0.0", and send and
                        // received stay empty.
                        pingMap.put("pkg_loss_rate", String.valueOf(lossRate));
                    }
                }
            } else {
                // Loss and received come from the statistics line, e.g. 5 sent and 4 received with
                // 20% loss give loss 20.0 and received 4.0.
                pingMap.put("pkg_loss_rate", String.valueOf(lossRate));
                pingMap.put("send_pkg", String.valueOf(sendValue));
                pingMap.put("rece_pkg", String.valueOf(receValue));
            }
            // On an exception the method still returns the map, keeping the fields written before
            // the failure and "" for the rest.
            return pingMap;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return pingMap;
    }

    /**
     * 从ping的结果中解析每一步他的rtt信息，如果时间超时或不可达则填入 -1 或 -2，异常情况下返回部分数据
     *
     * @param msg
     * @return
     */
    private ArrayList<String> parseStepInfoFromPing(String msg) {
        // Holds one entry per matching output line, in the order the lines were printed.
        ArrayList<String> rttInfo = new ArrayList<>();
        if (msg == null || msg.length() <= 0) return rttInfo;
        String[] lines;
        //Attention!!! Net-not-En语言没有统一性，但是汇报结果需要针对一致性，所有统一全部匹配以下英文关键字以忽略本地语言（大小写不影响判断正确）
        try {
            msg = msg.toLowerCase();
            lines = msg.split("\n");
            for (String line : lines) {
                // A reply line such as "64 bytes from x: icmp_seq=1 ttl=64 time=0.045 ms" yields
                // "0.045". A reply match wins over the "exceed" and "timeout" checks below.
                if (line.contains("ttl") &&
                        line.contains("icmp_seq") &&
                        line.contains("time=") &&
                        line.contains(" ")
                ) {
                    rttInfo.add(line.split("time=")[1].split(" ")[0]);
                } else if (line.contains("icmp_seq") &&
                        line.contains("exceed")) {
                    rttInfo.add("-1");//超时断网
                } else if (line.contains("icmp_seq") &&
                        line.contains("timeout")) {
                    rttInfo.add("-2");//不可达
                }
            }
        } catch (Exception e) {
            // If a line fails to parse, the loop stops and the entries collected so far are
            // returned.
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return rttInfo;
    }

    @Override
    public boolean checkParamValid() {
        // The method returns false only when data is missing, there is no "type" key, or the host
        // is missing or empty. Every other problem is fixed in place and the method returns true.
        if (data == null) return false;
        if (!data.containsKey("type")) return false;
        String msg;
        if (!data.containsKey("host")) return false;
        if (data.get("host") == null ||
                data.get("host").length() < 1) {
            return false;
        }
        // Collects a note for each replaced value. Notes are joined with no separator, for example
        // "count:3duration:20", and stored as fixedParam.
        StringBuilder modifyParam = new StringBuilder();
        //COUNT
        try {
            // Integer.valueOf throws on a missing or non-numeric value, and the catch applies the
            // same default as an out-of-range value. The accepted range is 1 to 200 packets.
            int countNum = Integer.valueOf(data.get("count"));
            if (countNum > 200 || countNum < 1) {
                msg = String.valueOf(ConfigConsts.DEFAULT_PING_COUNT);
                data.put("count", msg);
                modifyParam.append("count:3");
            }
        } catch (Exception e) {
            msg = String.valueOf(ConfigConsts.DEFAULT_PING_COUNT);
            data.put("count", msg);
            modifyParam.append("count:3");
        }
        //DURATION
        try {
            // The accepted range is 1 to 40 seconds. The value becomes the ping -w deadline.
            int durationNum = Integer.valueOf(data.get("duration"));
            if (durationNum > 40 || durationNum < 1) {
                msg = String.valueOf(ConfigConsts.DEFAULT_PING_DURATION);
                data.put("duration", msg);
                modifyParam.append("duration:20");
            }
        } catch (Exception e) {
            msg = String.valueOf(ConfigConsts.DEFAULT_PING_DURATION);
            data.put("duration", msg);
            modifyParam.append("duration:20");
        }
        //PKG_SIZE
        try {
            // The accepted range is 16 to 1500 bytes. The value becomes the ping -s payload size
            // and is also reported as send_size.
            int sizeNum = Integer.valueOf(data.get("size"));
            if (sizeNum > 1500 || sizeNum < 16) {
                msg = String.valueOf(ConfigConsts.DEFAULT_PING_SIZE);
                data.put("size", msg);
                modifyParam.append("size:16");
            }
        } catch (Exception e) {
            msg = String.valueOf(ConfigConsts.DEFAULT_PING_SIZE);
            data.put("size", msg);
            modifyParam.append("size:16");
        }

        //V4V6
        if (data.get("v4v6") == null || !data.containsKey("v4v6")) {
            data.put("v4v6", "all");
        }
        //SENSITIVE_INFO
        if (data.get("sensitiveInfo") == null || !data.containsKey("sensitiveInfo")) {
            data.put("sensitiveInfo", "");
        }
        //CMD METHOD
        if (data.get("method") == null || !data.containsKey("method")) {
            data.put("method", "system");
        }

        //record limited parameters
        result.put("fixedParam", modifyParam.toString());
        return true;
    }

    @Override
    public void executeTask() {
        // startTime covers the whole run, including DNS and the ping, and feeds event_total_time.
        long startTime = System.currentTimeMillis();
        //////////////////////////////////
        //&1 checkCurrentTaskStatus;TODO->DOING!
        //////////////////////////////////
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));

        try {
            /////////////////////////////////////
            //&2 checkCurrentTaskValid
            ///////////////////////////////////
            //1.checkExecuteCount
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            //2.check param
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Fail: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            /////////////////////////////////////
            //&3 execute long task
            /////////////////////////////////////

            //refresh net information first
            TransceiverManager.getInstance().refreshNetworkInfo();
            String host = data.get("host");
            result.put("domain", host);
            result.put("send_size", data.get("size"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            String ipv4 = null;
            String ipv6 = null;
            //统一解析host内的IP，会解析出所有IP
            long dnsStartTime = System.currentTimeMillis();
            ArrayList<String> hostIPs = NetUtil.getIPByLocalDns(host);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStartTime));
            // Each resolved string is classified by its InetAddress subtype, and only the first
            // address of each family is kept. For example, [v4a, v6a, v4b] keeps v4a and v6a.
            for (int i = 0; i < hostIPs.size(); i++) {
                if (InetAddress.getByName(hostIPs.get(i)) instanceof Inet6Address) {
                    //只提取解析出的第一个v6
                    if (ipv6 == null) ipv6 = hostIPs.get(i);
                } else if (InetAddress.getByName(hostIPs.get(i)) instanceof Inet4Address) {
                    //只提取解析出的第一个v4
                    if (ipv4 == null) ipv4 = hostIPs.get(i);
                }
            }

            LogUtil.i(TAG, String.format("Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, data.get("v4v6")));

            // checkParamValid has made v4v6 non-null by this point. A value other than all, v4 or
            // v6 runs no ping but still ends as DONE.
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                //同一个域名，v4任务自行再发起一个新v6任务
                if (ipv4 != null) {
                    //链接指纹参数
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");

                    String durationStr = data.get("duration");
                    String countStr = data.get("count");
                    String sizeStr = data.get("size");
                    String method = data.get("method");
                    errorCode = doPingCmd(ipv4, durationStr, countStr, sizeStr, "", method);
                }
                //ipv6存在且没有进行过任务拆分时，新增1个任务
                if (ipv6 != null && !hasDevided) {
                    //ipv4存在且ipv6存在,才存在任务拆分场景
                    if (ipv4 != null) {
                        // The copy carries the already corrected count, duration, size and method,
                        // and changes only v4v6. It keeps the same taskID, but its constructor
                        // creates a new event_id.
                        HashMap<String, String> newTask = new HashMap<>();
                        newTask.putAll(data);
                        //改为v6的任务
                        newTask.put("v4v6", "v6");
                        TransceiverManager.getInstance().addTaskList(-1, new PingTask(name, taskID, "ping", newTask, taskScene));
                        //防止递归创建任务
                        hasDevided = true;
                        LogUtil.i(TAG, String.format("Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskID, host, ipv4, ipv6, data.get("v4v6")));
                        //ipv4不存在
                    } else {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");
                        //手机支持ipv6
                        if (TransceiverManager.getInstance().netprottype.contains("6")) {
                            errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"), "6", data.get("method"));
                        } else {
                            //手机不支持ipv6
                            errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                    }
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
                // In "v6" mode with no IPv6 address, nothing runs, errorCode keeps its previous
                // value, and the status still becomes DONE.
                if (ipv6 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype", "6");
                    //手机支持ipv6
                    if (TransceiverManager.getInstance().netprottype.contains("6")) {
                        errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"), "6", data.get("method"));
                    } else {
                        errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                    }
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v4") == 0 && ipv4 != null) {
                result.put("client_addr", TransceiverManager.getInstance().localIp4);
                result.put("server_addr", ipv4);
                result.put("local_dns", TransceiverManager.getInstance().localDns4);
                result.put("client_iptype", "4");
                errorCode = doPingCmd(ipv4, data.get("duration"), data.get("count"), data.get("size"), "", data.get("method"));
            }
            //&4 update task status
            status = TaskStatus.DONE.getKey();

        } catch (Exception e) {
            // Any exception ends as FAILED, for example from getByName on a resolved string or
            // from a null network field.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
            // This runs for every path that entered the try block, including the discard and
            // invalid-parameter returns, so those reports carry their error code and elapsed time.
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // The four skipped states are pending or already uploaded. DONE, FAILED and DISCARD are
        // reported, and setting UPLOAD afterwards makes a repeated call return without sending
        // again.
        if (status == TaskStatus.UPLOAD.getKey() ||
                status == TaskStatus.REDO.getKey() ||
                status == TaskStatus.DOING.getKey() ||
                status == TaskStatus.TODO.getKey()) {
            return;
        }
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }
}
