/*
 * Asks a cloud task server for work and turns its reply into concrete tasks queued on the shared
 * TransceiverManager. executeTask moves the status forward, builds a request body from the task
 * scene, posts it to BASE_URL plus TASK_LOCATION, and hands the reply to queryTaskFromCloud.
 * queryTaskFromCloud parses the reply, records the response code, stores the returned ip as the
 * manager's localIp4, and maps each listed task name to a task class. The outcome goes into the
 * result map. reportResult sends that map once the status has left the waiting and retry states,
 * then marks it uploaded so it is not sent again.
 */
package com.fensavio.transceiver.transceivertool.command.AutoTask;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.DetectNet.BoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.HttpBoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.PingTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.TracertTask;
import com.fensavio.transceiver.transceivertool.command.Pipeline.SignalPipeTask;
import com.fensavio.transceiver.transceivertool.command.SysLog.SysLogTask;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.command.TransferFile.TransferFileTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.TaskConfig;
import com.fensavio.transceiver.transceivertool.json.TaskConfigSub;
import com.fensavio.transceiver.transceivertool.json.TaskReq;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {
    /**
     * Copies the caller's entries into a fresh map, so later changes to that HashMap do not change
     * this task's data.
     */
    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> hashMap, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        data = new HashMap<>();
        data.putAll(hashMap);

        result = new HashMap<>();
        // Preset to an empty string so a report carries the key even when no reply was parsed.
        result.put("response_code", "");
        result.put("taskScene", taskScene);
    }

    /**
     * Returns false and sets errorCode on failure. A null reply gives ERROR_HTTP_RESP_NULL, and
     * any exception while parsing or building tasks gives ERROR_DATA_INIT_PARSE. Tasks queued
     * before the exception stay queued.
     */
    private boolean queryTaskFromCloud(String taskUrl,String reqInfo){
        boolean querySuccess = true;
        TaskConfig taskCfg = new TaskConfig();
        HttpUtil http = new HttpUtil();
        http.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
        http.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
        String requestResult = http.post(taskUrl,reqInfo);
        LogUtil.i(TAG,String.format("taskSvr response:%s",requestResult));
        if (requestResult!=null){
            try {
                JSONObject respData = new JSONObject(requestResult);
                taskCfg.parseJson(respData);
                this.result.put("response_code",String.valueOf(taskCfg.code));
                TransceiverManager.getInstance().localIp4 = taskCfg.ip;

                // Caps how many tasks are created. With a cap of 10, a reply listing 12 tasks
                // yields the first 10, and the other two are dropped without a log line.
                int len = Math.min(taskCfg.task.size(),ConfigConsts.MAX_TASK_NUM);
                List<TaskConfigSub> list = taskCfg.task.subList(0,len);
                for (TaskConfigSub cfg : list) {
                    TNetCommandTask newTask;
                    // Names are matched ignoring case, but the type string passed on is the fixed
                    // lowercase form, so "PING" from the server becomes a PingTask of type "ping".
                    if ((cfg.name.compareToIgnoreCase("log")==0)){
                        newTask = new TransferFileTask(cfg.name,cfg.taskID,"log",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("signal")==0)){
                        newTask = new SignalPipeTask(cfg.name,cfg.taskID,"signal",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("syslog")==0)){
                        newTask = new SysLogTask(cfg.name,cfg.taskID,"syslog",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("ping")==0)){
                        newTask = new PingTask(cfg.name,cfg.taskID,"ping",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("boce")==0)){
                        newTask = new BoceTask(cfg.name,cfg.taskID,"boce",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("httpboce")==0)){
                        newTask = new HttpBoceTask(cfg.name,cfg.taskID,"httpboce",cfg.msg,this.taskScene);
                    }
                    else
                    if ((cfg.name.compareToIgnoreCase("tracert")==0)){
                        newTask = new TracertTask(cfg.name,cfg.taskID,"tracert",cfg.msg,this.taskScene);
                    }
                    else newTask = null;


                    if (newTask!=null){
                        TransceiverManager.getInstance().addTaskList(-1,newTask);
                    }
                    else{
                        // An unknown name is only logged and skipped. querySuccess stays true, so
                        // the whole query still counts as done.
                        LogUtil.i(TAG,String.format("unsupport task type %s",cfg.name));
                    }

                }
            }catch (Exception e){
                querySuccess = false;
                LogUtil.e(TAG,"Parse Remote response Fail!");
                e.printStackTrace();
                errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            }
        }
        else {
            querySuccess = false;
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        }

        return querySuccess;
    }

    @Override
    public boolean checkParamValid() {
        return true;
    }

    @Override
    public void executeTask() {
        // Counts every call, retries included. On the call that goes past MAX_EXECUTE_COUNT, the
        // task is discarded before any network work is done.
        executeCount++;
        if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT){
            LogUtil.e(TAG,String.format(Locale.getDefault(),"Taskid=%d Discard: it has run %d times",taskID,executeCount));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return;
        }

        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()){
            status = TaskStatus.DOING.getKey();
        }
        else
        if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()){
            status = TaskStatus.REDO.getKey();
        }
        else{
            LogUtil.e(TAG,String.format(Locale.getDefault(),"Taskid=%d current status %d can not execute here,so this task is discarded!",taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format(Locale.getDefault(),"taskid=%d status=%d type=%s msg=%s",taskID,status,type, data.toString()));

        boolean prepareOk = checkParamValid();
        if (!prepareOk){
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            return;
        }

        // Network info is refreshed before the request body is generated.
        TransceiverManager.getInstance().refreshNetworkInfo();
        TaskReq taskReq = new TaskReq(taskScene);
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().BASE_URL,ConfigConsts.TASK_LOCATION);
        String reqInfo = taskReq.generatePostParam();
        // A null request body is a final FAILED with no retry. The timing fields below are still
        // filled in.
        if (reqInfo==null){
            status = TaskStatus.FAILED.getKey();
            LogUtil.e(TAG,String.format(Locale.getDefault(),"Taskid=%d Failed,generate request info failed ", taskID));
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        }
        else {
            LogUtil.i(TAG, String.format(Locale.getDefault(), "Taskid=%d  request_info:%s ", taskID,reqInfo));

            boolean ret = queryTaskFromCloud(url,reqInfo);
            if (!ret){
                // Only a null HTTP reply is retried by setting REDO. A reply that could not be
                // parsed ends as FAILED.
                if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()){
                    status = TaskStatus.REDO.getKey();
                    LogUtil.e(TAG, String.format(Locale.getDefault(),"Taskid=%d Failed,response info is null ", taskID));
                }
                else{
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.e(TAG, String.format(Locale.getDefault(),"Taskid=%d Failed,parse response info failed ", taskID));
                }
            }
            else{
                status = TaskStatus.DONE.getKey();
                errorCode  = ErrorCode.SUCCESS.getKey();
            }
        }

        long finishTime = System.currentTimeMillis();
        long processTime = finishTime-startTime;
        LogUtil.i(TAG,String.format(Locale.getDefault(),"process done,cost %dms,errorCode=%d",processTime,errorCode));
        // Read after queueing, so the count includes the tasks just added along with any already
        // in the manager's list.
        result.put("task_num",String.valueOf(TransceiverManager.getInstance().getTaskListSize()));
        // ldns_time is always reported as zero. http_time and event_total_time both carry the full
        // elapsed time of this run.
        result.put("ldns_time",String.valueOf(0L));
        result.put("http_time",String.valueOf(processTime));
        result.put("event_code",String.valueOf(errorCode));
        result.put("event_total_time",String.valueOf(processTime));
        // Stamped whenever execution reaches this point, success or not. The early returns for
        // discard, unsupported status and invalid parameters skip this stamp and the result fields
        // above.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG,"report status="+status);
        // Nothing is sent while the task is waiting or retrying, or after it has been uploaded. A
        // DONE, FAILED or DISCARD task reports once, and setting UPLOAD afterwards stops repeat
        // reports.
        if (status == TaskStatus.UPLOAD.getKey()
        || status == TaskStatus.REDO.getKey()
        || status == TaskStatus.DOING.getKey()
        || status == TaskStatus.TODO.getKey()){
            return;
        }
        ReportBase.getInstance().report2Tdm(type,result);
        status = TaskStatus.UPLOAD.getKey();
    }
}
