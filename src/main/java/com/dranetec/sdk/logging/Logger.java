/*
 * Forwards tag-and-message log calls to LogWriter unless the shared static disabled flag is set,
 * in which case each logging call returns without logging. exportLogs hands LogWriter a fixed file
 * path in the public Downloads directory.
 */
package com.dranetec.sdk.logging;

import android.content.Context;
import android.os.Environment;

public class Logger {
    /**
     * Shared by every caller; setting it to true silences every method here except exportLogs.
     */
    public static Boolean disabled = false;

    public static void exportLogs(Context context) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/application_logs.txt";
        LogWriter.exportLogs(path, context);
    }

    /**
     * Returns LogWriter's result, or 0 when logging is disabled; debug follows the same rule.
     */
    public static int verbose(String tag, String message) {
        if (disabled)
            return 0;
        else
            return LogWriter.verbose(tag, message);
    }

    public static int debug(String tag, String message) {
        if (disabled)
            return 0;
        else
            return LogWriter.debug(tag, message);
    }

    public static void info(String tag, String message){
        if (disabled)
            return;
        else
            LogWriter.info(tag, message);
    }

    public static void warn(String tag, String message){
        if (disabled)
            return;
        else
            LogWriter.warn(tag, message);
    }

    public static void error(String tag, String message) {
        if (disabled)
            return;
        else
            LogWriter.error(tag, message);
    }

    public static void logException(String tag, String message, Throwable reason) {
        if (disabled)
            return;
        else
            LogWriter.logException(tag, message, reason);
    }
}
