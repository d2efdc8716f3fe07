/*
 * Turns a file into a Uri that an Intent can carry. From Android N this is a content Uri from
 * AdFileProvider, and before that a plain file Uri. setFileIntentData puts that Uri and the MIME
 * type on an intent and, on N and later, adds read and write grants so the receiving app can open
 * the content Uri.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public final class FileUriUtils {
    public static Uri getFileUri(Context context, File file) {
        Uri downloadedUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断是否是AndroidN以及更高的版本
            // For package p the authority is p.android7.fileprovider, derived at runtime from the
            // package name.
            String authority = context.getPackageName() + ".android7.fileprovider";
            downloadedUri = AdFileProvider.getUriForFile(context, authority, file);//通过FileProvider创建一个content类型的Uri
        } else {
            downloadedUri = Uri.fromFile(file);
        }
        return downloadedUri;
    }

    public static void setFileIntentData(Context context, Intent intent, String type, File downloadedFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = getFileUri(context, downloadedFile);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(downloadedFile), type);
        }
    }
}
