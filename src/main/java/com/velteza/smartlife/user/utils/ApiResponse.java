/*
 * Plain data holder for a server reply: a string code, a success flag, a message, a total size of
 * any type and a nested content object with an update JSON path, a timestamp and a themes path.
 * Values are only set and read through the accessors, with no checks or conversion.
 */
package com.velteza.smartlife.user.utils;

public class ApiResponse {
    private String code;
    private boolean result;
    private String msg;
    private VersionContent content;
    /**
     * Typed as Object, so whatever was set comes back unconverted and callers must check its type
     * themselves.
     */
    private Object totalSize;

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isResult() {
        return this.result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public VersionContent getContent() {
        return this.content;
    }

    public void setContent(VersionContent content) {
        this.content = content;
    }

    public Object getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(Object totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Static nested class with a public no-argument constructor, so it can be created and filled
     * without an ApiResponse instance.
     */
    public static class VersionContent {
        private String updateJsonPath;
        /**
         * Kept as a String; nothing here parses it.
         */
        private String timeStamp;
        private String themesPath;

        public VersionContent() {
        }

        public String getUpdateJsonPath() {
            return this.updateJsonPath;
        }

        public void setUpdateJsonPath(String updateJsonPath) {
            this.updateJsonPath = updateJsonPath;
        }

        public String getTimeStamp() {
            return this.timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getThemesPath() {
            return this.themesPath;
        }

        public void setThemesPath(String themesPath) {
            this.themesPath = themesPath;
        }
    }
}
