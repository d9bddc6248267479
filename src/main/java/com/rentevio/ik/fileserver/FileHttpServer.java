package com.rentevio.ik.fileserver;

import android.os.Environment;
import android.text.TextUtils;

import com.rentevio.ik.AppContext;
import com.link.core.NetUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileHttpServer extends BaseHttpServer {
    public FileHttpServer() {
        super(8009, rootDir());
        if (!rootDir().exists()) {
            rootDir().mkdirs();
        }
    }

    /**
     * The shared storage, where the files that the app opens lie; nothing outside it is served.
     */
    private static File rootDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 构建文件URL地址
     */
    public static String buildFileUrl(File file) {
        final String localIp = NetUtils.getLocalIp(AppContext.getContext());
        String fileUrl = null;
        if (localIp != null) {
            String filePath = file.getAbsolutePath();
            String rootPath = rootDir().getAbsolutePath();
            if (!rootPath.equals(File.separator) && filePath.startsWith(rootPath)) {
                filePath = filePath.substring(rootPath.length());
            }
            fileUrl = String.format("http://%s:%d", localIp, 8009);
            String[] array = filePath.split(File.separator);
            StringBuilder builder = new StringBuilder();
            // 这里使用UTF-8字符集
            try {
                for (String s : array) {
                    if (!TextUtils.isEmpty(s)) {
                        builder.append(File.separator).append(URLEncoder.encode(s, "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fileUrl = fileUrl + builder.toString();
        }
        return fileUrl;
    }
}
