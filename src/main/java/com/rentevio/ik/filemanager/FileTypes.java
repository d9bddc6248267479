package com.rentevio.ik.filemanager;

import java.util.Locale;

/**
 * File kinds by their extension.
 */
public final class FileTypes {
    public static final String[] IMAGE = {"jpg", "jpeg", "png", "bmp", "gif"};
    public static final String[] VIDEO = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    public static final String[] AUDIO = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};

    private FileTypes() {
    }

    /**
     * The text after the last dot of the name, lower-cased, or "" when there is none.
     */
    public static String getExtension(String path) {
        // Only the last path segment counts, so "a.b/c" has no extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The match is exact and the lists are lower-case, so pass getExtension's result.
     */
    public static boolean contains(String[] types, String extension) {
        for (String type : types) {
            if (type.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
