package com.fensavio.transceiver.transceivertool.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task entry of the task cloud's answer, e.g.
 * {"name":"ping","taskID":7,"msg":{"type":"ping","host":"127.0.0.1"}}.
 */
public class TaskConfigSub {
    public String name = "";
    public long taskID = 0;
    public HashMap<String, String> msg = new HashMap<String, String>();

    // Throws when name, taskID or msg is missing or of the wrong kind.
    public void parseJson(JSONObject jsonObj) throws JSONException {
        name = jsonObj.getString("name");
        taskID = jsonObj.getLong("taskID");
        JSONObject msgObj = jsonObj.getJSONObject("msg");
        Iterator<String> it = msgObj.keys();
        while (it.hasNext()) {
            String key = it.next();
            // null values are skipped, as LocalTaskParam does
            if (!msgObj.isNull(key)) {
                msg.put(key, msgObj.getString(key));
            }
        }
    }
}
