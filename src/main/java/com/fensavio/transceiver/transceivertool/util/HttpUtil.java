/*
 * Sends a string as a UTF-8 JSON POST over HttpURLConnection and collects the whole reply. Both
 * timeouts start at ConfigConsts.MAX_HTTPTIME and can be changed before a call. Each post opens
 * its own connection and releases it when it ends.
 */
package com.fensavio.transceiver.transceivertool.util;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON and returns the answer's body.
 */
public class HttpUtil {
    private int mConnectTimeout = ConfigConsts.MAX_HTTPTIME;
    private int mReadTimeout = ConfigConsts.MAX_HTTPTIME;

    public void setmConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setmReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    // The answer's body on HTTP 200; null on any other status or on failure.
    public String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            // Encoding first gives the exact byte count that setFixedLengthStreamingMode needs. A
            // null body throws here, before any connection exists.
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length header and streams the body unbuffered, so
            // writing a different number of bytes fails.
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("post %s answered %d", url, code));
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads in 4096-byte chunks until end of stream.
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            // Decoding only after all bytes arrive keeps multi-byte UTF-8 characters that were
            // split across chunks whole.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("post %s failed: %s", url, e.toString()));
            return null;
        } finally {
            // Runs on every path, including the non-200 return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
