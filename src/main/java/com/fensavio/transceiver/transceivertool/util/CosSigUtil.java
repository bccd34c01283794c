package com.fensavio.transceiver.transceivertool.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CosSigUtil {
    // A random id for an event or a local task.
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    // MD5 of the bytes as 32 lowercase hex characters.
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }
}
