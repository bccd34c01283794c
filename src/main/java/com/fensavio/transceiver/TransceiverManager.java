/*
 * Keeps one shared manager for a network-probing SDK: it holds device and session identity, queues
 * command tasks, runs them on one background thread and serves one-off local probe requests. init
 * or initByXid must come first. Either one stores the application context, removes the scheme and
 * trailing slash from the base URL, turns on verbose logging when a debug file exists, sets up
 * reporting and queues one AutoInitTask. start then runs a thread that may rebuild the queue and
 * executes pending tasks one at a time until none remain or stop clears the running flag.
 * localTaskApi parses a JSON request, sends it to a ping, UDP or custom-pipe probe, reports the
 * call and tells the callback about failures.
 */
package com.fensavio.transceiver;

import android.content.Context;
import android.util.Log;

import com.fensavio.transceiver.transceivertool.command.AutoTask.AutoInitTask;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.SceneID;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.ControlConfig;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.local.CustomPipe;
import com.fensavio.transceiver.transceivertool.local.IcmpDetect;
import com.fensavio.transceiver.transceivertool.local.NetLatencyMonitor;
import com.fensavio.transceiver.transceivertool.local.UdpDetect;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TransceiverManager {
    public String openid = "";
    public String version = ConfigConsts.VERSION;  // sdk版本
    public String appid = "";  // 包名，游戏标识
    public String xid = "";
    public String netprottype = "";  // 网络协议类型
    public String netaccesstype = "";  // wifi和4G网络 接入类型
    /**
     * Holds host and path without the scheme, for example "host/api". It is filled only while
     * empty or shorter than 2 characters, so the first successful init sets it and later calls
     * keep it.
     */
    public String BASE_URL = ""; // task任务云的地址
    public String localDns4 = null; // 本地dns
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;

    private Context _context = null;  // 上下文对象，用于获取游戏包名，外置存储文件夹路径
    private String TAG = ConfigConsts.LOG_TAG;  // 日志标签

    /**
     * The worker thread reads and changes this list through executeSingleTask and rebuildTaskList,
     * and callers change it through addTaskList.
     */
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();   // 包含多个任务的列表
    /**
     * rebuildTaskList refuses to rebuild until this value plus MIN_QUERY_TASKCLOUD_INTERVAL is no
     * longer in the future. At the default 0, only the current time matters.
     */
    public long lastQueryTaskCloudTime = 0; // 用于给任务云任务控制频率

    public VmpCallback signalPipeCallback = null;  // 游戏注册给sdk的回调接口
    private Thread mThread = null; // 执行任务和上报结果的线程
    /**
     * volatile so that the worker loop sees the false written by stop() before it picks the next
     * task.
     */
    private volatile boolean runningFlag = false;  // 用于控制任务消费的循环
    /**
     * Stays START until init switches it to MAIN_UI; initByXid keeps START. Each AutoInitTask gets
     * the value current at its creation.
     */
    public String scene = SceneID.START.getSceneID();  // 当前场景

    private ControlConfig controlConfig = new ControlConfig();  // 控制配置

    // 返回单例的任务管理器
    public static TransceiverManager getInstance() {
        // The holder class is loaded only on the first call, and JVM class initialization creates
        // exactly one instance without explicit locking.
        return TaskManagerInstance.INSTANCE;
    }

    // 单例方案,解决线程安全问题
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    private TransceiverManager() {}

    // 支持游戏调用，注册回调
    public void registerCallback(VmpCallback obj) {
        // Only the first non-null callback is kept. Later registrations are logged as repeats and
        // leave the stored callback as it is, and this method cannot clear it.
        String callbackLog = "null";
        if (obj != null) {
            if (signalPipeCallback == null) {
                signalPipeCallback = obj;
                callbackLog = "success";
            } else {
                callbackLog = "failed,repeat registe";
            }
        } else {
            callbackLog = "failed,callback is null";
        }

        LogUtil.d(TAG, callbackLog);
    }

    // 根据当前执行的场景类型，补齐游戏包名；初始化日志等级；生成一个autoinit任务；添加到任务队列中；初始化日志上报的通路
    public void init(String openid, String baseUrl, Context _application) {
        // This guard checks openid, while initByXid checks _context. So initByXid after init
        // quits, but init after initByXid passes and queues a second AutoInitTask.
        if (this.openid.length() > 0) {
            Log.e(TAG, "repeat init,so quit");
            return;
        }
        if (_application == null || openid == null || baseUrl == null || openid.length() == 0 || baseUrl.length() == 0) {
            Log.e(TAG, " invalid params");
            return;
        }

        _context = _application.getApplicationContext();
        this.openid = openid;
        appid = getGamePackageName();
        scene = SceneID.MAIN_UI.getSceneID();
        if (BASE_URL == null || BASE_URL.length() < 2) {
            String[] urlParts = baseUrl.split("://");
            BASE_URL = urlParts[urlParts.length - 1]; // 去掉协议前缀；没有前缀时保留原值
            // 去掉base_url末尾的/，防止外部代码拼接接口地址时的干扰

            if (BASE_URL.endsWith("/")) {
                BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);
            }
        }

        initLogMode();
        ReportBase.getInstance().init();
        HashMap<String, String> params = new HashMap<String, String>();

        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", params, scene)); // 初始化任务

        LogUtil.i(TAG, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", getVersion(), BASE_URL, xid, openid, appid, scene));
    }

    public void initByXid(String xid, String baseUrl, Context _application) {
        if (_context != null) {
            Log.e(TAG, "repeat init,so quit ");
            return;
        }
        // A null xid throws NullPointerException here. baseUrl must have at least 3 characters, a
        // stricter rule than init's non-empty check.
        if (_application == null || xid.length() == 0 || baseUrl == null || baseUrl.length() < 3) {
            Log.e(TAG, "invalid params");
            return;
        }
        _context = _application.getApplicationContext();
        this.xid = xid;

        appid = getGamePackageName();
        scene = SceneID.START.getSceneID();
        if (BASE_URL == null || BASE_URL.length() < 2) {
            String[] urlParts = baseUrl.split("://");
            BASE_URL = urlParts[urlParts.length - 1];

            if (BASE_URL.endsWith("/")) {
                BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);
            }
        }
        initLogMode();
        ReportBase.getInstance().init();

        HashMap<String, String> params = new HashMap<String, String>();
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", params, scene));

        LogUtil.i(TAG, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", getVersion(), BASE_URL, xid, openid, appid, scene));
    }

    // 刷新网络接入类型和协议类型
    public void refreshNetworkInfo() {
        // Uses _context, so call this after init. Before init the context passed to NetUtil is
        // null.
        netaccesstype = NetUtil.getNetworkState(_context);
        netprottype = NetUtil.getNetworkProtocol();
    }

    public String getGamePackageName() {
        if (_context == null) {
            // Before init this returns null, so appid stays null and start refuses to run.
            return null;
        }
        return _context.getPackageName();
    }


    // 使用已注册的回调执行本地任务
    public void localTaskApi(String taskParamJson) {
        localTaskApi(taskParamJson,signalPipeCallback);
    }

    public void localTaskApi(String taskParamJson,VmpCallback taskcallback) {
        int errorcode = ErrorCode.SUCCESS.getKey(); // 后层本地任务不同分支的错误码，处理为错误信息
        String errorMsg = "";
        LocalTaskParam param = null;
        String taskuuid = "";
        try {
            // Every early return in this try leads to the finally block, which turns errorcode
            // into a callback message.
            if (controlConfig.getLocalTaskAvailable() == false) {
                LogUtil.i(ConfigConsts.LOG_TAG, "localTaskApi 功能未打开");
                errorcode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                errorMsg = "config func is closed";
                return;  // 失败时进入finally 回调callback
            }
            LogUtil.i(ConfigConsts.LOG_TAG, "src param is \n" + taskParamJson);
            JSONObject jarg = new JSONObject(taskParamJson);
            param = new LocalTaskParam();

            boolean parseret = param.parseJson(jarg);

            // A null _context means neither init method has succeeded yet.
            if (parseret == false || _context == null) {
                errorcode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                errorMsg = "parse params failed or has not init";
                LogUtil.i(ConfigConsts.LOG_TAG, "parse params failed or has not init");
                return;
            }

            // 构造任务 ；生成 uuid
            taskuuid = CosSigUtil.getUUID();
            int invokeCode = ErrorCode.SUCCESS.getKey();
            // 按指令类型分发本地任务
            if (param.type.compareToIgnoreCase("localTask") == 0) {
                switch (param.cmd) {
                    case "ping":
                        // Each probe gets the uuid and the callback, so on success any result
                        // reaches the caller through those objects and not through the finally
                        // block.
                        invokeCode = new IcmpDetect().exceuteLocalTask(param, taskuuid,taskcallback);
                        break;
                    case "udp":
                        invokeCode = new UdpDetect().exceuteLocalTask(param, taskuuid,taskcallback);
                        break;
                    case "customepipe":
                        invokeCode = new CustomPipe().exceuteLocalTask(param, taskuuid,taskcallback);
                        break;
                    default:
                        invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                }
            } else {
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.getDefault(), "call localTask done:errorCode=%d", invokeCode));
            errorcode = invokeCode;
            // A failing invokeCode is still reported below; the finally block then also notifies
            // the callback with this message.
            if (invokeCode != ErrorCode.SUCCESS.getKey()) {
                errorMsg = String.format(Locale.getDefault(), "invokeCode is %d", invokeCode);
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", param.type);
            params.put("cmd", param.cmd);
            params.put("name", param.name);
            // Sends the raw request text. The execute fields stay empty because this report is
            // made when the probe is invoked.
            params.put("param", taskParamJson);
            params.put("taskUuid", taskuuid);
            params.put("invokeCode", String.valueOf(invokeCode));
            params.put("executeCode", "");
            params.put("executeTime", "");
            params.put("executeResult", "");

            ReportBase.getInstance().report2Tdm("localTaskApi", params);

        } catch (Exception e) {
            e.printStackTrace();
            errorcode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            errorMsg = e.toString();
        }finally {
            // Because of the early returns inside try, this finally block is the only place that
            // reports failures to the caller. It fires only when errorcode is nonzero and a
            // callback exists. An exception, such as text that is no JSON, counts as an invalid
            // task.
            if (taskcallback != null && errorcode != ErrorCode.SUCCESS.getKey()) {
                try{
                    JSONObject jsRet = new JSONObject();
                    JSONObject errParma = new JSONObject();
                    errParma.put("code", errorcode);
                    errParma.put("msg",errorMsg);
                    errParma.put("param", taskParamJson);
                    errParma.put("data","");

                    jsRet.put("localTaskApi", errParma.toString());
                    taskcallback.notifySystemInfo(jsRet.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // 返回任务列表的长度
    public int getTaskListSize() {
        // Counts every task, including finished ones, because completed tasks stay in the list
        // until rebuildTaskList clears it.
        return taskList.size();
    }

    // 统计待执行（TODO/DOING/REDO）的任务数
    private int getUnExecuteTaskNum() {
        int unexecuteTaskNum = 0;
        for (int i = 0; i < taskList.size(); i++) {
            TNetCommandTask task = taskList.get(i);
            if (task.status == TaskStatus.TODO.getKey() || task.status == TaskStatus.DOING.getKey() || task.status == TaskStatus.REDO.getKey()) {
                unexecuteTaskNum++;
            }
        }
        return unexecuteTaskNum;
    }

    // 执行第一个待执行的任务并上报结果
    private void executeSingleTask() {
        // Runs only the first pending task per call. The worker loop ends only if executeTask or
        // reportResult moves that task out of the pending states; otherwise the same task is
        // picked again.
        for (int i = 0; i < taskList.size(); i++) {
            TNetCommandTask task = taskList.get(i);
            if (task.status == TaskStatus.TODO.getKey() || task.status == TaskStatus.DOING.getKey() || task.status == TaskStatus.REDO.getKey()) {
                task.executeTask();
                task.reportResult();
                return;
            }
        }
    }

    // 任务队列已执行完、未超长且未频繁请求时，重建为一个autoinit任务
    private void rebuildTaskList() {
        // Right after init the queued AutoInitTask is still pending, so the first start skips the
        // rebuild and runs that task.
        int unexecuteTaskNum = getUnExecuteTaskNum();
        if (unexecuteTaskNum > 0) {
            LogUtil.d(TAG, String.format(Locale.getDefault(), "failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return;
        }
        // A list longer than MAX_TASKLIST_SIZE is never rebuilt, so the worker thread ends at once
        // with nothing to run.
        if (taskList.size() > ConfigConsts.MAX_TASKLIST_SIZE) {
            LogUtil.d(TAG, String.format(Locale.getDefault(), "failed, tasklist size(%d) is too long", taskList.size()));
            return;
        }
        long now = System.currentTimeMillis();
        if ((lastQueryTaskCloudTime + ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL) > now) {
            LogUtil.d(TAG, String.format(
                    Locale.getDefault(),
                    "failed, query too frequently; last is %d, current is %d, min is %d",
                    lastQueryTaskCloudTime,
                    now,
                    ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL
            ));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Clearing drops the finished tasks, so the list starts again with a single fresh
        // AutoInitTask.
        taskList.clear();
        taskList.add(new AutoInitTask("sdk", 0, "sdk", params, scene));
        LogUtil.i(TAG, "success");
    }

    // 启动任务执行线程
    public int start() {
        // When the control config disables tasks, both start and stop return -1 without touching
        // the thread or the flag.
        if (controlConfig.getTaskAvailable() == false) {
            LogUtil.e(TAG, "sdkValidable is false");
            return -1;
        }
        if (mThread != null) {
            LogUtil.e(TAG, "mThread is not null; mThread.isAlive:" + mThread.isAlive());
        }else{
            LogUtil.e(TAG, "mThread is null");
        }

        // taskList is non-empty after any successful init, so an empty list together with a null
        // context or appid means init has not run.
        if (taskList.size() == 0 || _context == null || openid == null || appid == null) {
            LogUtil.e(TAG, "please init first!");
            return -1;
        }
        try {
            // A new thread is created only if none is alive. Calling start() again while the
            // thread is running still returns 0, and a thread still ending a task after stop()
            // goes on with the queue.
            runningFlag = true;
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        rebuildTaskList();
                        // The thread ends when stop clears the flag or no pending task is left. A
                        // later start then creates a new thread, which tries the rebuild first.
                        while (runningFlag && getUnExecuteTaskNum() > 0) { // 循环执行任务/退出条件
                            executeSingleTask();
                        }
                    }
                }, "tranceiverTask");
                mThread.start(); // 启动线程
                LogUtil.e(TAG, "任务线程已经被开启"+mThread.getState().toString());
            }
        } catch (Exception e) {
            // Resets the flag so that a failed launch does not leave a live thread's loop marked
            // as running.
            runningFlag = false;
            LogUtil.e(TAG, String.format("任务线程开启出现异常%s", e.toString()));
            return -1;
        }
        return 0;
    }

    // 停止任务执行线程
    public int stop() {
        if (controlConfig.getTaskAvailable() == false) {
            LogUtil.e(TAG, "sdkValidable is false");
            return -1;
        }
        // Clearing the flag only takes effect between tasks; the task being executed is not cut
        // short by it.
        runningFlag = false;
        if (mThread == null) {
            LogUtil.e(TAG, "任务线程并没有被开启");
        } else {
            try {
                if (mThread.isAlive()) {
                    // interrupt only sets the thread's interrupt status. Whether the current task
                    // stops early depends on whether it checks or blocks on that status.
                    mThread.interrupt();
                    LogUtil.e(TAG, String.format("任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
                } else {
                    LogUtil.e(TAG, "任务线程已经自动退出");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, String.format("任务线程终止异常:%s", e.toString()));
                // Returns 1, unlike the -1 used for a disabled config, so callers can tell a
                // failed interrupt apart.
                return 1;
            }
        }
        return 0;
    }

    public String getVersion() {
        return ConfigConsts.VERSION;
    }

    public int getVersionCode() {
        return ConfigConsts.VERSIONCODE;
    }

    public void addTaskList(int loc, TNetCommandTask task) {
        // -1 appends the task. Another loc from 0 inserts at that index, and add throws
        // IndexOutOfBoundsException if loc is larger than the list size.
        if (loc == -1) { // -1 表示追加到末尾
            taskList.add(task);
        } else if (loc >= 0) {
            taskList.add(loc, task);
        }
    }

    private void initLogMode() {
        // Looks for "<external files dir>/ENQSDK/<DEBUG_LOG_FILE>". Only when that file is found
        // is the level raised to VERBOSE; otherwise LogUtil keeps its current level.
        String logfilePath = String.format("%s/ENQSDK/%s", FileUtil.getExFileDir(_context), ConfigConsts.DEBUG_LOG_FILE);
        if (LogUtil.checkDebugLogFile(logfilePath)) {
            LogUtil.d(TAG, "found log file. logfile path: " + logfilePath);
            LogUtil.setLevel(Log.VERBOSE);
        }
    }

    public String getExFileDir() {
        return FileUtil.getExFileDir(_context);
    }

    public Context getAppContext() {
        return _context;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    public boolean startNetLatencyMonitor(int freq, List<String> ipList, List<String> contentList, LocalTGPACallback callback) {
        // The rules are: freq of at least 100, at most 10 addresses, exactly one content entry per
        // address, and a non-null callback. A null ipList or contentList throws
        // NullPointerException.
        if (freq < 100) {
            LogUtil.e(TAG, "freq must more than 100");
            return false;
        }
        if (ipList.size() > 10) {
            LogUtil.e(TAG, "ipList.size must less than 11");
            return false;
        }
        if (ipList.size() != contentList.size() ) {
            LogUtil.e(TAG, "ipList.size must be the same as contentList.size ");
            return false;
        }
        if (callback == null) {
            LogUtil.e(TAG, "callback is null ");
            return false;
        }

        // The monitor is configured with these arguments first, and the result of its start call
        // is returned.
        NetLatencyMonitor.getInstance().init(freq, ipList,contentList, callback);
        LogUtil.i(TAG, "begin to start NetLatency monitor");
        return NetLatencyMonitor.getInstance().start();
    }

    public boolean stopNetLatencyMonitor() {
        LogUtil.i(TAG, "begin to stop NetLatency monitor");
        // Returns whatever the monitor's stop reports; this manager keeps no monitor state of its
        // own.
        return NetLatencyMonitor.getInstance().stop();
    }
}
