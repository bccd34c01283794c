package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A task the game runs directly through TransceiverManager.localTaskApi.
 */
public interface ILocalTask {
    // Returns an ErrorCode key; SUCCESS when the params can be used.
    int checkParam(HashMap<String, String> param);

    // Returns an ErrorCode key; the task's result reaches the callback later.
    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);
}
