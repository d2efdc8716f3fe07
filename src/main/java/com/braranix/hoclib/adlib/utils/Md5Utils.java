/*
 * Returns the MD5 of a byte array as 32 lowercase hex characters, or an empty string if the digest
 * cannot be made.
 */
package com.braranix.hoclib.adlib.utils;

import java.security.MessageDigest;

public final class Md5Utils {
    public static String md5(byte[] input) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(input);

            StringBuilder sb = new StringBuilder(result.length << 1);
            for (byte b : result) {
                // 字节低于 16 的，补 0
                if ((b & 0xFF) < 0x10) {
                    sb.append("0");
                }
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than "ffffffff".
                sb.append(Integer.toHexString(b & 0xFF));
            }
            md5 = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }
}
