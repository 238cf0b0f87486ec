package com.quadatra.voice.lib.common.api;

import com.lib.commonlib.http.HttpRequestCallback;

/**
 * The file service: voice files go up for a download URL, or for speech recognition, and come
 * down again by URL. Callbacks run on the HTTP client's threads.
 */
public interface CloudRecognitionApi {

    /**
     * Saves the file at url to localPath; onResult gets localPath.
     */
    void downloadFile(String url, String localPath, HttpRequestCallback<String> callback);

    /**
     * Uploads the file; onResult gets the answer with its download URL.
     */
    void uploadFile(String filePath, HttpRequestCallback<FileResult> callback);

    /**
     * Sends the recorded file for speech recognition in language (a
     * VoiceConstant.EVoiceRecognitionLanguage value); onResult gets the answer with the text and
     * the file's download URL.
     */
    void speechDiscern(String filePath, int language, HttpRequestCallback<FileResult> callback);

    /**
     * The service's JSON answer. result 0 is success.
     */
    class FileResult {
        private int result;
        private String msg;
        private String url;
        private String text;

        public int getResult() {
            return result;
        }

        public String getMsg() {
            return msg;
        }

        public String getUrl() {
            return url;
        }

        public String getText() {
            return text;
        }
    }
}
