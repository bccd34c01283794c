package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    // The app's external files dir, else its files dir, as an absolute path; null without a context.
    public static String getExFileDir(Context ctx) {
        if (ctx == null) {
            return null;
        }
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // True when the folder exists afterwards.
    public static boolean createDirs(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    // True when the file exists afterwards.
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
    }

    public static boolean checkFileExsits(String path) {
        return new File(path).exists();
    }

    // True when the file is gone afterwards, also when it never existed.
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    // Size in bytes, 0 for a missing file.
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    // Zips every file of the folder srcDir (not its sub-folders) into zipPath.
    public static boolean compress(String srcDir, String zipPath) {
        File[] files = new File(srcDir).listFiles();
        if (files == null) {
            return false;
        }
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipPath));
            byte[] buf = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zipOut.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        zipOut.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
                zipOut.closeEntry();
            }
            zipOut.close();
            zipOut = null;
            return true;
        } catch (IOException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "compress failed: " + e.toString());
            return false;
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
