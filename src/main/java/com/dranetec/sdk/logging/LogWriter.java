package com.dranetec.sdk.logging;

import android.content.Context;
import android.util.Log;

import com.dranetec.sdk.ResourceIds;
import com.dranetec.sdk.utils.StaticUtilsAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes log lines to android.util.Log and, after exportLogs, appends them to a file as well.
 */
class LogWriter {
    private static final String TAG = "LogWriter";

    /**
     * Null until exportLogs names a file while logging to file is enabled.
     */
    private static volatile File logFile;

    /**
     * Every line logged after this call is also appended to the file at path, when the bool
     * resource logging_to_file_enabled is true. A missing folder is created.
     */
    static void exportLogs(String path, Context context) {
        if (!context.getResources().getBoolean(ResourceIds.IntIds.logging_to_file_enabled)) {
            return;
        }
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "Cannot create log folder " + folder);
        }
        logFile = file;
    }

    static int verbose(String tag, String message) {
        append("V", tag, message);
        return Log.v(tag, message);
    }

    static int debug(String tag, String message) {
        append("D", tag, message);
        return Log.d(tag, message);
    }

    static void info(String tag, String message) {
        append("I", tag, message);
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        append("W", tag, message);
        Log.w(tag, message);
    }

    static void error(String tag, String message) {
        append("E", tag, message);
        Log.e(tag, message);
    }

    static void logException(String tag, String message, Throwable reason) {
        append("E", tag, message + "\n" + Log.getStackTraceString(reason));
        Log.e(tag, message, reason);
    }

    /**
     * A failed write is logged and dropped, never thrown to the caller.
     */
    private static synchronized void append(String level, String tag, String message) {
        File file = logFile;
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(StaticUtilsAdapter.instance.getCurrentTimestamp() + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot append to log file " + file, e);
        }
    }
}
