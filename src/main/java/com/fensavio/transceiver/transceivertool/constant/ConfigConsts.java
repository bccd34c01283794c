package com.fensavio.transceiver.transceivertool.constant;

/**
 * Constants of the SDK. Times are in milliseconds, sizes in bytes unless noted.
 */
public class ConfigConsts {
    public static final String VERSION = "1.0.0";
    public static final int VERSIONCODE = 1;
    public static final String LOG_TAG = "Transceiver";

    // paths on the task cloud, after https://BASE_URL/
    public static final String TASK_LOCATION = "v1/task";
    public static final String CUSTOMPIPE_LOCATION = "v1/custompipe";

    // source id under which ReportBase hands events to TDataMaster
    public static final int TDM_SRC_ID = 1001;

    public static final int MAX_HTTPSTIME = 10000;
    public static final int MAX_HTTPTIME = 5000;
    // reply timeout of the UDP/TCP probes of the boce task
    public static final int SOCKET_RECV_TIMEOUT = 1000;

    // task queue
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final int MAX_TASKLIST_SIZE = 100;
    public static final int MAX_TASK_NUM = 20;
    public static final long MIN_QUERY_TASKCLOUD_INTERVAL = 60000L;

    // ping, tracert and boce defaults
    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_DURATION = 20;  // seconds
    public static final int DEFAULT_PING_SIZE = 16;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_TRACERT_METHOD = 1;

    // httpboce: largest range asked for
    public static final int MAX_RANGE_SIZE = 1048576;

    // signal task runs from this API level on
    public static final int MIN_OSVERSON = 21;
    public static final String SDK_OPEN_LOG = "sdk_open_log";
    public static final String SDK_CLOSE_LOG = "sdk_close_log";
    public static final String DEBUG_LOG_FILE = "enqsdk_debug.log";

    // log upload
    public static final int FILE_DEFAUT_MAXNUM = 5;
    public static final int FILE_DEFAUT_MAXSIZE = 10 * 1024 * 1024;
    public static final long FILE_COMPRESS_MAXSIZE = 10L * 1024 * 1024;
    public static final String COS_DEFAULT_BUCKET = "enqsdk-log";
}
