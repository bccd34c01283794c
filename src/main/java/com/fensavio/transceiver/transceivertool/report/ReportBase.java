package com.fensavio.transceiver.transceivertool.report;

import android.content.Context;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.tdatamaster.tdm.TDataMaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends task results to TDataMaster and uploads files.
 */
public class ReportBase {
    private static final String TAG = ConfigConsts.LOG_TAG;
    private static final String METHOD_TDM_BINARY = "tdm-binary";

    public static ReportBase getInstance() {
        return ReportBaseInstance.INSTANCE;
    }

    private static class ReportBaseInstance {
        private static final ReportBase INSTANCE = new ReportBase();
    }

    private ReportBase() {}

    // Readies TDataMaster with the app context; called by the init methods of TransceiverManager.
    public void init() {
        Context ctx = TransceiverManager.getInstance().getAppContext();
        TDataMaster.getInstance().initialize(ctx);
        LogUtil.i(TAG, "ReportBase init over");
    }

    /**
     * Reports one event with the SDK's identity added (openid, xid, appid, version). The caller's
     * map is copied, and a null value is sent as "".
     */
    public void report2Tdm(String eventName, Map<String, String> params) {
        TransceiverManager manager = TransceiverManager.getInstance();
        HashMap<String, String> event = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            event.put(entry.getKey(), nonNull(entry.getValue()));
        }
        event.put("openid", nonNull(manager.openid));
        event.put("xid", nonNull(manager.xid));
        event.put("appid", nonNull(manager.appid));
        event.put("version", nonNull(manager.getVersion()));
        LogUtil.d(TAG, String.format("report2Tdm %s %s", eventName, event.toString()));
        TDataMaster.getInstance().reportEvent(ConfigConsts.TDM_SRC_ID, eventName, event);
    }

    /**
     * Uploads the file at filePath to url in one POST: the raw bytes as body, authCode in the
     * Authorization header and remotePath in X-Dest-Name. Returns SUCCESS on a 2xx answer,
     * ERROR_HTTP_RESP_NULL when no answer came (the tasks retry on it), ERROR_SYSTEM_NO_FILE for a
     * missing file, ERROR_PARAM_REQ_INVALID when the server refuses or the method is not
     * "tdm-binary".
     */
    public int upload2Tdm(String filePath, String remotePath, String url, String authCode, String method) {
        if (!METHOD_TDM_BINARY.equals(method)) {
            LogUtil.e(TAG, "upload2Tdm: unsupported method " + method);
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            LogUtil.e(TAG, "upload2Tdm: no file " + filePath);
            return ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        }
        byte[] body;
        try {
            body = readFile(file);
        } catch (IOException e) {
            LogUtil.e(TAG, "upload2Tdm: read failed " + e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            conn.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Authorization", authCode);
            conn.setRequestProperty("X-Dest-Name", remotePath);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            int code = conn.getResponseCode();
            LogUtil.i(TAG, String.format("upload2Tdm %s -> %s answered %d", filePath, url, code));
            if (code >= 200 && code < 300) {
                return ErrorCode.SUCCESS.getKey();
            }
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        } catch (IOException e) {
            LogUtil.e(TAG, "upload2Tdm: no answer " + e.toString());
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
