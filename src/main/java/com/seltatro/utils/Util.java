/*
 * Static helpers that keep no state: a package-manager lookup for a service intent, a hex MD5
 * digest, a recursive size count over a file tree, and a split of a query string into a
 * name-to-value map.
 */
package com.seltatro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * Passes flags 0, so no extra match options apply; the package manager's answer comes back as
     * is, null when no service matches the intent.
     */
    public static ResolveInfo resolveService(Context context, Intent intent) {
        return context.getPackageManager().resolveService(intent, 0);
    }

    /**
     * @return the lower-case hex MD5 of the text's UTF-8 bytes
     */
    public static String EncodeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0-255 and %02x pads it to two digits, so -1
                // gives "ff" and 10 gives "0a"; the result is therefore always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the bytes of a file, or of all files under a folder; 0 when it does not exist
     */
    public static long getFileSizes(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a folder that cannot be read, which then counts as 0; each
        // child is summed by recursion, so nested folders add all their files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSizes(child);
            }
        }
        return size;
    }

    /**
     * Parses "a=1&amp;b=2" into its names and values, as they were written.
     */
    public static Map<String, String> parseGetStrings(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            // index > 0 skips pairs with no '=' or with an empty name, so "a=1&b=&=x&c" gives
            // {a=1, b=}. A later pair with the same name replaces the earlier one, and nothing is
            // URL-decoded.
            if (index > 0) {
                map.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return map;
    }
}
