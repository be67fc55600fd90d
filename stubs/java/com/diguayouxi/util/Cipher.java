/*
 * Stand-in for the maker's key helper (com.diguayouxi.util.Cipher). It holds no real key and
 * decodes nothing: vf returns a per-app value (hex SHA-256 of the package name) so that ApiContext
 * has a stable, non-empty key. Never throws.
 */
package com.diguayouxi.util;

import android.content.Context;

import java.security.MessageDigest;

public class Cipher {

    public static String vf(Context context) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
