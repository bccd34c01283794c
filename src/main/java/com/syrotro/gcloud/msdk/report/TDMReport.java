/*
 * Sends events to TDataMaster in one of three forms, chosen by marker keys in the parameter map.
 * init() initialises the TDataMaster singleton with the platform activity, sets its log level from
 * the debug config and reports the plugin. reportEvent rejects an empty name and reads the source
 * id from config. It then sends the "MSDKReportBinary" value as bytes, or the contents of the file
 * named by "MSDKReportFile" as bytes, or otherwise the whole map as key-value pairs. Reading the
 * file and sending binary are private helpers used by that path.
 */
package com.syrotro.gcloud.msdk.report;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.core.Report.ReportInterface;
import com.syrotro.gcloud.msdk.tools.FileUtils;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;
import com.tdatamaster.tdm.TDataMaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class TDMReport implements ReportInterface {

    public TDMReport() {

    }
    /**
     * Config key for the source id passed with every event; see getSrcId.
     */
    private final String REPORT_TDM_SRC_ID = "TDM_SRC_ID";
    private final String MSDK_TDM_DEBUG = "TDM";
    private final String MSDK_TDM_CHANNEL = "TDM";


    @Override
    public void init() {
        MSDKLog.d("TDM init start");
        TDataMaster.getInstance().initialize(MSDKPlatform.getActivity());

        boolean isDebug = IT.getDebugConfig(MSDK_TDM_DEBUG, false);

        // The debug flag for the TDM channel decides between the two log levels passed to
        // TDataMaster.
        if (isDebug) {
            TDataMaster.getInstance().setLogLevel(1);
        } else {
            TDataMaster.getInstance().setLogLevel(3);
        }

        IT.reportPlugin("5.20.001.606",MSDK_TDM_CHANNEL, TDataMaster.getInstance().getTDMSDKVersion(), null, null);
    }

    @Override
    public void reportEvent(String channel, String eventName, HashMap<String, String> reportParam, boolean isRealTime, String extraJson) {
        MSDKLog.d("[" + channel + "] reportEvent eventName : " + eventName +
                ", isRealTime : " + isRealTime +
                ", params : " + (reportParam != null ? reportParam.toString() : "NULL") +
                " extraJson : " + extraJson);

        if (IT.isEmpty(eventName)) {
            MSDKLog.e("eventName is empty, return");
            return;
        }

        // A missing id does not stop the event; it is sent with 0, and getSrcId only logs.
        int iSrcId = getSrcId();

        // null params send the event as key-value with none
        if (reportParam == null) {
            reportParam = new HashMap<>();
        }

        // report as binary
        if (reportParam.containsKey("MSDKReportBinary")) {
            final String record = reportParam.get("MSDKReportBinary");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            final byte[] bytes = record.getBytes();
            reportBinary(eventName, iSrcId, bytes);

        } else if (reportParam.containsKey("MSDKReportFile")) {
            // report as file
            final String filePath = reportParam.get("MSDKReportFile");

            reportFile(eventName, iSrcId, filePath);
        } else {
            // report as key-value
            TDataMaster.getInstance().reportEvent(iSrcId, eventName, reportParam);
        }
    }

    /**
     * 通过filePath读取文件
     * @param eventName eventName
     * @param iSrcId    src id
     * @param filePath  filePath
     */
    private void reportFile(String eventName, int iSrcId, String filePath) {
        // A missing file or unreadable content drops the event after an error log.
        if (!FileUtils.isFileExist(filePath)) {
            MSDKLog.e("file is not exists, return");
            return;
        }

        final byte[] bytes = readFile(filePath);
        if (bytes == null) {
            MSDKLog.e("file can not be read, return");
            return;
        }

        reportBinary(eventName, iSrcId, bytes);
    }

    /**
     * 执行二进制数据上报TDM
     * @param eventName TDM eventName
     * @param iSrcId    TDM src id
     * @param bytes     二进制数据
     */
    private void reportBinary(String eventName, int iSrcId, byte[] bytes) {
        // The whole array length is passed as the size.
        TDataMaster.getInstance().reportBinary(iSrcId, eventName, bytes, bytes.length);
    }

    /**
     * 从配置文件中取到TDM_SRC_ID
     *
     * @return TDM_SRC_ID，未配置时为0
     */
    private int getSrcId() {
        int ret = IT.getConfig(REPORT_TDM_SRC_ID, 0);
        // 0 serves as the not-configured value, so a configured id of 0 also logs an error; it is
        // still returned.
        if (ret == 0) {
            MSDKLog.e("TDM SRC_ID is null");
        }
        return ret;
    }

    /**
     * 读文件
     * @param filePath 文件路径
     * @return         文件对应的byte[]
     */
    private byte[] readFile(String filePath) {
        File file = new File(filePath);
        byte[] bytes = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read; a result of -1 is
            // only logged, and the buffer is still returned.
            bytes = new byte[in.available()];
            final int byteRead = in.read(bytes);
            if (byteRead == -1) {
                MSDKLog.e("read from file error");
            }
        } catch (FileNotFoundException e) {
            MSDKLog.e(e.getMessage());
        } catch (IOException e) {
            MSDKLog.e("error occur while file read, message : " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MSDKLog.e("error occur while close file, message : " + e.getMessage());
                }
            }
        }

        // null means the file could not be opened or sized, which reportFile treats as unreadable.
        return bytes;
    }

    @Override
    public void setPushToken(String pushChannel, String strToken) {
        // TDM setPushToken not need
        MSDKLog.d("[ " + pushChannel + " ] TDMReport push token, not need");
    }
}
