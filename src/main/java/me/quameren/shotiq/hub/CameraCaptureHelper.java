/*
 * Prepares an image capture by an external camera app. createOutputFile picks a target JPEG file,
 * and toFileProviderUri turns it into a content Uri. buildCaptureIntent then attaches that Uri and
 * grants read and write access to it for each activity that can handle the capture.
 */
package me.quameren.shotiq.hub;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class CameraCaptureHelper {

    /** 建立回传用档案（拍照输出到 App 私有空间） */
    public static File createOutputFile(Context ctx, String contentId) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead; the file is named after contentId, so reusing a
        // contentId targets the same path.
        if (dir == null) dir = ctx.getCacheDir();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create dir: " + dir);
        }
        return new File(dir, contentId + ".jpg");
    }

    /** 相机回传要用 content:// 形式的 Uri */
    public static Uri toFileProviderUri(Context ctx, File file) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        String authority = ctx.getPackageName() + ".fileprovider"; // <- 完全动态
        return FileProvider.getUriForFile(ctx, authority, file);
    }

    /** 建立拍照 Intent（把输出文件交给相机） */
    public static Intent buildCaptureIntent(Context ctx, Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 重点：相机要写入这个 URI
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Grant flags apply to an Intent's data and ClipData URIs but not to extras, so the output
        // Uri is also attached as ClipData for the flags to cover it.
        intent.setClipData(ClipData.newRawUri("SHOTIQ_OUTPUT", outputUri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 逐个应用授权读写权限
        List<ResolveInfo> resInfoList =
                ctx.getPackageManager().queryIntentActivities(intent, 0);
        // Grants access to every package with an activity that resolves the capture intent,
        // whichever one ends up handling it.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            ctx.grantUriPermission(packageName, outputUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
