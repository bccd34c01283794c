/*
 * Runs one network probe: it fetches a byte range of a URL with GET or POST, times the DNS lookup,
 * connect and download, hashes the bytes, and fills a string map that reportResult later sends
 * through ReportBase. The constructor copies the input and prefills every result key with an empty
 * string. executeTask then moves the task status, checks and defaults the input with
 * checkParamValid, and builds headers from the headInfo JSON. It then calls getPartRange or
 * postPartRange, which write timing, address and response fields straight into the shared result
 * map and set errorCode on failure. executeTask has to run before reportResult, which sends only
 * once a final status is reached and then marks the task UPLOAD.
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

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field used here is inherited from TNetCommandTask. result is the one map that executeTask
 * and both request methods fill and that reportResult sends, so they must all work on the same
 * instance.
 */
public class HttpBoceTask extends TNetCommandTask {
    /**
     * Copies input into a fresh map, so the defaults that checkParamValid adds later do not touch
     * the caller's map. Every reported key starts as an empty string, so a report sent after an
     * early failure still carries the full key set. The event id is drawn once here, so retries of
     * this object share it.
     */
    public HttpBoceTask(String name, long taskId, String type, HashMap<String, String> input , String taskScene) {
        this.name = name;
        this.taskScene=taskScene;
        this.taskID = taskId;
        this.type = type;
        data = new HashMap<>();
        data.putAll(input);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }
    /**
     * Turns headInfo, a JSON object text, into header name/value pairs, skipping keys whose value
     * is JSON null: {"User-Agent":"x","Cookie":null} gives one entry. A JSONException is logged,
     * and the map returned holds only the entries added before it, possibly none, so the request
     * goes out with fewer headers instead of failing.
     */
    private HashMap<String,String> generateHeaderMap(String headerInfo)
    {
        HashMap<String,String> headerInfoMap = new HashMap<>();
        try {
            JSONObject jsonObject=new JSONObject(headerInfo);
            Iterator<String> it=jsonObject.keys();
            while (it.hasNext())
            {
                String key=it.next();
                if(!jsonObject.isNull(key))
                {
                    String value=jsonObject.getString(key);
                    headerInfoMap.put(key,value);
                }
            }
        }catch (JSONException exception)
        {
            LogUtil.e(ConfigConsts.LOG_TAG,exception.toString());
        }
        return headerInfoMap;
    }
    // 检询区域
    private byte[] getPartRange(String displayUrl,int rangeStart,int rangeEnd,HashMap<String,String> headerInfoMap) {
        // 设定接收Buffer
        int rangeDataSize = ConfigConsts.MAX_RANGE_SIZE;
        // The range is inclusive: rangeStart 0 and rangeEnd 1023 need 1024 bytes, and the buffer
        // is cut to MAX_RANGE_SIZE when more is asked for.
        int neededByte=rangeEnd-rangeStart + 1;
        if (neededByte <= ConfigConsts.MAX_RANGE_SIZE) {
            rangeDataSize = neededByte;
        }
        byte[] byteRangeData = new byte[rangeDataSize];
        InputStream inputStream = null;
        try {
            // 发起Http请求
            URL url = new URL(displayUrl);

            // The address from this lookup is not used; only the elapsed time is kept as
            // dns_resolve_time.
            long timeStart = System.currentTimeMillis();
            InetAddress.getByName(url.getHost());
            result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-timeStart));

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            httpConn.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            // Caller headers go first, so the Range header set after them replaces any Range given
            // in headInfo.
            Set<String> keys=headerInfoMap.keySet();
            for(String key:keys)
            {
                httpConn.setRequestProperty(key, headerInfoMap.get(key));
            }
            httpConn.setRequestProperty("Range", String.format("bytes=%d-%d", rangeStart, rangeEnd));
            // An address text containing ':' is IPv6, so the IPv6 local address is reported as
            // client_addr, otherwise the IPv4 one; this replaces the IPv4 value executeTask stored
            // before the call.
            InetAddress serverAddress = InetAddress.getByName(httpConn.getURL().getHost());
            result.put("server_addr",serverAddress.getHostAddress());
            result.put("client_addr",(serverAddress.getHostAddress().contains(":"))?TransceiverManager.getInstance().localIp6:TransceiverManager.getInstance().localIp4);
            // 建立连接
            timeStart = System.currentTimeMillis();
            httpConn.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis()-timeStart));
            // download_time is measured from here, so it covers waiting for the response, which
            // getContentLength triggers, as well as reading the body.
            long timeConnect = System.currentTimeMillis();
            // getContentLength gives -1 when the server sends no length, and that -1 is stored as
            // text.
            int contentLength = httpConn.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            // 获取URL，用于检查重定向
            result.put("dst_location",httpConn.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(httpConn.getResponseCode()));
            // Content-Range, when present, is stored whole, for example bytes 0-1023/5000, so the
            // total size stays after the slash.
            if(httpConn.getHeaderFields().containsKey("content-range"))
            {
                result.put("dst_filetotal",String.valueOf(httpConn.getHeaderField("content-range")));
            }
            if(httpConn.getHeaderFields().containsKey("x-nws-log-uuid"))
            {
                result.put("dst_nwsinfo",String.valueOf(httpConn.getHeaderField("x-nws-log-uuid")));
            }
            // getInputStream throws for error statuses such as 404, which lands in the catch and
            // sets errorCode even though dst_httpcode was already recorded.
            inputStream = new BufferedInputStream(httpConn.getInputStream());
            // Range检询
            // one read may return only part of the range, so read on until it is full or the answer ends
            for (int off = 0, n; off < byteRangeData.length && (n = inputStream.read(byteRangeData, off, byteRangeData.length - off)) != -1; off += n) {
            }
            //操作完成
            long timeFinished = System.currentTimeMillis();
            result.put("download_time",String.valueOf(timeFinished - timeConnect));
            inputStream.close();
        } catch (Exception ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            // Bad URL, lookup, connect, timeout and read errors all end up with this one code, and
            // executeTask then marks the task FAILED.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return byteRangeData;
    }

    /**
     * Does the same as getPartRange but sends postData as a POST body. It records neither
     * Content-Range nor x-nws-log-uuid and leaves client_addr as executeTask set it. server_addr
     * is written only after the body has been read, so an earlier failure leaves it empty.
     */
    private byte[] postPartRange(String displayUrl,int rangeStart,int rangeEnd,HashMap<String,String> headerInfoMap,String postData) {
        // 设定接收Buffer
        int rangeDataSize = ConfigConsts.MAX_RANGE_SIZE;
        int neededByte=rangeEnd-rangeStart + 1;
        if (neededByte <= ConfigConsts.MAX_RANGE_SIZE) {
            rangeDataSize = neededByte;
        }
        byte[] byteRangeData = new byte[rangeDataSize];
        InputStream inputStream = null;
        try {
            // 发起Http请求
            URL url = new URL(displayUrl);

            long timeStart = System.currentTimeMillis();
            InetAddress.getByName(url.getHost());
            result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-timeStart));

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            httpConn.setReadTimeout(ConfigConsts.MAX_HTTPTIME);

            Set<String> keys=headerInfoMap.keySet();
            for(String key:keys)
            {
                httpConn.setRequestProperty(key, headerInfoMap.get(key));
            }

            httpConn.setRequestProperty("Range", String.format("bytes=%d-%d", rangeStart, rangeEnd));

            httpConn.setRequestMethod("POST");           // Post方式发送，默认为Get
            // 设置是否向HttpURLConnection输出，默认值为false
            httpConn.setDoOutput(true);                 // 此处必须为true
            // 设定是否从HttpURLConnection读入,默认为true
            httpConn.setDoInput(true);
            // 设定是否使用缓存,默认为true
            httpConn.setUseCaches(false);

            // 建立连接
            timeStart = System.currentTimeMillis();
            // The body has to be written before getContentLength or getResponseCode, because those
            // send the request and read the answer.
            httpConn.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - timeStart));

            //写入Post数据
            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
            // getBytes uses the platform default charset, and an empty extraInfo sends an empty
            // body.
            dos.write(postData.getBytes());
            dos.flush();
            dos.close();

            // Timing starts once the body is sent, so download_time covers the server's reply and
            // the body read.
            long timeConnect = System.currentTimeMillis();
            int contentLength = httpConn.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            // 获取URL，用于检查重定向
            result.put("dst_location", httpConn.getURL().toExternalForm());
            result.put("dst_httpcode", String.valueOf(httpConn.getResponseCode()));

            inputStream = new BufferedInputStream(httpConn.getInputStream());
            // Range检询
            // one read may return only part of the range, so read on until it is full or the answer ends
            for (int off = 0, n; off < byteRangeData.length && (n = inputStream.read(byteRangeData, off, byteRangeData.length - off)) != -1; off += n) {
            }
            // 关闭连接
            inputStream.close();
            //操作完成
            long timeFinished = System.currentTimeMillis();
            result.put("download_time", String.valueOf(timeFinished - timeConnect));
            // Resolved after the transfer, unlike in getPartRange, and the result feeds only
            // server_addr.
            InetAddress serverAddress = InetAddress.getByName(httpConn.getURL().getHost());
            result.put("server_addr", serverAddress.getHostAddress());
        } catch (Exception ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return byteRangeData;
    }
    @Override
    public boolean checkParamValid() {
        if (data == null) return false;
        if (!data.containsKey("type")) return false;
        if (!data.containsKey("method") || data.get("method") == null ||data.get("method").length() < 2) return false;
        if (!data.containsKey("md5") || data.get("md5") == null || data.get("md5").length() != 32) return false;
        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1
                ||(!data.get("url").toLowerCase().startsWith("http://") && !data.get("url").toLowerCase().startsWith("https://")))return false;
        try {
            int rangeStart = Integer.valueOf(data.get("rangeStart"));
            if (rangeStart > ConfigConsts.MAX_RANGE_SIZE || rangeStart < 0) return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            int rangeEnd = Integer.valueOf(data.get("rangeEnd"));
            if (rangeEnd > ConfigConsts.MAX_RANGE_SIZE || rangeEnd < 0) return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        if (!data.containsKey("headInfo")) return false;
        if (!data.containsKey("extraInfo"))   data.put("extraInfo", "") ;
        if (!data.containsKey("srcFileTotal")) data.put("srcFileTotal", "") ;
        if (!data.containsKey("srcNwsInfo")) data.put("srcNwsInfo", "") ;

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) data.put("sensitiveInfo", "");
        return true;
    }
    @Override
    public void executeTask() {
        long startTime=System.currentTimeMillis();

        // 状态检查
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey())
        {
            // REDO状态保持不变，继续执行
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));
        try {
            // 次数检查,太多次失败，不再取指令执行
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            // 基本的输入参数检查
            if (!this.checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            //参数检查完毕，正式执行操作
            TransceiverManager.getInstance().refreshNetworkInfo();
            // 【前置】获取检询Range
            int rangeStart = Integer.valueOf(data.get("rangeStart"));
            int rangeEnd = Integer.valueOf(data.get("rangeEnd"));

            String url = data.get("url");
            String method = data.get("method");

            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            result.put("file_range", String.format("%d-%d", rangeStart, rangeEnd));
            result.put("method", method);
            result.put("src_md5", data.get("md5"));
            // Expected size of the inclusive range: 100-199 gives 100.
            result.put("src_filesize", String.valueOf(rangeEnd - rangeStart + 1));
            result.put("src_filetotal", data.get("srcFileTotal"));
            result.put("src_nwsinfo", data.get("srcNwsInfo"));
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");
            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            // 基本信息检查与构建
            if (rangeEnd - rangeStart < 0 || rangeEnd - rangeStart > ConfigConsts.MAX_RANGE_SIZE - 1) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            // 构建 Http Header 信息
            HashMap<String,String> headerInfoMap=generateHeaderMap(data.get("headInfo"));

            // 【核心】进行网络请求
            // getPartRange and postPartRange set an error code when their request fails.
            errorCode = ErrorCode.SUCCESS.getKey();
            byte[] byteResult = null;
            // Method matching ignores case, so GET, get and Get all take this branch. The hash is
            // taken only on a 206 answer; a server that ignores Range and answers 200 gets dst_md5
            // -1 even though bytes were read.
            if (method.compareToIgnoreCase("get") == 0) {
                byteResult = getPartRange(url, rangeStart, rangeEnd, headerInfoMap);
                // 当且仅当返回状态为206时，计算
                if((result.get("dst_httpcode")).compareToIgnoreCase("206") == 0) {
                    result.put("dst_md5", CosSigUtil.md5(byteResult));
                }
                else {
                    result.put("dst_md5", "-1");
                }
            } else if (method.compareToIgnoreCase("post") == 0) {
                String postData = data.get("extraInfo");
                byteResult = postPartRange(url, rangeStart, rangeEnd, headerInfoMap, postData);
                if((result.get("dst_httpcode")).compareToIgnoreCase("206") == 0) {
                    result.put("dst_md5", CosSigUtil.md5(byteResult));
                }
                else {
                    result.put("dst_md5", "-1");
                }
            } else {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: unsupport method", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            // errorCode is still SUCCESS only if the request method set no failure code. DONE
            // means the transfer finished without an exception, not that dst_md5 equals src_md5,
            // which is never compared here.
            status = errorCode == ErrorCode.SUCCESS.getKey() ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        } catch (Exception ex) {
            // 出现异常时，将任务标记为失败
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, ex.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
            // Runs on every return inside the try, so event_code holds the final code and
            // event_total_time covers validation as well as the request.
            result.put("event_code",String.valueOf(errorCode));
            long endTime=System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(endTime-startTime));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // 再次检查
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey() && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type, result);
            // 标记为已上报
            status = TaskStatus.UPLOAD.getKey();
        }
    }

}
