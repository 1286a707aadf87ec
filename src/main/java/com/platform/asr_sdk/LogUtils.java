/*
 * Prints the current call stack to standard output, one frame per line, starting with
 * printCallStackTrace itself.
 */
package com.platform.asr_sdk;

public class LogUtils {

    public static void printCallStackTrace() {
        StackTraceElement[] list = new Throwable().getStackTrace();
        for (StackTraceElement e : list) {
            System.out.println(e);
        }
    }
}
