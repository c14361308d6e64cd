/*
 * Byte helpers: gzip compression held in memory, and MD5 hashing rendered as hex text, which
 * NetRequestUtil.sign and LocalEventStore's key use.
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * Gzips the bytes.
     */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close writes the gzip trailer; reading out before it would give incomplete data.
            gzip.close();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The MD5 digest of the bytes, as lower-case hex.
     */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a signed byte into 0 to 255, so -1 prints as ff. The result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
