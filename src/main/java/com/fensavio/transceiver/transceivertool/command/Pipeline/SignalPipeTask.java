/*
 * Runs one remote signal command as a task and records its outcome in the inherited result map for
 * reporting. The constructor pre-fills every report field. executeTask moves the status forward
 * and checks, in order, the feature switch, the run count, the parameters and the OS level. It
 * then either switches the SDK debug log on or off, for the two reserved signals, or passes the
 * signal as JSON to the registered callback, timing the call. reportResult is meant to follow
 * executeTask and sends the result only once the status is final.
 */
package com.fensavio.transceiver.transceivertool.command.Pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {
    /**
     * Copies the entries into a new map, so checkParamValid can insert sensitiveInfo without
     * touching the caller's map; passing null for data makes putAll throw.
     */
    public SignalPipeTask(String cmd, long taskID, String type, Map<String, String> data,
                          String taskScene) {

        this.name = cmd;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        this.data.putAll(data);

        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));

        // 生成事件唯一ID
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", cmd);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * executeTask fails with ERROR_OSVERSION_UNSUPPORT when this returns false.
     */
    private boolean checkOSVerion() {
        return (Build.VERSION.SDK_INT >= ConfigConsts.MIN_OSVERSON);
    }

    /**
     * Returns an ErrorCode key instead of throwing: ERROR_DATA_INIT_INVALID without an app
     * context, ERROR_SYSTEM_IO on any exception. The caller stores it as signal_result, not as
     * errorCode.
     */
    private int closeSDKLogMode() {
        int res;
        // get context
        Context ctx = TransceiverManager.getInstance().getAppContext();
        if (ctx == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String preferredExFilesDir = FileUtil.getExFileDir(ctx);
            // Same path that openSDKLogMode creates, so closing removes the file that opening
            // made.
            String logFileName = String.format("%s/ENQSDK/%s", preferredExFilesDir, ConfigConsts.DEBUG_LOG_FILE);
            File f = new File(logFileName);
            // The return value of delete is ignored, and a missing file is not an error, so
            // closing twice still succeeds.
            if (f.exists()) {
                f.delete();
            }

            LogUtil.closeAllLogMode();

            Log.i(TAG, "关闭SDK日志模式成功");

            res = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            res = ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        return res;
    }

    /**
     * Creates the ENQSDK directory and the log file, then raises the level to VERBOSE only if
     * checkDebugLogFile accepts the file. If the check returns false, the method still reports
     * SUCCESS with the level unchanged.
     */
    private int openSDKLogMode() {
        // get context
        Context ctx = TransceiverManager.getInstance().getAppContext();
        if (ctx == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String preferredExFilesDir = FileUtil.getExFileDir(ctx);
            String logFileName = String.format("%s/ENQSDK/%s", preferredExFilesDir, ConfigConsts.DEBUG_LOG_FILE);
            FileUtil.createDirs(String.format("%s/ENQSDK/", preferredExFilesDir));
            FileUtil.createFile(logFileName);
            if (LogUtil.checkDebugLogFile(logFileName) == true) {
                LogUtil.d(TAG, "found log file. logfile path: "+logFileName);
                LogUtil.setLevel(Log.VERBOSE);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        LogUtil.i(TAG, "开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public boolean checkParamValid() {
        if (null == data)
            return false;

        if (false == data.containsKey("type"))
            return false;

        if (false == data.containsKey("signal"))
            return false;
        if (null == data.get("signal"))
            return false;
        if (data.get("signal").length() < 1 || data.get("signal").length() > 1024)
            return false;

        if (false == data.containsKey("sensitiveInfo") || null == data.get("sensitiveInfo")) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    @Override
    public void executeTask() {
        long begin = System.currentTimeMillis();

        if (this.status == TaskStatus.TODO.getKey()) {
            this.status = TaskStatus.DOING.getKey();
        } else if (this.status == TaskStatus.DOING.getKey()) {
            // 多次调用 executeTask
            this.status = TaskStatus.REDO.getKey();
        } else if (this.status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, this.status));
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        // Checked before executeCount is raised, so calls made while the feature is switched off
        // do not use up attempts. This return, like the one above, comes before the try, so
        // event_code and event_total_time stay empty.
        if (false == TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d(TAG, "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return ;
        }

        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, this.status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
                taskID, taskID, name, type, data.toString()));
        try {
            boolean paramVaild = true;

            // Counts before comparing: if MAX_EXECUTE_COUNT were 3, calls one to three proceed and
            // the fourth is discarded.
            this.executeCount++;
            if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                this.status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            paramVaild = checkParamValid();
            if (!paramVaild) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckParamValid fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            paramVaild = checkOSVerion();
            if (!paramVaild) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckOSVerion fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // 刷新网络信息
            TransceiverManager.getInstance().refreshNetworkInfo();

            // 执行信令管道
            String signalCtx = data.get("signal");
            if (signalCtx == null) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckContext fail", taskID));
                this.status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }
            // The match ignores case, so the reserved signals work in any letter case; all other
            // signals go to the callback.
            if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG) == 0) {
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk openSDKLogMode execute begin ", taskID, signalCtx));
                long signal_time = System.currentTimeMillis();
                int signalResult = openSDKLogMode();
                result.put("signal_time", String.valueOf(System.currentTimeMillis() - signal_time));
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk openSDKLogMode execute end ", taskID, signalCtx));
                result.put("signal_result", String.valueOf(signalResult));
                // errorCode records only that the signal was handled; the log operation's own code
                // is in signal_result.
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (signalCtx.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0) {
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk closeSDKLogMode execute begin ", taskID, signalCtx));
                long signal_time = System.currentTimeMillis();
                int signalResult = closeSDKLogMode();
                result.put("signal_time", String.valueOf(System.currentTimeMillis() - signal_time));
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk closeSDKLogMode execute end ", taskID, signalCtx));
                result.put("signal_result", String.valueOf(signalResult));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                // Without a registered callback, the task still ends DONE, with signal_time "0"
                // and ERROR_PROCESS_NO_CMD in both signal_result and event_code.
                if (TransceiverManager.getInstance().signalPipeCallback == null) {
                    LogUtil.i(TAG, String.format("Taskid=%d Fail:game callback unregisted ", taskID));
                    result.put("signal_time", "0");
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                    errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                } else {
                    LogUtil.i(TAG, String.format("Taskid=%d signalCtx=%s:game callback execute begin ", taskID, signalCtx));
                    long signal_time = System.currentTimeMillis();
                    // The signal is sent as {"signalpipe": signal}, and the callback's int return
                    // is stored unchanged as signal_result. An exception thrown from put or from
                    // the callback ends in the catch below.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("signalpipe", signalCtx);
                    int signalResult = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonObject.toString());
                    result.put("signal_time", String.valueOf(System.currentTimeMillis() - signal_time));
                    LogUtil.i(TAG, String.format("Taskid=%d signalCtx=%s:game callback execute end ", taskID, signalCtx));
                    result.put("signal_result", String.valueOf(signalResult));
                    errorCode = ErrorCode.SUCCESS.getKey();
                }
            }

            // Only paths that reach here fill these fields; early returns inside the try leave
            // them empty.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", signalCtx);

            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any exception ends the task as FAILED with ERROR_TASK_FAIL_UNKNOWN, whatever
            // errorCode had been set before.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("Taskid=%d Fail:%s ", taskID, e.toString()));
        } finally {
            // Also runs for the returns inside the try (discard, bad parameters, OS level), so
            // those reports get event_code and the elapsed time measured from begin.
            LogUtil.i(TAG, String.format("Taskid=%d End ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long end = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(end - begin));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status="+status);
        // Reports only final statuses such as DONE, FAILED or DISCARD, so calling before or during
        // execution sends nothing. Setting UPLOAD afterwards makes any later call do nothing, so
        // each result is sent at most once.
        if (status != TaskStatus.UPLOAD.getKey()
                && status != TaskStatus.REDO.getKey()
                && status != TaskStatus.DOING.getKey()
                && status != TaskStatus.TODO.getKey()
                ) {
            ReportBase.getInstance().report2Tdm(type, result);
            this.status = TaskStatus.UPLOAD.getKey();
        }
    }
}
