package com.rentevio.common.util;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of a crash into the log folder, as crash-<timestamp>.txt, before the
 * process ends as it would have.
 */
public final class LogHelper implements Thread.UncaughtExceptionHandler {
    private static final LogHelper instance = new LogHelper();

    private Thread.UncaughtExceptionHandler previous;
    private File logDir;

    public static LogHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (previous == null) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File dir) {
        this.logDir = dir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (logDir != null && (logDir.isDirectory() || logDir.mkdirs())) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            File file = new File(logDir, ResourceUtils.appendTimestamp("crash-") + ".txt");
            FileUtils.writeBytes(file, (thread.getName() + "\n" + trace).getBytes());
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
