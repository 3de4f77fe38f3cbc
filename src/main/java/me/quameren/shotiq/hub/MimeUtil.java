/*
 * Maps a file name to a MIME type by lowercasing it and switching on the text after its last dot.
 */
package me.quameren.shotiq.hub;

import java.util.Locale;

/** MIME type from a file name's extension; unknown extensions give application/octet-stream. */
public final class MimeUtil {
    private MimeUtil() {}

    public static String guessMime(String fileName) {
        // A null name becomes empty instead of throwing, and Locale.US keeps lowercasing
        // independent of the device locale.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        // With no dot, or a trailing dot, the key is empty and falls to the default;
        // "photo.tar.JPG" gives "jpg".
        switch (dot < 0 ? "" : name.substring(dot + 1)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "mp3": return "audio/mpeg";
            case "ogg": case "opus": return "audio/ogg";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }
}
