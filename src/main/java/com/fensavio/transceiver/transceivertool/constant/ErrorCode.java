package com.fensavio.transceiver.transceivertool.constant;

/**
 * Result codes of the tasks and local tasks. SUCCESS is 0; every other code is a failure.
 */
public enum ErrorCode {
    SUCCESS(0),
    // parameters
    ERROR_PARAM_REQ_INVALID(1001),
    ERROR_PARAM_TASK_INVALID(1002),
    // init and config
    ERROR_DATA_INIT_INVALID(1101),
    ERROR_DATA_INIT_PARSE(1102),
    ERROR_CONFIG_FUNC_CLOSE(1201),
    // network
    ERROR_HTTP_RESP_NULL(2001),
    ERROR_AUTH_DECRYPT(2101),
    ERROR_NETSTACK_UNSUPPORT(2201),
    ERROR_OSVERSION_UNSUPPORT(2202),
    // task flow
    ERROR_STATUS_UNSUPPORT(3001),
    ERROR_TASK_OVER_MAXIMUM(3002),
    ERROR_TASK_FAIL_UNKNOWN(3003),
    // processes and commands
    ERROR_PROCESS_NO_CMD(4001),
    ERROR_PROCESS_EXECUTE_READ(4002),
    ERROR_PROCESS_EXECUTE_TIMEOUT(4003),
    // files
    ERROR_SYSTEM_IO(5001),
    ERROR_SYSTEM_NO_FILE(5002),
    ERROR_SYSTEM_FILE_SIZE(5003),
    ERROR_SYSTEM_FILELIST_EMPTY(5004),
    ERROR_SYSTEM_COMPRESS(5005),
    ERROR_PRIVATE_FILE(5006);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    // The key as text, e.g. "4001".
    public String getKeyStr() {
        return String.valueOf(key);
    }
}
