/*
 * Offers three entry points that all end in the same hex encoder: raw bytes, text encoded as
 * UTF-8, and a file. The file is streamed through the digest in 64 KiB chunks, so it is never held
 * in memory whole.
 */
package me.quameren.shotiq.hub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** SHA-256 as 64 lowercase hex characters. */
public final class HashUtil {
    private HashUtil() {}

    public static String sha256HexOfBytes(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    public static String sha256HexOfText(String text) throws Exception {
        return sha256HexOfBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256HexOfFile(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 15 undoes sign extension of negative bytes. For example, byte 0xAB is -85;
        // -85 >> 4 is -6, and -6 & 15 is 10, giving 'a', while -85 & 15 is 11, giving 'b'.
        for (byte b : bytes) out.append(digits[(b >> 4) & 15]).append(digits[b & 15]);
        return out.toString();
    }
}
