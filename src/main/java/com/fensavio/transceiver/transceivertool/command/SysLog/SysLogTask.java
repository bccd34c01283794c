/*
 * Captures Android logcat output for a set of requested log buffers over a bounded time, zips the
 * captured files, uploads the archive and reports the outcome. executeTask checks the parameters
 * and creates a per-task log folder and a shared zip folder. It builds one LogcatThread per
 * distinct buffer type from type_filter and starts a worker thread that runs startLogCatThread,
 * uploadFiles and reportResult in that order. The calling thread meanwhile waits up to 5 s for
 * every logcat thread to enter run(). The logcat threads share logCatDirPath, data, resultBuffer
 * and the completion latch with the task, and stop() interrupts them and empties threadMap.
 */
package com.fensavio.transceiver.transceivertool.command.SysLog;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.DateUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SysLogTask extends TNetCommandTask {
    /**
     * Valid type_filter prefixes, matched by valueOf, which is case-sensitive, so "radio" works
     * and "Radio" does not; base means logcat's default buffers, with no -b option.
     */
    private enum LogCatType{
        base("base"),radio("radio"),system("system"),events("events"),main("main");

        private String value;
        LogCatType(String value){
            this.value=value;
        }
        public String getValue(){
            return this.value;
        }
        public void setValue(String value){
            this.value=value;
        }

    }
    /**
     * Resolved under the app's external files folder: each task logs into a subfolder named by its
     * taskID, and archives go to a shared zipFiles/ subfolder.
     */
    private static final String logCatDir = "/ENQSDK/logcat/";
    /**
     * Unit is megabytes: LogcatThread multiplies max_size by 1024*1024, so this caps each captured
     * file at 1024 MB, and checkParamValid clamps max_size into 1..1024.
     */
    private static final long maxFileSize = 1024L;
    /**
     * Sized to the thread count in startLogCatThread and counted down as each LogcatThread
     * finishes, so the worker can wait for every capture to end.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Counted down as each LogcatThread enters run(); executeTask's finally block waits on it to
     * learn whether all threads started.
     */
    private CountDownLatch countDownLatchAfterCreateThread = null;
    private String logCatDirPath = "";
    private String logCatZipPath = "";
    /**
     * Keyed by the buffer name, so each buffer type gets at most one capture thread.
     */
    private Map<String, LogcatThread> threadMap;
    private Thread executeThread = null;
    /**
     * A StringBuffer because several logcat threads append to it at once; it collects entries such
     * as "radio:done;main:failed;".
     */
    private StringBuffer resultBuffer = new StringBuffer();
    private String zipFilePath = "";

    /**
     * Every result key is pre-filled with an empty string, so a report always carries the full key
     * set even when the run stops early; the given data is copied into a new map that
     * checkParamValid later fills with defaults.
     */
    public SysLogTask(String name, long taskID, String type, Map<String, String> data,String taskScene) {
        this.taskScene =taskScene;
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(data);
        this.threadMap = new HashMap<>();
        this.result.put("taskid", String.valueOf(taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("network_type", "");
        this.result.put("client_addr", "");
        this.result.put("type_filter", "");
        this.result.put("duration", "");
        this.result.put("threads_result", "");
        this.result.put("threads_status", "");
        this.result.put("exec_time", "");
        this.result.put("filename", "");
        this.result.put("filesize", "");
        this.result.put("client_path", "");
        this.result.put("server_path", "");
        this.result.put("upload_time", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    /**
     * Parses type_filter as ";"-separated "type:tag" items. For example, "radio:RIL;main:" builds
     * a radio thread filtered to tag RIL and an unfiltered main thread. Unknown types make valueOf
     * throw, and repeated types are skipped; both are logged. It must run after logCatDirPath is
     * set, because the LogcatThread constructor reads it. It returns ERROR_PARAM_REQ_INVALID when
     * no thread was built.
     */
    private int initLogCatThread() {
        String logCatFilterPrefix = data.get("type_filter");
        String[] logCatFilters=logCatFilterPrefix.split(";");
        for(String logCatFilterItem:logCatFilters){
            String[] logCatFilter=logCatFilterItem.split(":");
            String type=logCatFilter[0].trim();
            // split drops trailing empty strings, so the default "base:" yields just ["base"] and
            // an empty filter.
            String filter=(logCatFilter.length>1?logCatFilter[1].trim():"");
            try {
                LogCatType logCatType=LogCatType.valueOf(type);
                if(threadMap.containsKey(logCatType.getValue())){
                    LogUtil.i(TAG,String.format("type[%s]已存在",logCatType.getValue()));
                    continue;
                }
                LogcatThread logcatThread=new LogcatThread(filter,logCatType);
                // Daemon threads do not keep the process alive if capture is still running at
                // exit.
                logcatThread.setDaemon(true);
                logcatThread.setName(String.format("enq_log_%s_thread",logCatType.getValue()));
                threadMap.put(logCatType.getValue(),logcatThread);
            }catch (Exception ex){
                LogUtil.e(TAG,String.format("日志类型[%s]不存在",logCatFilterItem));
            }
        }
        if (threadMap.size() < 1) {
            return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 启动Logcat线程执行并阻塞
     * @return
     */
    private int startLogCatThread(){
        // The latch is made before any thread starts, so no countDown happens on an older latch.
        if(countDownLatch!=null){countDownLatch=null;}
        countDownLatch=new CountDownLatch(threadMap.size());
        long start=System.currentTimeMillis();
        try {
            for(LogcatThread logcatThread:threadMap.values()){
                LogUtil.i(TAG,String.format("线程[%s]启动",logcatThread.getName()));
                logcatThread.start();
            }
            // Already clamped to 1..3600 seconds by checkParamValid.
            int timeOutSecond=Integer.parseInt(data.get("duration"));
            // Returns true early only if every thread ended by itself, for example each one
            // reaching max_size or failing to create its file.
            boolean isAllThreadDone=countDownLatch.await(timeOutSecond, TimeUnit.SECONDS);
            if(isAllThreadDone) {
                LogUtil.w(TAG,"所有子线程已停止");
            }else{
                LogUtil.i(TAG,"达到执行超时时间，主动停止子线程");
                // stop() interrupts the threads and empties threadMap without waiting for them,
                // so their ends are awaited here before the files are zipped.
                stop();
                countDownLatch.await(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            LogUtil.i(TAG,"收到中断信号");
            stop();
        }
        long end=System.currentTimeMillis();
        long totalTime=end-start;
        // Milliseconds from starting the threads until the waits above returned.
        result.put("exec_time", String.valueOf(totalTime));
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 压缩文件
     * @return
     */
    private boolean zipFiles(){
        // Both folders must exist. The archive name is destName appended to the zip folder, and
        // zipFilePath is set only after the path check passes. The whole per-task log folder is
        // compressed into it.
        File logCatClientPathDir=new File(logCatDirPath);
        File logCatZipPathDir=new File(logCatZipPath);
        if(!logCatClientPathDir.exists()||!logCatZipPathDir.exists()){return false;}
        String destName=data.get("destName");
        String targetPath=logCatZipPath+destName;
        // A destName such as "../x.zip" that resolves outside the zip folder is rejected, and the
        // upload then fails with ERROR_SYSTEM_IO.
        if(!isInsideDir(logCatZipPathDir,new File(targetPath))){
            LogUtil.e(TAG,String.format("压缩文件路径[%s]无效",targetPath));
            return false;
        }
        zipFilePath=targetPath;
        boolean isCompressSuccess= FileUtil.compress(logCatDirPath,zipFilePath);
        return isCompressSuccess;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. A separator is
     * appended to the base, so "/d/zipFilesX/a" does not count as inside "/d/zipFiles". Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file){
        try {
            String base=baseDir.getCanonicalPath();
            String target=file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator)?base:base+File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * 校验创建对象所需参数是否有效
     *
     * @return
     */
    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        }
        if (!this.data.containsKey("authCode") || this.data.get("authCode") == null || this.data.get("authCode").length() < 1) {
            return false;
        }
        if (!this.data.containsKey("url") || this.data.get("url") == null || this.data.get("url").length() < 1) {
            return false;
        }
        if (!this.data.containsKey("destName") || this.data.get("destName") == null || this.data.get("destName").length() < 1) {
            return false;
        }
        if (!this.data.containsKey("method") || this.data.get("method") == null || this.data.get("method").length() < 1) {
            this.data.put("method", "tdm-binary");
        }
        if (!this.data.containsKey("type_filter") || this.data.get("type_filter") == null || this.data.get("type_filter").length() < 1) {
            // The default builds a single unfiltered capture of the base buffers.
            this.data.put("type_filter", "base:" );
        }
        if (!this.data.containsKey("duration") || this.data.get("duration") == null || this.data.get("duration").length() < 1) {
            this.data.put("duration", "3600");
        }
        if (!this.data.containsKey("max_size") || this.data.get("max_size") == null || this.data.get("max_size").length() < 1) {
            this.data.put("max_size", String.valueOf(maxFileSize));
        }
        long maxSize=Long.parseLong(this.data.get("max_size"));
        if(maxSize<1||maxSize>maxFileSize){
            this.data.put("max_size",String.valueOf(maxFileSize));
        }
        int durationTime=Integer.parseInt(this.data.get("duration"));
        if(durationTime>3600||durationTime<1){
            this.data.put("duration", String.valueOf(3600));
        }
        if(!this.data.containsKey("sensitiveInfo")||this.data.get("sensitiveInfo")==null){
            this.data.put("sensitiveInfo","");
        }
        return true;
    }

    @Override
    public void executeTask() {
        long totalTimeStart=System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!",
                    this.taskID, status));
            status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", this.taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
                this.taskID, this.taskID, this.name, this.type, this.data.toString()));
        try {
            // The count includes the current attempt, so the run is discarded once it goes past
            // MAX_EXECUTE_COUNT.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", this.taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckParamValid fail", this.taskID));
                status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Refreshed first so that netaccesstype and localIp4 read below are current.
            TransceiverManager.getInstance().refreshNetworkInfo();
            result.put("duration", data.get("duration"));
            result.put("type_filter", data.get("type_filter"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            String storRootDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) ;
            //创建本地日志文件路径
            logCatDirPath = storRootDir + logCatDir + this.taskID;
            if (!FileUtil.createDirs(logCatDirPath)) {
                LogUtil.e(TAG, "创建任务日志文件夹失败: " + logCatDirPath);
                status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            logCatZipPath = storRootDir + logCatDir + "zipFiles/";
            if (!FileUtil.createDirs(logCatZipPath)) {
                LogUtil.e(TAG, "创建任务日志压缩包文件夹失败: " + logCatZipPath);
                status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            //初始化 日志执行线程
            this.errorCode = initLogCatThread();
            if(this.errorCode != ErrorCode.SUCCESS.getKey()){
                status=TaskStatus.FAILED.getKey();
                LogUtil.i(TAG,"执行失败");
                return;
            }
            // Created only when null, sized to the number of threads built at this point.
            if (countDownLatchAfterCreateThread == null) {
                countDownLatchAfterCreateThread = new CountDownLatch(threadMap.size());
            }
            // The worker is created at most once per task object, so a later REDO call does not
            // start a second capture or upload.
            if(executeThread==null) {
                executeThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        //启动日志线程,开始采集数据
                        errorCode = startLogCatThread();
                        if (errorCode == ErrorCode.SUCCESS.getKey()) {
                            status = TaskStatus.DONE.getKey();
                            LogUtil.i(TAG, "logcat线程执行完成");
                        }else{
                            status = TaskStatus.FAILED.getKey();
                            LogUtil.i(TAG, "logcat线程执行失败");
                        }

                        //上传日志
                        errorCode = uploadFiles();
                        if (errorCode == ErrorCode.SUCCESS.getKey()) {
                            status = TaskStatus.DONE.getKey();
                            LogUtil.i(TAG, "logcat上传日志完成");
                            // These fields are filled only when the upload succeeds and otherwise
                            // stay empty.
                            result.put("filename", data.get("logPath"));
                            result.put("filesize", String.valueOf(FileUtil.getFileSize(zipFilePath)));
                            result.put("client_path", zipFilePath);
                            result.put("server_path", data.get("destName"));
                            result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
                        }else{
                            status = TaskStatus.FAILED.getKey();
                            LogUtil.i(TAG, "logcat上传日志失败");
                        }
                        // Overwrites the "created" or "failed" value set by executeTask, then
                        // sends the report from the worker thread.
                        result.put("threads_status", "done");
                        result.put("threads_result", resultBuffer.toString());
                        reportResult();
                    }
                };
                executeThread.start();
            }
        } catch (Exception ex) {
            status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("Taskid=%d Fail:\n%s", taskID, ex.toString()));
        } finally {
            try {
                // This waits up to 5 s for every logcat thread to enter run(). Success here marks
                // the task DONE with threads_status "created"; the worker thread later overwrites
                // status, errorCode and threads_status and does the reporting. A run that returned
                // before the threads were made keeps its own status and code.
                if (countDownLatchAfterCreateThread != null && countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS)) {
                    LogUtil.i(TAG, "所有子线程已创建");
                    status = TaskStatus.DONE.getKey();
                    this.errorCode = ErrorCode.SUCCESS.getKey();
                    result.put("threads_status", "created");
                } else if (countDownLatchAfterCreateThread != null) {
                    LogUtil.w(TAG, "达到等待超时时间，可能创建子线程失败");
                    status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
                    result.put("threads_status", "failed");
                }
            } catch (InterruptedException interruptedException) {
                LogUtil.i(TAG, "收到中断信号");
                stop();
            }
            LogUtil.i(TAG, String.format("Taskid=%d End ", this.taskID));
            // event_code and event_total_time describe only this synchronous call, up to the
            // thread-start wait; the worker does not update them.
            result.put("event_code", String.valueOf(this.errorCode));
            long totalTimeEnd=System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(totalTimeEnd-totalTimeStart));

        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey() && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    /**
     * 主动停止所有线程
     */
    public void stop(){
        // Interrupting only sets each thread's flag or breaks its timed wait; LogcatThread checks
        // for both. Clearing the map makes any later stop() a no-op.
        if(threadMap.size()<1){return;}
        for(Thread logcatThread:threadMap.values()){
            if(logcatThread!=null){
                logcatThread.interrupt();
            }
        }
        threadMap.clear();
    }

    /**
     * 上传文件
     */
    public int uploadFiles(){
        // The archive is built first; destName doubles as the remote path, and the upload's return
        // code is passed back unchanged.
        boolean isZip=zipFiles();
        if(!isZip){
            LogUtil.e(TAG,"生成压缩文件失败");
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        String remotePath=data.get("destName");
        String authCode=data.get("authCode");
        String method=data.get("method");

        return ReportBase.getInstance().upload2Tdm(zipFilePath, remotePath, data.get("url"),authCode,method);
    }

    /**
     * Builds its logcat commands in the constructor. A radio thread with filter RIL runs
     * "/system/bin/logcat -b radio -s RIL", and a base thread with no filter runs plain
     * "/system/bin/logcat". A separate "logcat -c" runs before capture.
     */
    private class LogcatThread extends Thread{
        private LogCatType type;
        private String filter;
        List<String> logCmdList=new ArrayList<>();
        List<String> logClearCmdList=new ArrayList<>();
        String logcatPath = "";
        private final Object lockObject=new Object();

        LogcatThread(String filter,LogCatType type){
            this.type=type;
            this.filter=filter;
            logCmdList.add("/system/bin/logcat");
            if(type!=LogCatType.base) {
                logCmdList.add("-b");
                logCmdList.add(type.getValue());
            }
            if(filter!=null&&!filter.isEmpty()) {
                logCmdList.add("-s");
                logCmdList.add(filter);
            }
            logClearCmdList.add("/system/bin/logcat");
            logClearCmdList.add("-c");
            // Gives, for example, "<task folder>/logcat_radio.log"; the path stays empty if the
            // task folder was not yet known.
            if (logCatDirPath.length() > 0) {
                logcatPath = String.format("%s/logcat_%s.log", logCatDirPath, type.getValue());
            }
        }
        @Override
        public void run(){
            super.run();
            // Counted down before any work, so executeTask's startup wait ends as soon as run()
            // begins, not when capture starts.
            if(countDownLatchAfterCreateThread!=null){ countDownLatchAfterCreateThread.countDown(); }
            LogUtil.i(TAG,String.format("日志线程[%s]开始执行[type=%s][filter=%s]",this.getName(),type.getValue(),this.filter));
            //文件预处理
            if(!FileUtil.deleteFile(logcatPath)){
                LogUtil.e(TAG,String.format("删除文件[%s]失败",logcatPath));
            }
            File logcatFile = new File(logcatPath);
            if(logcatFile.exists()){
                if(!logcatFile.delete()){
                    LogUtil.e(TAG,String.format("删除文件[%s]失败",logcatPath));
                }
            }
            FileOutputStream fos = null;
            Process process = null;
            InputStream is = null;
            ProcessBuilder processBuilder= new ProcessBuilder();
            try {
                if (!logcatFile.createNewFile()) {
                    LogUtil.e(TAG, String.format("创建文件[%s]失败", logcatPath));
                    resultBuffer.append(String.format("%s:failed;",type.getValue()));
                }else{
                    LogUtil.i(TAG, String.format("创建文件[%s]成功", logcatPath));
                    LogUtil.i(TAG,String.format("开始采集[%s]日志",type.getValue()));
                    fos = new FileOutputStream(logcatFile,true);
                    //清除缓存待重新记录
                    Process processClear = processBuilder.command(logClearCmdList).start();
                    processClear.waitFor();
                    processClear.destroy();

                    process = processBuilder.command(logCmdList).start();
                    is = process.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String logInfo = "";
                    // Megabytes to bytes, for example 1024 gives 1073741824. A bad value throws
                    // NumberFormatException, which is caught below as a failure.
                    long maxLogSize=Long.parseLong(data.get("max_size"))*1024*1024;
                    long curWriteSize=0;
                    boolean isNotOverMaxSize=true;
                    do {
                        // readLine is called only when the reader is ready, so the loop does not
                        // block on an idle logcat and still sees interrupts. The size check comes
                        // after each write, so a file can overshoot the limit by its last line.
                        while(!isInterrupted()&&isNotOverMaxSize && br!=null&&br.ready() && (logInfo = br.readLine()) != null) {
                            logInfo = String.format("%s\n",logInfo);
                            fos.write(logInfo.getBytes());
                            curWriteSize+=logInfo.getBytes().length;
                            if(curWriteSize>=maxLogSize){
                                isNotOverMaxSize=false;
                            }
                        }
                        // With no data ready, the thread pauses up to 300 ms on its private lock.
                        // Nothing notifies it, so this acts as a timed sleep, and an interrupt
                        // during it throws InterruptedException.
                        if(isNotOverMaxSize&&(br==null||!br.ready())){
                            synchronized (lockObject) {
                                lockObject.wait(300);
                            }
                        }
                    } while (!isInterrupted()&&isNotOverMaxSize);
                    LogUtil.i(TAG,String.format("停止采集[%s]日志",type.getValue()));
                    // Reached when the size limit is hit or the interrupt flag is seen in a loop
                    // check; an interrupt that lands during the wait records failed instead.
                    resultBuffer.append(String.format("%s:done;",type.getValue()));
                }
            } catch (IOException e) {
                LogUtil.e(TAG,String.format("创建文件[%s]失败",logcatPath));
                resultBuffer.append(String.format("%s:failed;",type.getValue()));
            } catch (InterruptedException e) {
                LogUtil.e(TAG,String.format("线程[%s]被中断",this.getName()));
                resultBuffer.append(String.format("%s:failed;", type.getValue()));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG,String.format("线程[%s]获取最大值失败",this.getName()));
                resultBuffer.append(String.format("%s:failed;",type.getValue()));
            } finally {
                // Runs on every path, so the logcat process is destroyed and the file closed
                // before the thread signals it is finished.
                if(is!=null){
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if(process!=null){
                    process.destroy();
                }
                if(fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            LogUtil.i(TAG,String.format("日志线程[%s]结束执行[type=%s][filter=%s]",this.getName(),type.getValue(),this.filter));
            // Counted down only after the file is closed, so the zip step in uploadFiles reads
            // complete files; the latch is null if run() starts before startLogCatThread creates
            // it.
            if(countDownLatch != null) {
                countDownLatch.countDown();
            }

        }
    }
}
