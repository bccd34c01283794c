/*
 * Holds a set of feature switches read from a JSON reply and answers, for each feature, whether it
 * is available. parseJson accepts either a wrapper with a "ret" status and a "data" object, or an
 * object that carries "switch" itself; both paths then read the flags from the nested "switch"
 * object. Only keys that are present overwrite a field, so absent keys keep their defaults or
 * values from an earlier parse. Every getter ANDs the master "transceiver" flag with its own flag,
 * so turning the master off disables all features.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {
	/**
	 * Master switch, combined with each feature flag in the getters below.
	 */
	private boolean transceiver = true;
	private boolean transceiverTask = true;
	private boolean transceiverSignalpipe = true;
	private boolean transceiverLocalTask = true;
	private boolean transceiverLocalMonitor = false;
	private boolean transceiverNetChange = false;
	private boolean transceiverLocation = false;
	private boolean transceiverStation = false;
	private boolean transceiverDbm = false;
	private boolean transceiverWifi = false;

	public ControlConfig() {
	}

	/**
	 * Example: transceiver false and transceiverDbm true gives false; both must be true to give
	 * true.
	 */
	public boolean getDbmAvailable() { return transceiver&&transceiverDbm; }
	public boolean getLocalMonitorAvailable() { return transceiver&&transceiverLocalMonitor; }
	public boolean getLocalTaskAvailable() { return transceiver&&transceiverLocalTask; }
	public boolean getLocationAvailable() { return transceiver&&transceiverLocation; }
	public boolean getNetChangeAvailable() { return transceiver&&transceiverNetChange; }
	public boolean getSignalpipeAvailable() { return transceiver&&transceiverSignalpipe; }
	public boolean getStationAvailable() { return transceiver&&transceiverStation; }
	public boolean getTaskAvailable() { return transceiver&&transceiverTask; }
	public boolean getWifiAvailable() { return transceiver&&transceiverWifi; }

	/**
	 * Returns true only when the whole switch object was read. Fields assigned before an exception
	 * keep their new values, so a false result can leave a mix of old and new settings.
	 */
	public boolean parseJson(JSONObject rawJson)
	{
		try {
			JSONObject jsonObject;
			if( rawJson.has("ret") )
			{
				// A nonzero ret, for instance 1, rejects the reply before any field is touched.
				if(rawJson.getInt("ret")!=0)
				{
					return false;
				}
				// The "data" object must itself hold "switch", otherwise the read below throws and
				// the catch returns false.
				jsonObject = rawJson.getJSONObject("data");
			}
			else if( rawJson.has("switch") )
			{
				// "switch":{"transceiver":true,"transceiverTask":true,"transceiverSignalpipe":true,"transceiverLocalTask":true,"transceiverLocalMonitor":false,"transceiverNetChange":false,"transceiverLocation":false,"transceiverStation":false,"transceiverDbm":false,"transceiverWifi":false}
				jsonObject = rawJson;
			}
			else
			{
				LogUtil.e(ConfigConsts.LOG_TAG,"tgpacloud has no ret or switch,parse error");
				return false;
			}
			// Both accepted shapes meet here; a missing "switch" object throws JSONException.
			jsonObject = jsonObject.getJSONObject("switch");
			// A value that getBoolean cannot read as a boolean throws, which ends the parse with
			// false.
			if( jsonObject.has("transceiver") )
				transceiver = jsonObject.getBoolean("transceiver");
			if( jsonObject.has("transceiverTask") )
				transceiverTask = jsonObject.getBoolean("transceiverTask");
			if( jsonObject.has("transceiverSignalpipe") )
				transceiverSignalpipe = jsonObject.getBoolean("transceiverSignalpipe");
			if( jsonObject.has("transceiverLocalTask") )
				transceiverLocalTask = jsonObject.getBoolean("transceiverLocalTask");
			if( jsonObject.has("transceiverLocalMonitor") )
				transceiverLocalMonitor = jsonObject.getBoolean("transceiverLocalMonitor");
			if( jsonObject.has("transceiverNetChange") )
				transceiverNetChange = jsonObject.getBoolean("transceiverNetChange");
			if( jsonObject.has("transceiverLocation") )
				transceiverLocation = jsonObject.getBoolean("transceiverLocation");
			if( jsonObject.has("transceiverStation") )
				transceiverStation = jsonObject.getBoolean("transceiverStation");
			if( jsonObject.has("transceiverDbm") )
				transceiverDbm = jsonObject.getBoolean("transceiverDbm");
			if( jsonObject.has("transceiverWifi") )
				transceiverWifi = jsonObject.getBoolean("transceiverWifi");
			return true;
		} catch (JSONException e) {
			// Any JSON read error is logged and reported as a failed parse.
			LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
			return false;
		}
	}
}
