package com.fensavio.transceiver.transceivertool.command;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;

import java.util.HashMap;

/**
 * Base of every queued task. TransceiverManager runs executeTask then reportResult on the first
 * task whose status is TODO, DOING or REDO.
 */
public abstract class TNetCommandTask {
    protected String TAG = ConfigConsts.LOG_TAG;
    protected String name = "";
    protected String type = "";
    protected String taskScene = "";
    protected long taskID = 0;
    protected HashMap<String, String> data;    // the task's parameters
    protected HashMap<String, String> result;  // the fields reported through report2Tdm
    // Read by TransceiverManager; SysLogTask also sets it from its own worker thread.
    public volatile int status = TaskStatus.TODO.getKey();
    protected int errorCode = ErrorCode.SUCCESS.getKey();
    protected int executeCount = 0;

    public abstract boolean checkParamValid();

    public abstract void executeTask();

    public abstract void reportResult();
}
