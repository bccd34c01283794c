/*
 * Carries a local task's type, command, name and string parameter map, and converts it to and from
 * JSON. parseJson fills the fields from an object that must have all four keys; generateJsonStr
 * writes the same keys back, with the map nested as an object.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam
{
	public String type = "";
	public String cmd = "";
	public String name = "";
	/**
	 * parseJson adds to this map and never clears it, so parsing twice into one instance merges
	 * both maps.
	 */
	public HashMap<String,String> param = new HashMap<String,String>();

	static public String generateJsonStr(LocalTaskParam data)
	{
		JSONObject root = new JSONObject();
		try {
			root.put("cmd",data.cmd);
			root.put("type",data.type);
			root.put("name",data.name);
			root.put("param", new JSONObject(data.param));
		} catch (JSONException e) {
			LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
			// Null on failure; callers pass this value along as it is.
			return null;
		}
		return root.toString();
	}

	public LocalTaskParam(){}

	public boolean parseJson(JSONObject jsonObj)
	{
		try
		{
			// A missing key throws; fields assigned before it keep their new values while false is
			// returned.
			type = jsonObj.getString("type");
			cmd = jsonObj.getString("cmd");
			name = jsonObj.getString("name");
			JSONObject paramObj = jsonObj.getJSONObject("param");
			Iterator<String> it = paramObj.keys();
			while (it.hasNext())
			{
				String key = it.next();
				// JSON null values are skipped, so such a key is absent from the map rather than
				// stored.
				if( !paramObj.isNull(key) )
					param.put(key, paramObj.getString(key));
			}
		}
		catch(JSONException e)
		{
			LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
			return false;
		}
		return true;
	}
}
