/*
 * Validates a UDP probe request and then runs it on a new thread that turns the per-packet results
 * of NetUtil.sendUDPClient into round-trip and loss statistics. checkParam writes host, port,
 * count, timeout and content into this object's fields, and the inner AsyncTask reads those fields
 * when it runs, so validation has to succeed before the thread starts; exceuteLocalTask keeps that
 * order. Each outcome, whether data, a null response or an exception, is sent as JSON under
 * "localTaskApi" to the optional callback and is also reported through ReportBase.report2Tdm.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {

    /**
     * Holds the request, uuid and callback for one run; _resCode starts as success and only the
     * failure branches overwrite it.
     */
    private class AsyncTask implements Runnable {

        private int _resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam _rawData;
        private String _uuid;
        private VmpCallback _customCallback;
        AsyncTask(LocalTaskParam data, String uuid, VmpCallback customCallback) {
            _rawData = data;
            _uuid = uuid;
            _customCallback = customCallback;
        }
        @Override
        public void run() {
            final JSONObject rootObj = new JSONObject();
            final JSONObject logObj = new JSONObject();
            final JSONObject dataObj = new JSONObject();
            final long beginTime = System.currentTimeMillis();
            String errInfo = "";
            InetAddress addr;
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // A host that cannot be resolved throws here, and the catch below records
                // ERROR_TASK_FAIL_UNKNOWN with the exception text.
                addr = InetAddress.getByName(host);
                ArrayList<String> resp = NetUtil.sendUDPClient(addr.getHostAddress(), String.valueOf(port), count, content, timeout);

                // With a null response dataObj stays empty, so the reports carry only the code and
                // message.
                if (resp == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server response:null");
                    _resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errInfo = "no response from remote svr";
                }else {
                    float sum_time = 0;
                    float min_time = 0;
                    float max_time = 0;
                    // min_time of 0 serves as "not yet set", which is why the first counted reply
                    // always becomes the minimum.
                    float temp = 0;
                    int rece_pkg = 0;
                    // empty or "0" entries are packets that got no reply
                    for (String t: resp
                         ) {
                        if(t.length() < 1 || t.compareToIgnoreCase("0") == 0){
                            continue;
                        }
                        // A non-numeric entry throws NumberFormatException and ends in the generic
                        // failure path.
                        sum_time += temp = Float.parseFloat(t);
                        ++rece_pkg;
                        if(min_time > temp || min_time == 0){
                            min_time = temp;
                        }
                        if(max_time < temp){
                            max_time = temp;
                        }
                    }
                    // Example: entries "12", "0", "18" give sum 30 and rece_pkg 2, so the average
                    // is 15, the minimum 12 and the maximum 18. With no replies the average stays
                    // 0.
                    if(rece_pkg != 0){
                        sum_time /= rece_pkg;
                    }
                    int pkg_loss = 0;
                    if(count != 0){
                        // Integer percent, truncated: with count 3 and rece_pkg 2 this is 1*100/3
                        // = 33.
                        pkg_loss = (count - rece_pkg)*100/count;
                    }
                    // Every entry is kept, unanswered ones included, each followed by ';', e.g.
                    // "12;0;18;".
                    String rawInfo = "";
                    for (String t: resp
                    ) {
                        rawInfo = String.format("%s%s;",rawInfo,t);
                    }
                    dataObj.put("ip", addr.getHostAddress());
                    dataObj.put("raw_info", rawInfo);
                    dataObj.put("min_rtt", String.valueOf(min_time));
                    dataObj.put("max_rtt", String.valueOf(max_time));
                    dataObj.put("avg_rtt", String.valueOf(sum_time));
                    dataObj.put("pkg_loss_rate", String.valueOf(pkg_loss));
                    dataObj.put("send_pkg", String.valueOf(count));
                    dataObj.put("rece_pkg", String.valueOf(rece_pkg));
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response:%s", resp));
                }
            } catch (Exception e) {
                _resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errInfo = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // Runs after the success, null-response and exception paths, so both the callback
                // and the report go out with whatever code was set.
                try {
                    logObj.put("code",_resCode);
                    logObj.put("msg",errInfo);
                    logObj.put("param",LocalTaskParam.generateJsonStr(_rawData));
                    logObj.put("data", dataObj);
                    logObj.put("cmd", _rawData.cmd);
                    rootObj.put("localTaskApi", logObj);
                    if(_customCallback != null){
                        _customCallback.notifySystemInfo(rootObj.toString());
                    }
                    // Elapsed time covers everything from the network refresh up to the callback.
                    long endTime = System.currentTimeMillis();
                    long offset = endTime - beginTime;
                    HashMap<String, String> openPara = new HashMap<>();
                    openPara.put("type", _rawData.type);
                    openPara.put("cmd", _rawData.cmd);
                    openPara.put("name", _rawData.name);
                    openPara.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    openPara.put("taskUuid", _uuid);
                    openPara.put("invokeCode", "");
                    openPara.put("executeCode", String.valueOf(_resCode));
                    openPara.put("executeTime", String.valueOf(offset));
                    // This is "{}" when no statistics were produced.
                    openPara.put("executeResult", dataObj.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", openPara);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Defaults. Port is always replaced or rejected by checkParam, count falls back to 1 there,
     * and timeout keeps 200 unless a valid value is supplied.
     */
    String host;
    int port = 80;
    int count = 3;
    int timeout = 200;
    String content = "123";

    @Override
    public int checkParam(HashMap<String, String> params){
        // The app context must be set through TransceiverManager first.
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e(ConfigConsts.LOG_TAG,"please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Hosts shorter than four characters are rejected.
        if(params.get("host") == null || params.get("host").length() < 4){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Host is stored before the later checks, so a later rejection leaves the fields partly
        // updated.
        host = params.get("host");
        try {
            // A missing port makes parseInt(null) throw, which is reported as an invalid port.
            int temp = Integer.parseInt(params.get("port"));
            if(temp > 65535 || temp < 1){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            port = temp;
        }catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            if(!params.containsKey("count")){
                // Writes the default count into the caller's map.
                params.put("count", "1");
            }
            int temp = Integer.parseInt(params.get("count"));
            if(temp > 200 || temp < 1){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = temp;
        }catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Timeout is optional. Only values from 2 to 1499 are taken, and anything else, including
        // a parse failure, leaves the previous value in place.
        try {
            int temp = Integer.parseInt(params.get("timeout"));
            if(temp < 1500 && temp > 1) {
                timeout = temp;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Content must be 2 to 60000 characters long.
        if(params.get("content") == null || params.get("content").length() < 2 || params.get("content").length() > 60000){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = params.get("content");
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam data, String uuid, VmpCallback customCallback) {
        int result = checkParam(data.param);
        if(result != ErrorCode.SUCCESS.getKey()){
            return result;
        }
        AsyncTask rt = new AsyncTask(data, uuid, customCallback);
        new Thread(rt).start();

        return ErrorCode.SUCCESS.getKey();
    }
}
