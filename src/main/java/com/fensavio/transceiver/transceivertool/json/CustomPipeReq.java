package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the POST to the custom pipe: the caller's params (cmdId and the rest) at the top level,
 * with the SDK's identity, which wins over a param of the same name.
 */
public class CustomPipeReq {
    private HashMap<String, String> params;

    public CustomPipeReq(HashMap<String, String> params) {
        this.params = params;
    }

    // Returns the JSON text, or null when it cannot be built.
    public String generatePostParam() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                root.put(entry.getKey(), entry.getValue());
            }
            JSONObject identity = TaskReq.generateIdentity();
            Iterator<String> it = identity.keys();
            while (it.hasNext()) {
                String key = it.next();
                root.put(key, identity.get(key));
            }
            return root.toString();
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }
    }
}
