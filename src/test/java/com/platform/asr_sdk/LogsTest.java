/*
 * Checks where the SDK's two loggers write and what they delete, on a device with no network.
 * HyLog writes one file per day under logs and removes files older than its keep period. AsrLog
 * writes per-day files named by date, app id, language and online or offline mode, keeping errors
 * and warnings apart. With no network, uploadLog prunes old files instead of uploading.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final Context ctx = Host.device(false);
    private final File files = ctx.getExternalFilesDir(null);

    /**
     * The date daysAgo whole days of 86,400,000 ms back, as yyyyMMdd in the default time zone;
     * day(0) is today.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void hyLogWritesTheDailyFileAndPurgesOldOnes() throws Exception {
        File logs = new File(files, "logs");
        logs.mkdirs();
        File old = new File(logs, "asr-" + day(10) + ".log");
        File recent = new File(logs, "asr-" + day(3) + ".log");
        old.createNewFile();
        recent.createNewFile();
        // A negative keep period falls back to the default of 7. So the 10-day-old file goes and
        // the 3-day-old one stays.
        HyLog.setLogSaveDays(-1);
        assertEquals(7, HyLog.getLogSaveDays());
        HyLog.debug(ctx, "first");
        HyLog.error(ctx, "second");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        String text = read(new File(logs, "asr-" + day(0) + ".log"));
        // (?s) and the whole-string match require exactly these two lines, in call order, each
        // stamped with a time made of digits, colons and dots.
        assertTrue(text, text.matches("(?s)\\[[0-9:.]+\\] DEBUG - first\n\\[[0-9:.]+\\] ERROR - second\n"));
    }

    @Test
    public void onlineErrorsSkipWarningCodes() throws Exception {
        // The regex below matches the whole file, so the second call must add nothing to the error
        // log; only the sn1 line may exist.
        AsrLog.onlineError(ctx, "app1", "sn1", Asr.Type.RECOGNIZER, Errors.errParams.addMsgs("lang_type"), "en-US");
        AsrLog.onlineError(ctx, "app1", "sn2", Asr.Type.RECOGNIZER, Errors.errLangNotAuth, "en-US");
        File dir = new File(files, "asr-log");
        String errors = read(new File(dir, day(0) + "_app1_en-US_online_error.log"));
        assertTrue(errors, errors.matches("\\[\\d+\\] \\[sn1\\] \\[asr\\] \\[SpeechRecognizer\\] \\[error\\] 200000\\|lang_type Invalid Parameter\n"));
    }

    @Test
    public void offlineErrorsSkipOnlineSessionsAndMicrophoneCodes() throws Exception {
        // Only sn1 may reach the error file. The whole-file regex shows that the recorder error of
        // sn2 and the call with its first flag true (sn3) write nothing there. The jni message
        // follows a second bar.
        AsrLog.offlineError(ctx, "app2", "sn1", Asr.Type.TRANSCRIBER, "jni said", Errors.errOfflineModelNotLoaded, false, "en-US", true);
        AsrLog.offlineError(ctx, "app2", "sn2", Asr.Type.TRANSCRIBER, "", Errors.errRecorderUninit, false, "en-US", true);
        AsrLog.offlineError(ctx, "app2", "sn3", Asr.Type.TRANSCRIBER, "", Errors.errParams, true, "en-US", true);
        AsrLog.offlineWarning(ctx, "app2", "sn4", Asr.Type.TRANSCRIBER, Errors.errParams2, false, "en-US", false);
        File dir = new File(files, "asr-log");
        String errors = read(new File(dir, day(0) + "_app2_en-US_offline_error.log"));
        assertTrue(errors, errors.matches("\\[\\d+\\] \\[sn1\\] \\[asr\\] \\[OfflineTranscriber1\\] \\[error\\] 140002\\|Please Load The Model First\\|jni said\n"));
        String warnings = read(new File(dir, day(0) + "_app2_en-US_offline_warning.log"));
        // Warnings go to a separate file with the same naming.
        assertTrue(warnings, warnings.contains("[sn4] [asr] [OfflineTranscriber2] [warning] 200002|"));
    }

    @Test
    public void withoutNetworkOnlyLogsOver30DaysArePruned() throws Exception {
        // With no network, uploadLog only prunes: the 32-day-old file is deleted, the 29-day-old
        // one is kept, and no upload_ file is left in the external files dir.
        File dir = AsrLog.getLogDir(ctx);
        File old = new File(dir, day(32) + "_app3_en-US_offline_error.log");
        File kept = new File(dir, day(29) + "_app3_en-US_offline_error.log");
        old.createNewFile();
        kept.createNewFile();
        AsrLog.uploadLog(ctx);
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertEquals(0, files.list((d, name) -> name.startsWith("upload_")).length);
    }
}
