/*
 * Copies an image from a temporary file into the device's shared photo storage and reports the
 * outcome as a status string instead of throwing. On API 29 and above it deletes any existing
 * entry with the same display name under the given relative directory, inserts a new MediaStore
 * row and streams the bytes into it. On older versions it writes a file under external storage and
 * asks the media scanner to index it. copy owns and closes both streams, and appContext supplies
 * the Context.
 */
package com.gartelix.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将 Unity 传入的图片临时文件写入系统相册
 * - Android 10+ : MediaStore Images (RELATIVE_PATH = 调用方传入的目录)
 * - Android 9-  : File -> MediaScannerConnection.scanFile
 */
public class AlbumSaver {

    // 把临时文件内容直接写入相册，不做转码
    public static String saveToAlbum(String tmpPath, String displayName, String relativeDir) {
        File tmp = new File(tmpPath);
        if (!tmp.exists()) return "临时文件不存在:" + tmpPath;
        try {
            Context ctx = appContext();
            if (ctx == null) return "无法获取 Android Context";

            // The type is chosen only by suffix, in any case: "a.png" or "a.PNG" gives image/png,
            // while "a.webp" gives image/jpeg.
            String mime = displayName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = ctx.getContentResolver();
                // 先删同名旧条目
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DISPLAY_NAME + "=? AND "
                                + MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                        new String[]{displayName, relativeDir + "%"});

                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, relativeDir);
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "MediaStore 插入返回空";

                // If openOutputStream returns null, copy closes the input stream and throws, and
                // the catch below turns that into a failure message.
                FileInputStream in = new FileInputStream(tmp);
                try { copy(in, cr.openOutputStream(uri)); } finally { in.close(); }
            } else {
                File dir = new File(Environment.getExternalStorageDirectory(), relativeDir);
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, displayName);
                FileInputStream in = new FileInputStream(tmp);
                try { copy(in, new FileOutputStream(out)); } finally { in.close(); }

                // Android 9 及以下：必须主动触发相册扫描器，否则相册里不显示
                if (out.exists() && out.length() > 0) {
                    MediaScannerConnection.scanFile(ctx,
                            new String[]{out.getAbsolutePath()},
                            new String[]{mime}, null);
                } else {
                    return "文件未真正写入";
                }
            }
            // Reached only after a successful write, so every early return or exception leaves the
            // temporary file in place.
            tmp.delete();
            return "OK";
        } catch (Throwable t) {
            return "保存失败: " + t;
        }
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or -1. A null output stream raises an exception
     * before any byte is read.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        if (out == null) { try { in.close(); } catch (Throwable ig) {} throw new Exception("输出流打开失败"); }
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            // 关闭异常不影响已完成的写入；只上报写入阶段的异常
            try { in.close(); } catch (Throwable ig) { }
            try { out.close(); } catch (Throwable ig) { }
        }
    }

    /**
     * Tries Unity's current activity first, then ActivityThread.currentApplication by reflection.
     * Returns null if both fail, and saveToAlbum reports that as a missing Context.
     */
    private static Context appContext() {
        try {
            if (UnityPlayer.currentActivity != null) {
                return UnityPlayer.currentActivity.getApplicationContext();
            }
        } catch (Throwable t) { }
        try {
            Class<?> atClz = Class.forName("android.app.ActivityThread");
            Object thread = atClz.getDeclaredMethod("currentActivityThread").invoke(null);
            return (Context)
                atClz.getDeclaredMethod("currentApplication").invoke(thread);
        } catch (Throwable t) {
            return null;
        }
    }
}
