/*
 * Formats the current local time with a SimpleDateFormat pattern; DatePattern holds the one named
 * pattern, PATTERN2.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private final String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    // The current local time in the given SimpleDateFormat pattern.
    public static String getCurrentTime(String pattern) {
        // A new SimpleDateFormat is built on each call because one instance must not be shared
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
