/*
 * Runs a custom pipe local task by posting its parameters to a fixed HTTPS path on a background
 * thread. checkParam requires an initialised manager and a cmdId; exceuteLocalTask runs it and, if
 * it passes, starts the worker and returns at once. The worker builds the body with CustomPipeReq
 * and posts it with HttpUtil. Its finally block uses the error code, message and response
 * collected so far to notify the callback with a JSON string and then report through ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.CustomPipeReq;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {

    @Override
    public int checkParam(HashMap<String, String> param) {
        // Overwritten on every branch below; this starting value is never returned.
        ErrorCode result = ErrorCode.ERROR_TASK_FAIL_UNKNOWN;
        do {
            // Checked first, so an uninitialised manager yields the init error even when cmdId is
            // also missing.
            if(TransceiverManager.getInstance().getAppContext()==null)
            {
                LogUtil.e(ConfigConsts.LOG_TAG,"please init first");
                result =  ErrorCode.ERROR_DATA_INIT_INVALID;
            }
            else if( param.get("cmdId")==null || param.get("cmdId").length()<2 )
            {
                LogUtil.e(ConfigConsts.LOG_TAG,"no cmdId");
                result =  ErrorCode.ERROR_PARAM_TASK_INVALID;
            }
            else
                result =  ErrorCode.SUCCESS;
        } while(false);

        return result.getKey();
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
        // Validation is synchronous; on failure no thread starts and the callback is never
        // invoked.
        int checkParamResult = this.checkParam(rawData.param);
        if(checkParamResult!=ErrorCode.SUCCESS.getKey())
            return checkParamResult;

        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().BASE_URL, ConfigConsts.CUSTOMPIPE_LOCATION);
        AsyncTask taskthread = new AsyncTask(urlPath,rawData,uuid,customPipeCallback);
        // A new thread per call; SUCCESS here only means the task was started, not that the
        // request succeeded.
        new Thread(taskthread).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Static, so it holds no reference to the outer CustomPipe; all state comes through the
     * constructor.
     */
    private static class AsyncTask implements Runnable
    {
        private VmpCallback _customPipeCallback;
        private String _urlPath;
        private LocalTaskParam _rawData;
        private String _uuid;

        AsyncTask(String urlPath,LocalTaskParam rawData,String uuid,VmpCallback customPipeCallback)
        {
            _urlPath = urlPath;
            _rawData = rawData;
            _uuid = uuid;
            this._customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            JSONObject reportTdmParam = new JSONObject();
            JSONObject localTaskApi = new JSONObject();
            // Stays SUCCESS only if a body was built, a response came back and nothing threw.
            int errCode = ErrorCode.SUCCESS.getKey();
            String errMsg = "";
            String response = null;
            // Taken before the network refresh, so executeTime covers the refresh, the request and
            // the callback.
            long start_time = System.currentTimeMillis();
            String execute_result = "";
            try {
                // Each break leaves this single pass with errCode and errMsg set, then the finally
                // block reports.
                do {
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    // 获取请求参数数据
                    String requestData = new CustomPipeReq(_rawData.param).generatePostParam();
                    // A null body ends the task without any HTTP request.
                    if(requestData==null)
                    {
                        LogUtil.e(ConfigConsts.LOG_TAG,"generate requestData failed");
                        errCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                        errMsg = "generate requestData failed";
                        break;
                    }

                    // 进行请求
                    HttpUtil httpUtil = new HttpUtil();
                    // Connect and read timeouts use two different constants.
                    httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
                    httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPTIME);
                    response = httpUtil.post(_urlPath,requestData);
                    // With response null, JSONObject.put below drops the "data" key from the
                    // callback JSON.
                    if(response==null)
                    {
                        errCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        errMsg = "no response from remote svr";
                        LogUtil.i(ConfigConsts.LOG_TAG, "response:null");
                        break;
                    }
                    // Only set on success; failed runs report an empty executeResult.
                    execute_result = response;
                    LogUtil.i(ConfigConsts.LOG_TAG,String.format("response:%s",response));
                }while (false);
            }
            catch(Exception e)
            {
                // Any exception, including runtime ones, maps to the unknown failure code with its
                // text as the message.
                errCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s", e.toString()));
            }
            finally
            {
                // the result is reported even when an error escapes the request
                try
                {
                    // Callback shape is {"localTaskApi":{code,msg,param,data,cmd}}, where param is
                    // the task as a JSON string, not a nested object.
                    localTaskApi.put("code",errCode);
                    localTaskApi.put("msg",errMsg);
                    localTaskApi.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    localTaskApi.put("data",response);
                    localTaskApi.put("cmd",_rawData.cmd);
                    reportTdmParam.put("localTaskApi",localTaskApi);


                    // The callback is optional. Since it shares this try with the report, an
                    // exception from it skips the report.
                    if(_customPipeCallback!=null)
                        _customPipeCallback.notifySystemInfo(reportTdmParam.toString());

                    // Measured after the callback returns, so a slow callback inflates
                    // executeTime.
                    long execute_time = System.currentTimeMillis()-start_time;

                    HashMap<String, String> reportTdmParamNew = new HashMap<String, String>();
                    reportTdmParamNew.put("type", _rawData.type);
                    reportTdmParamNew.put("cmd", _rawData.cmd);
                    reportTdmParamNew.put("name", _rawData.name);
                    reportTdmParamNew.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    reportTdmParamNew.put("taskUuid", _uuid);
                    // Always sent empty.
                    reportTdmParamNew.put("invokeCode", "");
                    reportTdmParamNew.put("executeCode", String.valueOf(errCode));
                    reportTdmParamNew.put("executeTime", String.valueOf(execute_time));
                    reportTdmParamNew.put("executeResult", execute_result);

                    // Sent for failed runs too, with executeCode carrying the error code.
                    ReportBase.getInstance().report2Tdm("localTaskApi", reportTdmParamNew);
                }
                catch(Exception e)
                {
                    // Errors while building or sending the result are only logged; the caller is
                    // not told.
                    LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
