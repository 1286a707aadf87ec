package com.platform.asr_sdk;

/**
 * One cached session: its id, language and the file its audio was saved to.
 */
public class AsrCache {
    private String taskId;
    private String lang;
    private String filePath;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
