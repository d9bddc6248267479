/*
 * Static helpers for files on local storage: hashing, reading and writing whole files as bytes or
 * text, copying, and asking the Android media scanner to index files. Failures are reported by
 * returning null or false, usually after printing the stack trace. readText reads the whole file
 * into one buffer and lets detectCharset pick a charset from its leading bytes. getFileMd5 streams
 * the file through a digest and hands the result to toHex. Writes go to a temporary file in the
 * target's directory, which is then renamed into place.
 */
package com.rentevio.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class FileUtils {

    /**
     * Hashes the file in 1024-byte chunks and returns the MD5 as 32 lower-case hex characters;
     * returns null when the path is not a regular file or when opening, reading or digest setup
     * fails.
     */
    public static String getFileMd5(File file) {
        String value = null;
        if (file.isFile()) {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] buff = new byte[1024];
                    int length = 0;
                    while ((length = in.read(buff, 0, buff.length)) != -1) {
                        messageDigest.update(buff, 0, length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
            value = toHex(messageDigest.digest());
        }
        return value;
    }

    public static String readTextFile(String filePath) {
        return FileUtils.readText(new File(filePath));
    }

    /**
     * Turns each byte into two hex digits, high nibble first. For byte 0xA7 (stored as -89) the
     * shift sign-extends, but masking with 0x0f keeps 0xa, giving 'a', and the low nibble gives
     * '7', so the pair is a7.
     */
    private static String toHex(byte[] bytes) {
        final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

    public static void scanMediaFile(Context context, Uri fileUri) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * 递归调用媒体扫描
     */
    public static void scanMediaRecursive(Context context, File file) {
        if (file.isFile()) {
            scanMediaFile(context, Uri.fromFile(file));
        } else if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read, so that case is skipped
            // rather than iterated.
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    scanMediaRecursive(context, files[i]);
                }
            }
        }
    }

    /**
     * 递归地在目录及其每一个子目录中创建指定文件（不存在时），并通知媒体扫描
     */
    public static void createFileInSubdirs(Context context, File rootDir, String filename) {
        // Anything that is not a directory ends the recursion, including the file just created
        // here when it is listed again below. An existing entry with the same name is left
        // untouched and not rescanned.
        if (rootDir.isDirectory()) {
            File newFile = new File(rootDir, filename);
            if (!newFile.exists()) {
                try {
                    newFile.createNewFile();
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile));
                    context.sendBroadcast(scanFileIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File[] files = rootDir.listFiles();
            if (files != null && files.length != 0) {
                for (File file : files) {
                    createFileInSubdirs(context, file, filename);
                }
            }
        }
    }

    /**
     * Copies only when neither path is a directory; missing parent directories are created first
     * and the destination is truncated and overwritten. Returns true only when every byte was
     * written and flushed; failures while closing are logged but do not change the result.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        if (!srcFile.isDirectory() && !destFile.isDirectory()) {
            File parentFile = destFile.getParentFile();
            if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                return false;
            }
            boolean success = false;
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(destFile);
                int len = -1;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return success;
        }
        return false;
    }

    /**
     * 写入字节到文件
     */
    public static boolean writeBytes(File targetFile, byte[] data) {
        return writeBytes(targetFile, data, 0, data.length);
    }

    /**
     * Writes len bytes of buffer from off into a temporary file named after System.nanoTime in the
     * target's own directory, so the final step is a rename within one directory.
     */
    public static boolean writeBytes(File targetFile, byte[] buffer, int off, int len) {
        File parentDir = targetFile.getParentFile();
        // The mkdirs result is not checked; if the directory is still missing, opening the
        // temporary file fails and the method returns false.
        parentDir.mkdirs();
        boolean success = false;
        File tmpFile = new File(parentDir, System.nanoTime() + ".tmp");
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(tmpFile);
            out.write(buffer, off, len);
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // The target is deleted before the rename; a failed rename leaves the data in the
        // temporary file and returns false.
        if (success) {
            if (targetFile.exists()) {
                targetFile.delete();
            }
            success = tmpFile.renameTo(targetFile);
        } else if (tmpFile.exists()) {
            tmpFile.delete();
        }

        return success;
    }

    /**
     * Sizes one buffer from file.length(), reads the file into it and decodes it with the charset
     * detectCharset picks; returns null for a non-regular file or on an I/O error.
     */
    public static String readText(File file) {
        if (!file.isFile() || !file.exists()) {
            return null;
        }
        byte[] buffer = new byte[(int) file.length()];
        String text = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            in.read(buffer);
            String charsetName = detectCharset(buffer);
            text = new String(buffer, charsetName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return text;
    }

    /**
     * Picks a charset from a byte-order mark: EF BB BF gives utf-8, FF FE unicode, FE FF utf-16be,
     * FF FF utf-16le, anything else GBK. If a check reads past the end of a short buffer, the
     * exception is swallowed and utf-8 stands, so an empty file decodes as utf-8.
     */
    private static String detectCharset(byte[] buffer) {
        String charset = "utf-8";
        try {
            if ((buffer[0] == (byte) 0xef) && (buffer[1] == (byte) 0xbb) && (buffer[2] == (byte) 0xbf)) {
                charset = "utf-8";
            } else if ((buffer[0] == (byte) 0xff) && (buffer[1] == (byte) 0xfe)) {
                charset = "unicode";
            } else if ((buffer[0] == (byte) 0xfe) && (buffer[1] == (byte) 0xff)) {
                charset = "utf-16be";
            } else if ((buffer[0] == (byte) 0xff) && (buffer[1] == (byte) 0xff)) {
                charset = "utf-16le";
            } else {
                charset = "GBK";//默认编码
            }
        } catch (Exception e) {
        }
        return charset;
    }

    /**
     * Returns the whole file as bytes, or null when the file is empty or missing (length 0), too
     * large for an int index, read short, or unreadable.
     */
    public static byte[] readBytes(File file) {
        long fileSize = file.length();
        if (fileSize <= 0 || fileSize > Integer.MAX_VALUE) {
            return null;
        }
        byte[] buffer = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            buffer = new byte[(int) fileSize];
            int offset = in.read(buffer);
            // A single read must fill the buffer; a shorter count returns null instead of a partly
            // filled array.
            if (fileSize != offset) {
                return null;
            }
        } catch (FileNotFoundException e) {
            // buffer is still null here, since it is allocated only after the stream opens, so the
            // method returns null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
}
