package com.rentevio.smartclass.teacher.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import com.rentevio.njodin.teacher.R;
import com.rentevio.smartclass.teacher.App;

import java.io.File;

public final class FileUtils {

    /**
     * 录屏临时目录
     */
    public static final File screenRecordDir = new File(App.getAppDir(), "ScreenRecords");
    /**
     * 绘画临时目录
     */
    public static final File drawingDir = new File(App.getAppDir(), "Drawings");
    /**
     * 下载目录
     */
    public static final File downloadDir = new File(App.getAppDir(), "Download");
    /**
     * 用户头像缓存目录
     */
    public static final File avatarDir = new File(App.getAppDir(), "Avatar");
    /**
     * 全局临时目录
     */
    public static final File tempDir = new File(App.getAppDir(), ".temp");
    /**
     * uuid 文件
     */
    public static final File uuidFile = new File(App.getAppDir(), ".uuid");

    /**
     * The lists are matched exactly against the lower-cased extension, so "MP4" in a name still
     * matches "mp4".
     */
    private final static String[] imageExtensions = {"jpg", "png", "bmp", "gif"};
    private final static String[] audioExtensions = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    private final static String[] videoExtensions = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    private final static String[] documentExtensions = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    public static String getMimeType(Uri uri) {
        // Derives the type exactly as openFile does.
        return getMimeTypeFromExtension(getExtension(uri.getLastPathSegment()));
    }

    private static String getExtension(String filename) {
        String lowerCaseExtension = "";
        if (filename != null) {
            int dot = filename.lastIndexOf('.');

            if (dot != -1) {
                lowerCaseExtension = filename.substring(dot + 1).toLowerCase();
            }
        }

        return lowerCaseExtension;
    }

    public static void openFile(Context context, Uri uri) {
        String extension = getExtension(uri.getLastPathSegment());
        String mimetype = getMimeTypeFromExtension(extension);
        launchViewer(context, uri, mimetype);
    }

    private static void launchViewer(Context context, Uri uri, String mimetype) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimetype);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider",
                    new File(uri.getPath()));
            intent.setDataAndType(contentUri, mimetype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search; entries must be non-null because equals is called on them.
     */
    private static boolean contains(String[] array, String value) {
        boolean b = false;
        for (String s : array) {
            if (s.equals(value)) {
                b = true;
                break;
            }
        }
        return b;
    }

    private static String getMimeTypeFromExtension(String extension) {
        String type = null;

        if (extension.equals("apk"))
            type = "application/vnd.android.package-archive";
        else if (extension.equals("zip"))
            type = "application/zip";
        else if (extension.equals("rar"))
            type = "application/x-rar-compressed";
        else if (extension.equals("pdf"))
            type = "application/pdf";
        else if (extension.equals("xps"))
            type = "application/vnd.ms-xpsdocument";
        else if (extension.equals("doc") || extension.equals("docx"))
            type = "application/msword";
        else if (extension.equals("ppt") || extension.equals("pptx"))
            type = "application/mspowerpoint";
        else if (extension.equals("xls") || extension.equals("xlsx"))
            type = "application/vnd.ms-excel";
        else if (extension.equals("txt") || extension.equals("html"))
            type = "text/plain";
        else if (extension.equals("rtf"))
            type = "text/rtf";
        else if (extension.equals("swf"))
            type = "application/x-shockwave-flash";
        else if (contains(videoExtensions, extension))
            type = "video/*";
        else if (contains(audioExtensions, extension))
            type = "audio/*";
        else if (contains(imageExtensions, extension))
            type = "image/*";
        else
            type = "*/*";

        return type;
    }
}
