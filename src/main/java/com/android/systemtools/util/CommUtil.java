package com.android.systemtools.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class CommUtil {

    // Opens the store page of packageName.
    public static void redirect2PlayStore(Context context, String packageName) {
        context.startActivity(redirect2PlayStorePending(context, packageName, null));
    }

    // The Intent that opens the store page of packageName, tagged with the source from, for the
    // caller to start.
    public static Intent redirect2PlayStorePending(Context context, String packageName, String from) {
        String url = "market://details?id=" + packageName;
        if (from != null) {
            url += "&referrer=utm_source%3D" + from;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Decodes the buffer's remaining bytes as UTF-8 text.
    public static String byteBuff2String(ByteBuffer buffer) {
        return StandardCharsets.UTF_8.decode(buffer).toString();
    }

    // The external storage path, or empty when none is mounted.
    public static String getSDPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
