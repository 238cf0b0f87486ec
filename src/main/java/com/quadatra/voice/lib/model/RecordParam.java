/*
 * Holds the settings for one recording: a local file path, a mode, a file id, an extra string
 * field, a gender-recognition flag and a language code. Instances come from create(), then the
 * Builder setters, then builder(), which copies each builder field into a new RecordParam. After
 * building, path, mode, file id and ext1 can still be changed through setters. The gender flag and
 * language can only be set through the Builder.
 */
package com.quadatra.voice.lib.model;

public class RecordParam {

    // 本地保存文件名
    private String filePath;

    // 录音模式, 默认为1
    private int mode = 1;

    private String fileId;

    private String ext1;

    // 是否自动识别性别
    private boolean genderRecognitionFlag = false;

    // 语种
    private int language = 0;



    /**
     * Private, so outside callers must go through the Builder.
     */
    private RecordParam() {}

    /**
     * Copies all six builder fields, overwriting the field initializers above. A later change to
     * the Builder does not affect an instance already built.
     */
    private RecordParam(Builder builder) {
        this.filePath = builder.filePath;
        this.mode = builder.mode;
        this.fileId = builder.fileId;
        this.ext1 = builder.ext1;
        this.genderRecognitionFlag = builder.genderRecognitionFlag;
        this.language = builder.language;
    }

    public boolean isGenderRecognitionFlag() {
        return genderRecognitionFlag;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The parameter named voiceFileName is stored as the same path that getFilePath returns.
     */
    public void setFilePath(String voiceFileName) {
        this.filePath = voiceFileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public int getLanguage() {
        return language;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private String filePath;
        /**
         * Starts at 1, the field default, because the builder's value overrides it. A built
         * RecordParam therefore has mode 1 unless setMode is called.
         */
        private int mode = 1;
        private boolean genderRecognitionFlag = false;
        private int language = 0;

        private String fileId;

        private String ext1;

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setFileId(String fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder setExt1(String ext1) {
            this.ext1 = ext1;
            return this;
        }

        public Builder setGenderRecognitionFlag(boolean genderRecognitionFlag) {
            this.genderRecognitionFlag = genderRecognitionFlag;
            return this;
        }

        public Builder setLanguage(int language) {
            this.language = language;
            return this;
        }

        /**
         * Each call creates a new RecordParam, so one Builder can produce several independent
         * instances. For example, two calls after setMode(2) yield two separate objects, both with
         * mode 2.
         */
        public RecordParam builder() {
            return new RecordParam(this);
        }
    }
}
