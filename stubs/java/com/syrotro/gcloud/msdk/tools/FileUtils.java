// Stand-in for the MSDK platform's file helper.
package com.syrotro.gcloud.msdk.tools;

import java.io.File;

public class FileUtils {
    public static boolean isFileExist(String path) {
        return !IT.isEmpty(path) && new File(path).isFile();
    }
}
