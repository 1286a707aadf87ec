/*
 * Appends timestamped, level-tagged lines to one file per calendar day, logs/asr-yyyyMMdd.log
 * under the app's external files directory, opening and closing the file on each call. debug and
 * error both route through write, which on the first write of each day in the process also deletes
 * log files older than logSaveDays. The static list remembers which days have already been
 * cleaned, and the flag enable stops writing while leaving that cleanup in place.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HyLog {

    /**
     * Used both to name the day's file and to parse dates back out of existing file names, so the
     * two uses must keep the same pattern.
     */
    private static SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private static SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);
    public static boolean enable = true;
    public static final int  LEVEL_DEBUG = 2;
    public static final int LEVEL_ERROR = 5;
    //数组内元素 日志文件名yyyyMMdd str
    private final static List<String> list = new ArrayList<>();

    /**
     * 获得日志保存天数
     */
    public static int getLogSaveDays() {
        return logSaveDays;
    }

    /**
     * 设置日志保存天数
     */
    public static void setLogSaveDays(int logSaveDays) {
        // Negative values are ignored; a new value only affects the next cleanup, which runs on
        // the first write of a day not yet in list.
        if (logSaveDays < 0) {
            return;
        }
        HyLog.logSaveDays = logSaveDays;
    }

    private static int logSaveDays = 7;

    private static void info(String msg) {
        Log.i("HY-ASR-test", msg);
    }



    public static void debug(Context context, String msg) {
        write(context, LEVEL_DEBUG, msg);
    }

    public static void error(Context context, String msg) {
        write(context, LEVEL_ERROR, msg);
    }

    private static void logNativeError(Context context, String tag, String msg) {
        HyLog.error(context, String.format("%s - %s", tag, msg));
    }

    private static void write(Context context, int level, String msg) {
        Date date = new Date();
        String fileSuffix = formatDate.format(date);
        //当天首次写入时清理过期日志
        if (!list.contains(fileSuffix)){
            //读取文件存放位置
            File externalFilesDir = context.getExternalFilesDir(null);
            File logDir = new File(externalFilesDir, "logs");
            // listFiles returns null when the logs directory does not exist yet, as before the
            // first write, hence the null check.
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // asr-yyyyMMdd.log
                    String dateStr = file.getName().substring(4, 12);
                    try {
                        Date fileDatetime = formatDate.parse(dateStr);
                        if (fileDatetime != null) {
                            // The current time carries the time of day while the parsed file date
                            // is midnight, and integer division floors: a file dated 8 days back
                            // gives 8 > 7 and is deleted under the default, one dated 7 days back
                            // gives 7 and is kept.
                            long daysDiff = (date.getTime() - fileDatetime.getTime()) / 1000 / 3600 / 24;
                            if (daysDiff > logSaveDays) {
                                file.delete();
                                System.out.println("delete log file:"+ file.getName());
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Added even if some file names failed to parse, so cleanup is not retried later that
            // day.
            list.add(fileSuffix);
        }
        if (!enable) {
            return;
        }
        String dateTime = "[" + formatTime.format(new Date()) + "]";
        String text = dateTime + " " + getLvText(level) + " " + "- " + msg +"\n";
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            File file = new File(externalFilesDir,"logs/asr-" + fileSuffix + ".log" );
            file.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(file, true);

            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(stream))) {
                bufferedWriter.write(text);
                bufferedWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getLvText(int lv) {
        String text;
        switch (lv) {
            case 1:
                text = "VERBOSE";
                break;
            case LEVEL_DEBUG:
                text = "DEBUG";
                break;
            case 3:
                text = "INFO";
                break;
            case 4:
                text = "WARNING";
                break;
            case LEVEL_ERROR:
                text = "ERROR";
                break;

            default:
                text = "UNKNOWN";
                break;
        }
        return text;
    }

}
