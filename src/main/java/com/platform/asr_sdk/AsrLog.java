/*
 * Writes SDK error and warning lines to per-day log files and later uploads them. The online and
 * offline Error and Warning methods filter by error code and call appendLog, which picks a product
 * name and appends a timestamped line to <day>_<appid>_<langType>_<online|offline>_<type>.log
 * under the asr-log folder. uploadLog rewrites those files per appid into upload_ files in the
 * external files folder. It then joins all upload_ files per appid into a randomly named temp file
 * and posts each one with device fields. Source and upload_ files are deleted only after a
 * "000000" answer. Without a connection, uploadLog only prunes old logs.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrLog {

    /**
     * Day stamp used by appendLog for the log file name prefix; clearLog and createNewLog build
     * their own formatter with the same pattern.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    // 上传日志主函数
    static void uploadLog(Context context) {
        // 检查网络
        if (!HttpUtils.isConnectedToInternet(context)) {
            clearLog(context);
            return;
        }
        // 读取android设备日志
        File dir = context.getExternalFilesDir(null);
        // dir is the external files folder. The source logs live in its asr-log subfolder, while
        // upload_ and temp files are written into dir itself.
        LogFile[] androidLogFileList = readAndroidLogs(dir);

        // 按在线/离线拆分日志并生成待上传文件
        List<LogFile> onlineAndroidLogFileList = new ArrayList<>();
        List<LogFile> offlineAndroidLogFileList = new ArrayList<>();
        for (LogFile logFile : androidLogFileList) {
            // readAndroidLogs leaves a null slot for any file whose name splits into fewer than
            // five parts.
            if (logFile == null) continue;
            if (logFile.isOnline()) {
                onlineAndroidLogFileList.add(logFile);
            } else {
                offlineAndroidLogFileList.add(logFile);
            }
        }
        // Each call writes today's upload_<day>_<appid>_<langType>_<online|offline>.log for each
        // appid and replaces one of the same name, so a second run on the same day does not
        // duplicate lines.
        createNewLog(context, onlineAndroidLogFileList, true);
        createNewLog(context, offlineAndroidLogFileList, false);

        // 读取旧日志
        File[] uploadArr = dir.listFiles((dir1, name) -> name.startsWith("upload_") && name.endsWith(".log"));
        if (uploadArr == null) {
            return;
        }

        List<LogFile> onlineUploadLogList = new ArrayList<>();
        List<LogFile> offlineUploadLogList = new ArrayList<>();
        for (File file: uploadArr) {
            // Expects upload, day, appid, langType and then the online/offline part with ".log". A
            // matching name with fewer than five parts throws here, and an appid or langType
            // containing "_" shifts the fields.
            String[] splits = file.getName().split("_");
            // "offline.log" does not contain "online", so each file lands in at most one list.
            if (splits[4].contains("online")) {
                onlineUploadLogList.add(new LogFile(file, splits[1], splits[2], splits[3], true, ""));
            }
            else if (splits[4].contains("offline")) {
                offlineUploadLogList.add(new LogFile(file, splits[1], splits[2], splits[3], false, ""));
            }
        }

        // 将老日志的 离线和在线日志拼接成字符串
        Map<String, Pair<String, String>> onlCtxMap = readAllFiles(onlineUploadLogList); // <appid, <langType, content>>
        Map<String, Pair<String, String>> offCtxMap = readAllFiles(offlineUploadLogList);

        boolean onlEmpty = true;
        boolean offEmpty = true;

        // An appid whose joined text is empty triggers deletion of the files in the online upload
        // list; any appid with text marks the online side as having data.
        for (String key : onlCtxMap.keySet()) {
            if (onlCtxMap.get(key).second.isEmpty()) {
                for (LogFile logFile : onlineUploadLogList) {
                    logFile.getFile().delete();
                }
            } else {
                onlEmpty = false;
            }
        }
        for (String key : offCtxMap.keySet()) {
            if (offCtxMap.get(key).second.isEmpty()) {
                for (LogFile logFile : offlineUploadLogList) {
                    logFile.getFile().delete();
                }
            } else {
                offEmpty = false;
            }
        }


        // Reaching here with both sides empty means no temp file has been made yet, so nothing
        // needs cleanup.
        if (onlEmpty && offEmpty) {
            // 没有需要上报的日志
            return;
        }

        // 创建两个临时文件(离线和在线)
        Map<String, Pair<String, File>> onlTmpFileMap = createTmpFiles(dir, onlCtxMap);
        Map<String, Pair<String, File>> offTmpFileMap = createTmpFiles(dir, offCtxMap);

        boolean onlTmpEmpty = true;
        boolean offTmpEmpty = true;

        // File.length() is 0 when the write failed or produced nothing, so a side counts as
        // non-empty only if some temp file holds bytes.
        for (String key : onlTmpFileMap.keySet()) {
            if (onlTmpFileMap.get(key).second.length() > 0) {
                onlTmpEmpty = false;
                break;
            }
        }
        for (String key : offTmpFileMap.keySet()) {
            if (offTmpFileMap.get(key).second.length() > 0) {
                offTmpEmpty = false;
                break;
            }
        }
        // Every path removes the temp files: directly here, in the else branches, or in the upload
        // callbacks.
        if (onlTmpEmpty && offTmpEmpty) {
            // 没有需要上传的日志
            for (String key : onlTmpFileMap.keySet()) {
                onlTmpFileMap.get(key).second.delete();
            }
            for (String key : offTmpFileMap.keySet()) {
                offTmpFileMap.get(key).second.delete();
            }
            return;
        } else {
            if (!onlTmpEmpty) {
                for (String appid : onlTmpFileMap.keySet()) {
                    Map<String, String> userInfo = getUserInfo(context, appid);
                    Pair<String, File> pair = onlTmpFileMap.get(appid);
                    // The form sent for this appid is the getUserInfo fields plus online and
                    // langType.
                    userInfo.put("online", "true");
                    userInfo.put("langType", pair.first);
                    // Success deletes this appid's online sources and upload files. On failure only
                    // the temp file goes, so the upload_ files are sent again on the next run.
                    uploadData(userInfo, pair.second, new UploadCallback() {
                        @Override
                        public void onSuccess() {
                            // 删除android原本的在线日志文件
                            for (LogFile logFile : onlineAndroidLogFileList) {
                                // Only files with the matching appid are removed, since each other
                                // appid has its own upload and outcome.
                                if (appid.equals(logFile.getAppId())) logFile.getFile().delete();
                            }
                            // 删除android设备的旧在线日志临时拼接文件
                            for (LogFile logFile : onlineUploadLogList) {
                                if (appid.equals(logFile.getAppId())) logFile.getFile().delete();
                            }
                            // 删除android sdk发送的在线临时包
                            pair.second.delete();
                        }

                        @Override
                        public void onFail() {
                            // 删除android sdk发送的在线临时包
                            pair.second.delete();
                        }
                    });
                }
            } else {
                for (String appid : onlTmpFileMap.keySet()) {
                    // 删除临时包
                    onlTmpFileMap.get(appid).second.delete();
                }
            }
            if (!offTmpEmpty) {
                for (String appid : offTmpFileMap.keySet()) {
                    Map<String, String> userInfo = getUserInfo(context, appid);
                    Pair<String, File> pair = offTmpFileMap.get(appid);
                    userInfo.put("online", "false");
                    userInfo.put("langType", pair.first);
                    // Mirrors the online branch for offline files, keyed by the same appid and the
                    // offline lists.
                    uploadData(userInfo, pair.second, new UploadCallback() {
                        @Override
                        public void onSuccess() {
                            // 删除android原本的离线日志文件
                            for (LogFile logFile : offlineAndroidLogFileList) {
                                if (appid.equals(logFile.getAppId())) logFile.getFile().delete();
                            }
                            // 删除android设备的旧离线日志临时拼接文件
                            for (LogFile logFile : offlineUploadLogList) {
                                if (appid.equals(logFile.getAppId())) logFile.getFile().delete();
                            }
                            // 删除android sdk发送的离线临时包
                            pair.second.delete();
                        }

                        @Override
                        public void onFail() {
                            // 删除android sdk发送的离线临时包
                            pair.second.delete();
                        }
                    });
                }
            } else {
                for (String appid : offTmpFileMap.keySet()) {
                    offTmpFileMap.get(appid).second.delete(); // 删除临时包
                }
            }
        }

    }

    private static void add(Map<String, List<File>> map, String appid, File file) {
        if (map.containsKey(appid)) {
            map.get(appid).add(file);
        } else {
            List<File> list = new ArrayList<>();
            list.add(file);
            map.put(appid, list);
        }
    }

    /**
     * Matches codes exactly or by prefix. For example, "110099" matches through prefix "1100",
     * while "120001" matches nothing because only "120002" is listed. onlineError drops these
     * codes and onlineWarning keeps only them, so a code given to both is logged by exactly one.
     */
    private static boolean isOnlineWarning(Errors.Err err) {
        String c = err.getCode();
        return "110100".equals(c) ||
                "23111".equals(c) ||
                "130001".equals(c) ||
                "140000".equals(c) ||
                "200003".equals(c) ||
                "00000".equals(c) ||
                "300002".equals(c) ||
                "300003".equals(c) ||
                "120002".equals(c) ||
                c.startsWith("1100") ||
                c.startsWith("14001") ||
                c.startsWith("210") ||
                c.startsWith("11011") ||
                c.startsWith("00000") ||
                c.startsWith("310");
    }

    /**
     * Offline errors with these two codes are not logged; offlineWarning has no such filter.
     */
    private static boolean isSkippedOfflineError(Errors.Err err) {
        String c = err.getCode();
        return "110100".equals(c) ||
                "130001".equals(c);
    }

    public static void onlineError(Context context, String appid, String serialNo, Asr.Type type, Errors.Err err, String langType) {
        if (isOnlineWarning(err)) return;
        // Logs the message as "code|msg". offInit is passed as true, but appendLog reads it only
        // for offline entries.
        appendLog(context, appid, serialNo, "error", err.getCode() + "|" + err.getMsg(), true, langType, type, true);
    }

    static void offlineError(Context context, String appid, String serialNo, Asr.Type type, String jniMsg, Errors.Err err, boolean online, String langType, boolean offInit) {
        // Returns at once for online runs, so only offline runs are recorded. A non-blank jniMsg
        // becomes a third field: code "x", msg "y" and jniMsg "z" give "x|y|z".
        if (online) return;
        if (isSkippedOfflineError(err)) return;
        String msg = err.getCode() + "|" + err.getMsg();
        if (jniMsg != null && !jniMsg.trim().isEmpty()) {
            msg += "|" + jniMsg;
        }
        appendLog(context, appid, serialNo, "error", msg, false, langType, type, offInit);
    }

    static void onlineWarning(Context context, String appid, String serialNo, Asr.Type type, Errors.Err err, String langType) {
        if (!isOnlineWarning(err)) return;
        appendLog(context, appid, serialNo, "warning", err.getCode() + "|" + err.getMsg(), true, langType, type, true);
    }

    static void offlineWarning(Context context, String appid, String serialNo, Asr.Type type, Errors.Err err, boolean online, String langType, boolean offInit) {
        if (online) return;
        appendLog(context, appid, serialNo, "warning", err.getCode() + "|" + err.getMsg(), false, langType, type, offInit);
    }

    /**
     * Builds "[<unix seconds>] [serialNo] [asr] [product] [type] msg". The seconds come from
     * currentTimeMillis()/1000, so 1500 ms gives 1.
     */
    private static String format(String serialNo, String product, String type, String msg) {
        return String.format(Locale.CHINA, "[%d] [%s] [%s] [%s] [%s] %s",
                System.currentTimeMillis() / 1000,
                serialNo,
                "asr",
                product,
                type,
                msg
        );
    }

    /**
     * Deletes asr-log files whose name has exactly five "_" parts and whose first part parses as
     * yyyyMMdd more than 30 whole days ago. A file 31 days old gives 31*86400/86400 = 31 > 30 and
     * is deleted. At 30 days 23 hours, integer division gives 30 and the file stays.
     */
    private static void clearLog(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        File logDir = getLogDir(context);
        File[] logFiles = logDir.listFiles();
        if (logFiles == null) return;
        for (File file : logFiles) {
            String[] split = file.getName().split("_");
            if (split.length != 5) continue;
            try {
                Date date = sdf.parse(split[0]);
                Date now = new Date();
                long timestampDiff = (now.getTime() - date.getTime()) / 1000;
                long dayDiff = timestampDiff / 3600 / 24;
                if (dayDiff > 30) {
                    file.delete();
                }
            } catch (ParseException e) {
                // A first part that does not parse only prints a stack trace, and the file is
                // kept.
                e.printStackTrace();
            }
        }
    }

    /**
     * Online entries use SpeechRecognizer for RECOGNIZER and SpeechTranscriber otherwise. Offline
     * entries use OfflineTranscriber1 when offInit is true and OfflineTranscriber2 otherwise. For
     * example, appid "a1", langType "cn", offline error gives "<day>_a1_cn_offline_error.log", the
     * five-part form that clearLog and readAndroidLogs split.
     */
    private static void appendLog(Context context, String appid, String serialNo, String type, String msg, boolean online, String langType, Asr.Type asrType, boolean offInit) {
        String product = "SpeechRecognizer";
        String onOff = "online";
        if (!online) {
            onOff = "offline";
            if (offInit) {
                product = "OfflineTranscriber1";
            } else {
                product = "OfflineTranscriber2";
            }
        } else {
            if (asrType == Asr.Type.RECOGNIZER) {
                product = "SpeechRecognizer";
            } else {
                product = "SpeechTranscriber";
            }
        }

        String logMsg = format(serialNo, product, type, msg);

        File logDir = getLogDir(context);

        File file = new File(logDir, sdf.format(new Date()) + "_" + appid + "_" + langType + "_" + onOff + "_" + type + ".log");
        // A createNewFile failure is only printed; writeToFile's append-mode stream also creates a
        // missing file.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeToFile(file, logMsg);
    }

    static File getLogDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        File logDir = new File(dir, "asr-log");
        // A regular file named asr-log is replaced by a directory so the logs have a folder to go
        // in.
        if (logDir.exists() && logDir.isFile()) {
            logDir.delete();
            logDir.mkdirs();
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    /**
     * Appends msg and a newline as UTF-8, opening and closing the file on every call.
     */
    private static void writeToFile(File file, String msg) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private interface UploadCallback {
        void onSuccess();

        void onFail();
    }

    // 返回 <appid, <langType, 临时文件>>
    private static Map<String, Pair<String, File>> createTmpFiles(File dir, Map<String, Pair<String, String>> map) {
        Map<String, Pair<String, File>> ret = new HashMap<>();
        for (String appid : map.keySet()) {
            // 创建并写入临时文件
            File file = new File(dir, UUID.randomUUID().toString());
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(map.get(appid).second.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }

            ret.put(appid, new Pair<>(map.get(appid).first, file));
        }
        return ret;
    }

    /**
     * Files keep list order within an appid. The langType comes from the first file only, so one
     * appid's files with different langTypes are sent under the first one.
     */
    private static Map<String, Pair<String, String>> readAllFiles(List<LogFile> list) {
        Map<String, List<LogFile>> map = new HashMap<>();
        for (LogFile logFile : list) {
            String appid = logFile.getAppId();
            if (map.containsKey(appid)) {
                map.get(appid).add(logFile);
            } else {
                ArrayList<LogFile> arrayList = new ArrayList<>();
                arrayList.add(logFile);
                map.put(appid, arrayList);
            }
        }


        Map<String, Pair<String, String>> ret = new HashMap<>();
        for (String appid : map.keySet()) {
            List<LogFile> files = map.get(appid);
            StringBuilder builder = new StringBuilder();
            for (LogFile logFile : files) {
                // 读取文件并在后面添加回车
                String content = readFileContent(logFile.getFile());
                builder.append(content);
            }
            // appid, <langType, content>
            ret.put(appid, new Pair<>(files.get(0).getLangType(), builder.toString()));
        }

        return ret;
    }

    /**
     * Reads with the default charset and adds "\n" after every line, so a last line without a
     * newline still ends with one.
     */
    private static String readFileContent(File file) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String s;
            while ((s = bufferedReader.readLine()) != null) {
                builder.append(s).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Accepts only names ending in _warning.log, _error.log or _info.log. A missing folder yields
     * an empty array, and the fifth name part keeps its suffix, such as "error.log".
     */
    private static LogFile[] readAndroidLogs(File dir) {
        File logFolder = new File(dir, "asr-log");
        File[] logFiles = logFolder.listFiles((dir1, name) ->
                name.endsWith("_warning.log") ||
                        name.endsWith("_error.log") ||
                        name.endsWith("_info.log"));
        if (logFiles == null) {
            logFiles = new File[0];
        }

        LogFile[] ret = new LogFile[logFiles.length];
        for (int i = 0; i < logFiles.length; i++) {
            File file = logFiles[i];
            String[] split = file.getName().split("_");
            // The slot stays null when the name has fewer than five parts, and uploadLog skips it.
            if (split.length >= 5) {
                ret[i] = new LogFile(file, split[0], split[1], split[2], "online".equals(split[3]), split[4]);
            }
        }

        return ret;
    }

    /**
     * Only status "000000" calls onSuccess. Any other status, a body that is not JSON or a failed
     * request calls onFail.
     */
    private static void uploadData(Map<String, String> userInfo, File tmpFile, UploadCallback callback) {
        HttpUtils.postFormFile(Constants.getUploadUrl(), userInfo, tmpFile, HttpUtils.TEXT, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                callback.onFail();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if ("000000".equals(status)) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        });
    }


    /**
     * Builds a new map on each call because uploadLog adds online and langType to it per upload.
     * device_id is the ANDROID_ID secure setting.
     */
    private static Map<String, String> getUserInfo(Context context, String appid) {
        Map<String, String> map = new HashMap<>();
        map.put("sdk", "android");
        map.put("version", BuildConfig.VersionName);
        map.put("os", "Android " + Build.VERSION.RELEASE);
        map.put("app_id", appid);
        map.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return map;
    }


    /**
     * Returns at once for an empty list. Otherwise it groups by appid and writes one upload_ file
     * per appid, taking the langType in the name from that appid's first file.
     */
    private static void createNewLog(Context context, List<LogFile> list, boolean online) {
        if (list.isEmpty()) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String onlineStr = "online";
        if (!online) {
            onlineStr = "offline";
        }

        Map<String, List<LogFile>> map = new HashMap<>();
        for (LogFile logFile : list) {
            String appid = logFile.getAppId();
            if (map.containsKey(appid)) {
                map.get(appid).add(logFile);
            } else {
                ArrayList<LogFile> arrayList = new ArrayList<>();
                arrayList.add(logFile);
                map.put(appid, arrayList);
            }
        }

        for (String appid : map.keySet()) {
            List<LogFile> logFiles = map.get(appid);
            String format = sdf.format(new Date());
            File uploadLog = new File(context.getExternalFilesDir(null), "upload_" + format + "_" + appid + "_" + logFiles.get(0).getLangType() + "_" + onlineStr + ".log");
            try {
                if (!uploadLog.exists()) {
                    boolean newFile = uploadLog.createNewFile();
                    // On a creation failure this appid is skipped, and its source logs stay for
                    // the next run.
                    if (!newFile) {
                        Log.e("AsrLog", "upload.log 创建失败");
                        continue;
                    }
                    writeLog(logFiles, uploadLog);
                } else {
                    // writeLog opens dst with a non-appending FileWriter, so the old contents are
                    // replaced by the current source logs.
                    writeLog(logFiles, uploadLog);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * A source that fails in appendToFile is printed and skipped, so dst still gets the others. An
     * error on flush or close goes up to createNewLog's catch.
     */
    private static void writeLog(List<LogFile> list, File dst) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(dst));
        for (LogFile src : list) {
            appendToFile(writer, src);
        }
        writer.flush();
        writer.close();
    }

    private static void appendToFile(BufferedWriter dstFile, LogFile srcFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(srcFile.getFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                dstFile.write(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
