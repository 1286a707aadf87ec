/*
 * Holds the descriptive fields of one log file: the File itself plus string date, app id, language
 * and level, and a boolean online flag. Every field is final and set once in the constructor, and
 * only getters follow, so instances never change.
 */
package com.platform.asr_sdk;

import java.io.File;

public class LogFile {

    private final File file;

    private final String date;

    private final String appId;

    private final String langType;

    private final boolean online;

    private final String level;

    public LogFile(File file, String date, String appId, String langType, boolean online, String level) {
        this.file = file;
        this.date = date;
        this.appId = appId;
        this.langType = langType;
        this.online = online;
        this.level = level;
    }

    public File getFile() {
        return file;
    }

    public String getDate() {
        return date;
    }

    public String getAppId() {
        return appId;
    }

    public String getLangType() {
        return langType;
    }

    public boolean isOnline() {
        return online;
    }

    public String getLevel() {
        return level;
    }
}
