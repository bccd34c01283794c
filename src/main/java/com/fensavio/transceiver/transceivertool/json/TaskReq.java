package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the POST to the task cloud: the SDK's identity and network state plus the scene.
 */
public class TaskReq {
    private String scene;

    public TaskReq(String scene) {
        this.scene = scene;
    }

    /**
     * The identity and state read from TransceiverManager; CustomPipeReq sends the same fields.
     * The network fields are those of the last refreshNetworkInfo.
     */
    static JSONObject generateIdentity() throws JSONException {
        TransceiverManager manager = TransceiverManager.getInstance();
        JSONObject root = new JSONObject();
        root.put("openid", manager.openid);
        root.put("xid", manager.xid);
        root.put("appid", manager.appid);
        root.put("version", manager.getVersion());
        root.put("versionCode", manager.getVersionCode());
        root.put("accessType", manager.netaccesstype);
        root.put("protocol", manager.netprottype);
        return root;
    }

    // Returns the JSON text, or null when it cannot be built.
    public String generatePostParam() {
        try {
            JSONObject root = generateIdentity();
            root.put("scene", scene);
            return root.toString();
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }
    }
}
