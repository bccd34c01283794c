/*
 * Runs a ping to one host as a local task and reports round-trip statistics. exceuteLocalTask
 * calls checkParam, which validates the task's string map and stores host, count, size, timeout
 * and interval in this object's fields. It then starts a thread running AsyncTask, which reads
 * those fields, resolves the host, runs the system ping through pingBySystem and turns the reply
 * times into min, max, average and loss rate. Because the worker reads the shared fields only when
 * it runs, another checkParam on the same instance before then changes what it pings.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {
    /**
     * Starting values. A successful checkParam sets host, count and size every time, and a missing
     * count becomes 1, not 3. Timeout and interval change only when an in-range value is supplied,
     * so they carry over between calls.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 200;

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (null == TransceiverManager.getInstance().getAppContext()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (null == extraData) {
            LogUtil.e(ConfigConsts.LOG_TAG, "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Hosts shorter than four characters are rejected, so "a.b" fails and "a.bc" passes;
        // nothing else about the host is checked until the worker resolves it.
        if (null == extraData.get("host") || extraData.get("host").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            host = extraData.get("host");
        }

        try {
            // A missing count is written back into the caller's map as "1". A non-number, or a
            // value outside 1..200, fails the whole call.
            if (!extraData.containsKey("count"))
                extraData.put("count", "1");
            int iCount = Integer.parseInt(extraData.get("count"));
            if (iCount > 200 || iCount < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else
                count = iCount;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // Size follows the same pattern, with ConfigConsts.DEFAULT_PING_SIZE as the default
            // and 16..1472 accepted.
            if (!extraData.containsKey("size"))
                extraData.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            int iSize = Integer.parseInt(extraData.get("size"));
            if (iSize > 1472 || iSize < 16) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else
                size = iSize;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // Timeout is optional. A missing key makes parseInt(null) throw, which is caught, and
            // a value outside 2..999 is ignored. Either way the field keeps its current value
            // (1000 on a fresh instance). It is per reply in ms, and pingBySystem multiplies it by
            // count.
            int iTimeout = Integer.parseInt(extraData.get("timeout"));
            if (iTimeout < 1000 && iTimeout > 1)
                timeout = iTimeout;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Interval is taken only when it lies in 2..1499 ms; otherwise the earlier value (200
            // initially) stays.
            int iInterval = Integer.parseInt(extraData.get("interval"));
            if (iInterval < 1500 && iInterval > 1)
                interval = iInterval;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(
            LocalTaskParam taskParam,
            String taskUuid,
            VmpCallback callback) {
        // Validation runs on the caller's thread, so a bad parameter comes back at once and no
        // thread is started.
        int iRet = checkParam(taskParam.param);
        if (iRet != ErrorCode.SUCCESS.getKey())
            return iRet;

        // This returns SUCCESS as soon as the thread starts; the ping's real outcome reaches the
        // caller only through the callback JSON built in AsyncTask.run.
        AsyncTask asyncTask = new AsyncTask(taskParam, taskUuid, callback);
        new Thread(asyncTask).start();

        return ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {
        private LocalTaskParam _rawData;
        private String _uuid;
        private VmpCallback _customCallback;
        /**
         * Overwritten in run only on a failure path. It becomes "code" in the callback JSON and
         * "executeCode" in the report.
         */
        private int _resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam taskParam, String taskUuid, VmpCallback callback) {
            _rawData = taskParam;
            _uuid = taskUuid;
            _customCallback = callback;
        }

        /**
         * Only buf.length is used, as the -s payload size. The address literal from the caller
         * picks ping6 when it contains ':'. Example: interval 200 gives "-i 0.2"; timeout 1000
         * with count 3 gives "-w 3" seconds (integer division). Returns "" when nothing is parsed
         * and null when ping cannot be run or read.
         */
        private String pingBySystem(String host, byte[] buf, int count, int interval, int timeout) {
            LineNumberReader br = null;
            Process p = null;
            InputStreamReader ir = null;
            String detectResult = "";
            StringBuilder stbPingInfo = new StringBuilder();
            try {
                ArrayList<String> ls = new ArrayList<>();
                if (host.contains(":"))
                    ls.add("ping6");
                else
                    ls.add("ping");
                ls.add("-c");
                ls.add(String.valueOf(count));
                ls.add("-s");
                ls.add(String.valueOf(buf.length));
                ls.add("-i");
                ls.add(String.valueOf((float) interval / 1000));
                ls.add("-w");
                ls.add(String.valueOf(timeout * count / 1000));
                ls.add(host);
                p = Runtime.getRuntime().exec(
                        ls.toArray(new String[0]));
                String mLine = "";
                //接受命令执行后的返回值
                ir = new InputStreamReader(p.getErrorStream());
                br = new LineNumberReader(ir);
                while ((mLine = br.readLine()) != null) {
                    LogUtil.i(ConfigConsts.LOG_TAG, mLine);
                    stbPingInfo.append(mLine);
                    stbPingInfo.append("\n");
                    if (mLine.contains("icmp_seq=") && mLine.contains("ttl=") && mLine.contains("time=")) {
                        // The text after "time=" up to the next space is appended with ';'. So
                        // "icmp_seq=1 ttl=57 time=12.3 ms" adds "12.3;", and three replies give a
                        // string such as "12.3;10.1;11.0;".
                        detectResult = detectResult + mLine.split("time=")[1].split(" ")[0] + ";";
                    }
                }

                ir = new InputStreamReader(p.getInputStream());
                br = new LineNumberReader(ir);
                while ((mLine = br.readLine()) != null) {
                    stbPingInfo.append(mLine);
                    stbPingInfo.append("\n");
                    LogUtil.i(ConfigConsts.LOG_TAG, mLine);
                    if (mLine.contains("icmp_seq=") && mLine.contains("ttl=") && mLine.contains("time=")) {
                        detectResult = detectResult + mLine.split("time=")[1].split(" ")[0] + ";";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                // Times gathered before the exception are discarded; run reports the null as
                // ERROR_HTTP_RESP_NULL.
                detectResult = null;
            } finally {
                try {
                    if (ir != null)
                        ir.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (p != null)
                        p.destroy();
                    if (br != null)
                        br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return detectResult;
        }

        @Override
        public void run() {
            JSONObject localTaskApi = new JSONObject();
            JSONObject jsonRet = new JSONObject();
            JSONObject jsonData = new JSONObject();
            long timeStart = System.currentTimeMillis();
            String errorMsg = "";

            try {
                // This is inside the try, so a failure while refreshing network info is reported
                // as ERROR_TASK_FAIL_UNKNOWN.
                TransceiverManager.getInstance().refreshNetworkInfo();

                byte[] buf = new byte[size];
                // Resolving here hands ping a numeric address, so the ':' test in pingBySystem
                // sees an IPv6 literal rather than a name. A host that cannot be resolved throws
                // into the catch below.
                InetAddress remoteAddress = InetAddress.getByName(host);
                String response = pingBySystem(remoteAddress.getHostAddress(), buf, count, interval, timeout);
                if (null == response) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "detect failed response:null");
                    _resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errorMsg = "detect failed response:null";
                } else {
                    // "12.3;".split(";") leaves no empty trailing entry. An empty response gives
                    // one empty string, which the length check skips, so rece and all times stay
                    // 0.
                    String[] times = response.split(";");
                    float lowest = 0;
                    float highest = 0;
                    int rece = 0;
                    float avg = 0;
                    for (String v : times) {
                        if (v.length() < 1) {
                            continue;
                        }
                        float fv = Float.parseFloat(v);
                        rece = rece + 1;
                        // Zero means no minimum yet, so the first reply always sets lowest.
                        if (lowest > fv || lowest == 0) {
                            lowest = fv;
                        }
                        if (highest < fv) {
                            highest = fv;
                        }
                        avg = avg + fv;
                    }
                    if (rece != 0) {
                        // Example: times 12.3, 10.1 and 11.0 give rece 3, lowest 10.1, highest
                        // 12.3 and avg about 11.13.
                        avg = avg / rece;
                    }

                    int lossrate = 0;
                    if (count != 0) {
                        // Integer division truncates: count 3 with 2 replies gives 100 / 3 = 33.
                        // checkParam keeps count at 1 or more, so the zero guard never fires on
                        // this path.
                        lossrate = (count - rece) * 100 / count;
                    }

                    jsonData.put("ip", remoteAddress.getHostAddress());
                    jsonData.put("raw_info", response);
                    jsonData.put("min_rtt", String.valueOf(lowest));
                    jsonData.put("max_rtt", String.valueOf(highest));
                    jsonData.put("avg_rtt", String.valueOf(avg));
                    jsonData.put("pkg_loss_rate", String.valueOf(lossrate));
                    jsonData.put("send_pkg", String.valueOf(count));
                    jsonData.put("rece_pkg", String.valueOf(rece));

                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response:%s", response));
                }

            } catch (Exception e) {
                _resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errorMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exceptin:%s\n", e.toString()));
            } finally {
                try {
                    // The finally block sends a result on failure as well as on success. On
                    // failure "data" is the empty jsonData and "msg" holds the error text.
                    localTaskApi.put("code", _resCode);
                    localTaskApi.put("msg", errorMsg);
                    localTaskApi.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    localTaskApi.put("data", jsonData);
                    localTaskApi.put("cmd", _rawData.cmd);
                    jsonRet.put("localTaskApi", localTaskApi);
                    // notify data
                    if (null != _customCallback)
                        _customCallback.notifySystemInfo(jsonRet.toString());
                    // report task result
                    long timeEnd = System.currentTimeMillis();
                    // executeTime runs from the start of run through resolution, the ping and
                    // parsing.
                    HashMap<String, String> info = new HashMap<String, String>();
                    info.put("type", _rawData.type);
                    info.put("cmd", _rawData.cmd);
                    info.put("name", _rawData.name);
                    info.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    info.put("taskUuid", _uuid);
                    info.put("invokeCode", "");
                    info.put("executeCode", String.valueOf(_resCode));
                    info.put("executeTime", String.valueOf(timeEnd - timeStart));
                    info.put("executeResult", jsonData.toString());

                    ReportBase.getInstance().report2Tdm("localTaskApi", info);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
