/*
 * Runs one log-upload task: it checks the request parameters, confines the requested path to the
 * game's external files directory, and lists the target file or directory newest first. When
 * several files are found it queues one child task per file, each with its own auth code and
 * numbered destination name. When one file is found it zips it under ENQSDK/zipfiles, checks both
 * sizes and uploads the zip through ReportBase. executeTask writes the shared status, errorCode
 * and result fields, and reportResult later sends result once status has reached a final state.
 */
package com.fensavio.transceiver.transceivertool.command.TransferFile;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferFileTask extends TNetCommandTask {
  public TransferFileTask(String name, long taskid, String type, Map<String, String> data, String taskScene) {
    this.name = name;
    this.taskScene = taskScene;
    this.taskID = taskid;
    this.type = type;

    // result is pre-filled with every reported key, so a report sent after an early failure still
    // carries the full key set, with empty strings for fields never reached.
    this.result = new HashMap<String, String>();
    // The caller's map is copied, so the defaults that checkParamValid writes into data stay
    // within this task.
    this.data = new HashMap<>();
    this.data.putAll(data);
    //预置默认值
    this.result.put("taskScene", this.taskScene);
    this.result.put("taskid", String.valueOf(taskid));
    // Each task draws a fresh event id, so child tasks queued by executeTask report under ids of
    // their own even though they share taskID.
    this.result.put("event_id", CosSigUtil.getUUID());
    this.result.put("event_type", name);
    this.result.put("network_type", "");
    this.result.put("client_addr", "");
    this.result.put("filename", "");
    this.result.put("filesize", "");
    this.result.put("client_path", "");
    this.result.put("server_path", "");
    this.result.put("upload_time", "");
    this.result.put("event_code", "");
    this.result.put("event_total_time", "");
  }

  private boolean checkFileGDPR(String logPath) throws IOException {

    // Both values come from the manager; if either is null or empty the path check fails and the
    // task ends with ERROR_PRIVATE_FILE.
    String extFilePath = TransceiverManager.getInstance().getExFileDir();
    String gamePackage = TransceiverManager.getInstance().getGamePackageName();

    if (extFilePath == null || extFilePath.length() == 0 || gamePackage == null || gamePackage.length() == 0)
      return false;

    // Any path holding ".." is refused outright, so a relative path cannot climb out of the game
    // directory once executeTask prefixes it.
    if (logPath.contains(".."))
      return false;

    // an absolute path must lie inside the game's files dir, as a relative one does
    return !logPath.startsWith("/") || isInsideDir(new File(extFilePath), logPath);

  }

  private boolean checkFileSize(long fileSize, long maxSize) {
    // Zero bytes is rejected as well as anything over the limit; with maxSize 100, a size of 100
    // passes and a size of 0 fails.
    return fileSize <= maxSize && fileSize != 0;
  }

  private boolean isInsideDir(File dir, String childPath) throws IOException {
    // Canonical paths resolve "." segments and symlinks, so a link pointing outside the directory
    // is judged by its real target.
    String base = dir.getCanonicalPath();
    String target = new File(childPath).getCanonicalPath();
    // The separator is appended before the prefix test so that a sibling such as "/data/files2"
    // does not count as inside "/data/files".
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  private int compressFile(ArrayList<UploadFileInfo> srcFileList, String zipFilePath, int maxFileNum) {

    int ret = ErrorCode.SUCCESS.getKey();
    File zipFile = new File(zipFilePath);
    ZipOutputStream zipOut = null;
    FileInputStream is = null;

    try {
      // The zip is created or truncated before any source file is read, so a failure part-way can
      // leave a partial archive at zipFilePath.
      zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

      int cnt = 0;
      for (UploadFileInfo fileInfo : srcFileList) {
        is = new FileInputStream(fileInfo.fileHandle);
        // Entries take only the file's base name; ZipOutputStream throws a ZipException, an
        // IOException, on a repeated entry name, which this method returns as ERROR_SYSTEM_IO.
        zipOut.putNextEntry(new ZipEntry(fileInfo.fileHandle.getName()));

        // 数据压缩
        int temp = 0;
        byte[] buf = new byte[1024];
        while ((temp = is.read(buf)) != -1) {
          zipOut.write(buf, 0, temp);
        }

        is.close();
        cnt++;

        // At most maxFileNum files are written, counted after each finished entry; with maxFileNum
        // 1 only the first, newest file goes in.
        if (cnt >= maxFileNum)
          break;
      }

      zipOut.close();
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught first because it is a subclass of IOException and would
      // otherwise fall into the general IO error.
      ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
    } catch (IOException e) {
      ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
    } finally {
      try {
        if (zipOut != null) {
          zipOut.close();
        }
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return ret;
  }

  private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String filePath) {
    ArrayList<UploadFileInfo> srcFileList = new ArrayList<>();//用来接收文件名的ArrayList

    // A missing path gives an empty list, which executeTask turns into
    // ERROR_SYSTEM_FILELIST_EMPTY.
    if (!FileUtil.checkFileExsits(filePath))
      return srcFileList;

    File file = new File(filePath);
    if (file.isFile()) {
      srcFileList.add(new UploadFileInfo(file));
    } else if (file.isDirectory()) {
      // Only direct children are listed; subdirectories are skipped by the isFile check below and
      // are not searched.
      File[] files = file.listFiles();//调用listFiles方法获取path目录下的所有文件
      if (files == null) {
        return srcFileList;
      }

      for (File element : files) {
        if (element.isFile()) {
          srcFileList.add(new UploadFileInfo(element));
        }
      }
    }

    //文件按时间降序排列
    Collections.sort(srcFileList);
    // Sorting ascends by the modification time captured in UploadFileInfo, and reversing puts the
    // newest file at index 0.
    Collections.reverse(srcFileList);

    return srcFileList;
  }

  private long getFileSize(ArrayList<UploadFileInfo> srcFileList, int maxFileNum) {
    long fileSize = 0;
    // An out-of-range count returns 0, and checkFileSize rejects 0, so the task fails with
    // ERROR_SYSTEM_FILE_SIZE rather than reading a wrong total.
    if (maxFileNum < 1 || maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
      return 0;
    }
    int cnt = 0;
    for (UploadFileInfo fileInfo : srcFileList) {
      if (cnt >= maxFileNum)
        break;
      // Only the first maxFileNum files, the newest ones, are summed, matching the files
      // compressFile would write.
      fileSize += fileInfo.fileHandle.length();
      cnt++;
    }
    return fileSize;
  }

  @Override
  public boolean checkParamValid() {
    if (data == null) {
      return false;
    }

    if (!data.containsKey("type")) {
      return false;
    }

    // All five keys must be present and non-empty, authCodes included, even when only one file is
    // later found.
    if (data.containsKey("logPath")
        && data.get("logPath") != null && data.get("logPath").length() >= 1
        && data.containsKey("authCode") && data.get("authCode") != null && data.get("authCode").length() >= 1
        && data.containsKey("authCodes") && data.get("authCodes") != null && data.get("authCodes").length() >= 1
        && data.containsKey("url") && data.get("url") != null && data.get("url").length() >= 1
        && data.containsKey("destName") && data.get("destName") != null && data.get("destName").length() >= 1) {
    } else {
      return false;
    }

    if (!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1) {
      data.put("bucket", ConfigConsts.COS_DEFAULT_BUCKET);
    }
    // method defaults to "tdm-binary" here, so upload2Tdm always gets a value.
    if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
      data.put("method", "tdm-binary");
    }

    try {
      // A missing key gives Integer.valueOf(null), which throws NumberFormatException; that case
      // and any out-of-range value both reset to FILE_DEFAUT_MAXNUM.
      int maxFileNum = Integer.valueOf(data.get("maxFileNum"));
      if (maxFileNum < 1 || maxFileNum > ConfigConsts.FILE_DEFAUT_MAXNUM) {
        data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
      }
    } catch (Exception err) {
      data.put("maxFileNum", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
    }

    try {
      // maxFileSize is clamped the same way, to the range 1 through FILE_DEFAUT_MAXSIZE.
      int maxFileSize = Integer.valueOf(data.get("maxFileSize"));
      if (maxFileSize < 1 || maxFileSize > ConfigConsts.FILE_DEFAUT_MAXSIZE) {
        data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
      }
    } catch (Exception err) {
      data.put("maxFileSize", String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
    }

    if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
      data.put("sensitiveInfo", "");
    }
    return true;
  }

  @Override
  public void executeTask() {
    long startTime = System.currentTimeMillis();
    boolean bContinueSub = true;

    if (status == TaskStatus.TODO.getKey()) {
      status = TaskStatus.DOING.getKey();
    } else if (status == TaskStatus.DOING.getKey()) {
      status = TaskStatus.REDO.getKey();
    } else if (status != TaskStatus.REDO.getKey()) {
      LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
      status = TaskStatus.FAILED.getKey();
      errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
      bContinueSub = false;
    }
    if (bContinueSub) {
      LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
      LogUtil.i(TAG, String.format("Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));

      try {
        // The counter rises on every run that gets past the status check, so repeated REDO retries
        // end in DISCARD once MAX_EXECUTE_COUNT is passed.
        executeCount++;
        if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
          LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
          status = TaskStatus.DISCARD.getKey();
          errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
        } else if (!checkParamValid()) {
          LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckParamValid fail", taskID));
          status = TaskStatus.FAILED.getKey();
          errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
          // Network info is refreshed before network_type and client_addr are copied from the
          // manager into result below.
          TransceiverManager.getInstance().refreshNetworkInfo();
          //不能转发其他游戏的文件
          if (!checkFileGDPR(data.get("logPath"))) {
            LogUtil.e(TAG, String.format("Taskid=%d Failed: checkFileGDPR fail", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
          } else {
            result.put("filename", data.get("logPath"));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", data.get("destName"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            String filePath = data.get("logPath");

            //如果是相对路径，前面加上外部存储游戏包的根目录
            if (!filePath.startsWith("/")) {
              // A relative logPath is joined to the external files dir, the same base that
              // checkFileGDPR checks absolute paths against.
              filePath = String.format("%s%s%s", TransceiverManager.getInstance().getExFileDir(), File.separator, data.get("logPath"));
            }
            //先判定文件是否在磁盘上
            if (!FileUtil.checkFileExsits(filePath)) {
              LogUtil.e(TAG, String.format("Taskid=%d Failed: Can not find log file:%s", taskID, filePath));
              status = TaskStatus.FAILED.getKey();
              errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
            } else {
              // 排序获得待传文件列表
              int maxFileNum = Integer.valueOf(data.get("maxFileNum"));
              ArrayList<UploadFileInfo> srcFileList = getFileListOrderByTimeDesc(filePath);

              for (UploadFileInfo fileInfo : srcFileList) {
                LogUtil.v(TAG, String.format("%s %s %d %d", fileInfo.fileHandle.getParent(), fileInfo.fileHandle.getAbsolutePath(),
                    fileInfo.fileHandle.lastModified(), fileInfo.fileHandle.length()));
              }
              String authCode = data.get("authCode");
              String destName = data.get("destName");

              if (srcFileList.size() == 0) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: Get src filelist is empty: %s", taskID, String.valueOf(srcFileList.size())));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
              } else if (srcFileList.size() > 1) {
                // 如果获取到多个log则每个log生成一个任务
                String[] authCodes = data.get("authCodes").split(";;");
                // The count is checked against maxFileNum, not the number of files found, so a
                // request for more files than there are auth codes fails before any child is
                // queued.
                if (authCodes.length - 1 < maxFileNum) {
                  LogUtil.e(TAG, String.format("Taskid=%d Failed: maxFileNum=%d,authcode.size=%d", taskID, maxFileNum, authCodes.length));
                  status = TaskStatus.FAILED.getKey();
                  errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                } else {
                  // The loop queues min(file count, maxFileNum) children; the newest file gets
                  // destName_1, the next destName_2, and so on.
                  for (int i = 0; i < srcFileList.size() && i < maxFileNum; i++) {
                    String authStr = authCodes[i + 1];
                    String sDestName = String.format("%s_%d", destName, (i + 1));
                    String sSrcFilePath = srcFileList.get(i).fileHandle.getPath();
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.putAll(data);
                    paramMap.put("authCode", authStr);
                    paramMap.put("destName", sDestName);
                    // Each child gets a single-file path, so when it runs it takes the single-file
                    // branch and uploads its own zip.
                    paramMap.put("logPath", sSrcFilePath);
                    TransferFileTask reportTask = new TransferFileTask(
                        name,
                        taskID,
                        "log",
                        paramMap,
                        taskScene
                    );
                    TransceiverManager.getInstance().addTaskList(1, reportTask);
                    LogUtil.e(TAG, String.format("Taskid=%d add task: logPath=%s,destName=%s", taskID, sSrcFilePath, sDestName));
                  }
                  // The parent counts as done once its children are queued; whether each upload
                  // succeeds is recorded only by that child task.
                  status = TaskStatus.DONE.getKey();  //主任务执行成功
                  errorCode = ErrorCode.SUCCESS.getKey();
                }

              } else {  //单个待传文件

                long fileSize = getFileSize(srcFileList, maxFileNum);
                result.put("filesize", String.valueOf(fileSize));

                int maxFileSize = Integer.valueOf(data.get("maxFileSize"));

                // 判断原文件大小是否合要求
                if (!checkFileSize(fileSize, maxFileSize)) {
                  LogUtil.e(TAG, String.format("Taskid=%d Failed: Src filesize is not ok: %d,%d", taskID, fileSize, maxFileSize));
                  status = TaskStatus.FAILED.getKey();
                  errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                } else {
                  //文件压缩路径
                  String outZipPath = TransceiverManager.getInstance().getExFileDir();

                  if (outZipPath == null || outZipPath.length() == 0) {
                    LogUtil.e(TAG, String.format("Taskid=%d Failed: can not getExFileDir", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                  } else {
                    // The zip directory is built with a "/" separator; for a base of
                    // "/sdcard/files" this gives "/sdcard/files/ENQSDK/zipfiles/".
                    if (!outZipPath.endsWith("/")) {
                      outZipPath = String.format("%s/ENQSDK/zipfiles/", outZipPath);
                    } else {
                      outZipPath = String.format("%sENQSDK/zipfiles/", outZipPath);
                    }

                    //outZipPath exist
                    File outZipFile = new File(outZipPath);
                    if (!outZipFile.exists()) {
                      outZipFile.mkdirs();//创建文件夹
                    }

                    //outzipFile定义
                    String outZipFilePath = String.format("%s%s", outZipPath, destName);
                    // destName comes from the request, so the joined path is canonicalised and
                    // must stay inside the zip directory before anything is written.
                    if (isInsideDir(outZipFile, outZipFilePath)) {
                      errorCode = compressFile(srcFileList, outZipFilePath, maxFileNum);
                    } else {
                      LogUtil.e(TAG, String.format("Taskid=%d Failed: zip file %s is outside %s", taskID, outZipFilePath, outZipPath));
                      errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    }

                    // compressTime is taken after zipping, so upload_time below measures the
                    // upload alone.
                    long compressTime = System.currentTimeMillis();

                    if (errorCode != ErrorCode.SUCCESS.getKey()) {
                      LogUtil.e(TAG, String.format("Taskid=%d Failed: Compress zip file %s", taskID, outZipFilePath));
                      status = TaskStatus.FAILED.getKey();
                    } else {
                      if (!FileUtil.checkFileExsits(outZipFilePath)) {
                        LogUtil.e(TAG, String.format("Taskid=%d Failed: Can not find zip file %s", taskID, outZipFilePath));
                        status = TaskStatus.FAILED.getKey();
                        errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                      } else {
                        //检查zip的大小是否满足要求
                        File outputZipFile = new File(outZipFilePath);
                        // The zip is checked against FILE_COMPRESS_MAXSIZE, a separate limit from
                        // the request's maxFileSize, and an empty zip fails here too.
                        if (!checkFileSize(outputZipFile.length(), ConfigConsts.FILE_COMPRESS_MAXSIZE)) {
                          LogUtil.e(TAG, String.format("Taskid=%d Failed: compressed filesize is not ok: %d", taskID, outputZipFile.length()));
                          status = TaskStatus.FAILED.getKey();
                          errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                        } else {
                          String sMethod = data.get("method");
                          // checkParamValid already fills in method, so this default applies only
                          // if executeTask runs without that step having set it.
                          if (sMethod == null) {
                            sMethod = "tdm-binary";
                          }
                          ReportBase reporter = ReportBase.getInstance();
                          errorCode = reporter.upload2Tdm(outZipFilePath, destName, data.get("url"), authCode, sMethod);

                          long uploadTime = System.currentTimeMillis();
                          result.put("upload_time", String.valueOf(uploadTime - compressTime));

                          if (errorCode == ErrorCode.SUCCESS.getKey()) {
                            status = TaskStatus.DONE.getKey();
                          } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                            // A null HTTP response is treated as a timeout and set to REDO, so a
                            // later executeTask call can retry within the execute-count limit.
                            status = TaskStatus.REDO.getKey();
                            LogUtil.e(TAG, String.format("Taskid=%d Fail:response is null(timeout) ", taskID));
                          } else {
                            status = TaskStatus.FAILED.getKey();
                            LogUtil.e(TAG, String.format("Taskid=%d Faild:remote cos server error(reporter invalid/auth fail/parse fail) ", taskID));
                          }
                        }
                      }
                    }
                  }
                }
              }

            }
          }

        }
      } catch (Exception err) {
        // Any exception, including a path-check IOException or a number parse error, ends the task
        // as FAILED with ERROR_TASK_FAIL_UNKNOWN.
        status = TaskStatus.FAILED.getKey();
        errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        LogUtil.i(TAG, String.format("Taskid=%d Fail:\n%s", taskID, err.toString()));
      } finally {
        LogUtil.i(TAG, String.format("Taskid=%d End ", taskID));
        // These fields are written in finally, so every run that passes the status check records
        // its code and duration, success or not.
        result.put("event_code", String.valueOf(errorCode));
        long endTime = System.currentTimeMillis();
        result.put("event_total_time", String.valueOf(endTime - startTime));
      }
    }
  }

  @Override
  public void reportResult() {
    LogUtil.i(TAG, "report status=" + status);

    //只上报特定状态的结果
    if (status == TaskStatus.UPLOAD.getKey()
        || status == TaskStatus.REDO.getKey()
        || status == TaskStatus.DOING.getKey()
        || status == TaskStatus.TODO.getKey()) {
      return;
    } else {
      //report status;
      ReportBase reporter = ReportBase.getInstance();
      reporter.report2Tdm(type, result);
      // The status is set to UPLOAD after the report call so that a later reportResult call does
      // not send the same result again.
      status = TaskStatus.UPLOAD.getKey();
    }
  }

  /**
   * Pairs a file with its modification time, read once when the wrapper is built, so sorting works
   * on fixed values even if the file changes while the list is in use.
   */
  private static class UploadFileInfo implements Comparable<UploadFileInfo> {
    private File fileHandle;
    private long modifyTime;

    private UploadFileInfo(File file) {
      fileHandle = file;
      modifyTime = file.lastModified();
    }

    @Override
    public int compareTo(UploadFileInfo item) {
      // Orders by modification time, oldest first; getFileListOrderByTimeDesc reverses the sorted
      // list to put the newest first.
      return Long.compare(modifyTime, item.modifyTime);
    }
  }
}
