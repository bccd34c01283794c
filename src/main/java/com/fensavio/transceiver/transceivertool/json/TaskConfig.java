/*
 * Parses the task cloud's answer into code, ip and a freshly built list of TaskConfigSub. Each
 * entry is parsed in array order by its own parseJson, and any missing or mistyped field throws
 * JSONException.
 */
package com.fensavio.transceiver.transceivertool.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task cloud's answer: {"code":0,"ip":"<caller's address>","task":[...TaskConfigSub...]}.
 */
public class TaskConfig {
    /**
     * Stays -1 until an answer has been parsed.
     */
    public int code = -1;
    public String ip = "";
    public List<TaskConfigSub> task = new ArrayList<TaskConfigSub>();

    // Throws on a malformed answer; AutoInitTask turns that into ERROR_DATA_INIT_PARSE.
    public void parseJson(JSONObject jsonObj) throws JSONException {
        code = jsonObj.getInt("code");
        ip = jsonObj.getString("ip");
        JSONArray taskArray = jsonObj.getJSONArray("task");
        // Replaced rather than cleared, so parsing again never appends. If an entry throws, code
        // and ip are already set and task holds only the entries parsed before it.
        task = new ArrayList<TaskConfigSub>();
        for (int i = 0; i < taskArray.length(); i++) {
            TaskConfigSub sub = new TaskConfigSub();
            sub.parseJson(taskArray.getJSONObject(i));
            task.add(sub);
        }
    }
}
