/*
 * Coordinates voice recording, playback, a local file cache and file downloads. The constructor
 * picks a storage directory and initializes the cache there. Recording fills in a default id, path
 * and ext1, starts the recorder and registers the file with the cache. Playing by URL looks for a
 * cached file named after the URL's last path segment, downloading it first if missing.
 * Bad-parameter errors reach the caller's callback on the main thread.
 */
package com.quadatra.voice.lib.service;

import android.Manifest;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.voice.lib.core.VoiceCache;
import com.quadatra.voice.lib.common.api.CloudRecognitionApi;
import com.quadatra.voice.lib.common.api.CloudRecognitionApiImpl;
import com.quadatra.voice.lib.common.DefaultVoiceCache;
import com.quadatra.voice.lib.contants.ErrorCode;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.interfaces.VoicePlayService;
import com.quadatra.voice.lib.interfaces.VoiceRecordService;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.task.PlayServiceImpl;
import com.quadatra.voice.lib.task.RecordServiceImpl;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;

import java.io.File;

public class VoiceFileManager implements VoiceFileService {

    private VoiceCache voiceCache = new DefaultVoiceCache();
    private CloudRecognitionApi recognitionApi = new CloudRecognitionApiImpl();
    private VoiceRecordService recorder = new RecordServiceImpl();
    private VoicePlayService player = new PlayServiceImpl();
    /**
     * Result of getVoicePath, worked out once and then reused.
     */
    private String voicePath;
    /**
     * Bound to the main looper, so posted error callbacks run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public VoiceFileManager() {
        // The root directory must be set before init, since init runs against that directory.
        voiceCache.setRootDir(getVoicePath());
        voiceCache.init();
    }

    @Override
    public boolean isRecording() {
        return recorder.isRecording();
    }

    @Override
    public void startVoiceRecord(final RecordParam param, final RecordCallback recordCallback) {
        // A null param only posts an error asynchronously; the recorder is never touched.
        if (param == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(recordCallback != null){
                        recordCallback.onError(ErrorCode.RtvRespResultType_VoiceRecordParamError,"param is null", null);
                    }
                }
            });
        } else {
            if (param.getFileId() == null) {
                // The default id is the current time in milliseconds as a string.
                param.setFileId(String.valueOf(System.currentTimeMillis()));
            }

            if (param.getFilePath() == null) {
                // The default file is <voice dir>/voice<current millis>.amr.
                param.setFilePath(getVoicePath() + "/voice" + String.valueOf(System.currentTimeMillis()) + ".amr");
            }

            if(param.getExt1() == null){
                param.setExt1("");
            }

            recorder.startVoiceRecord(param, recordCallback);
            // The path is added to the cache right after recording starts, whether or not
            // recording goes on to succeed.
            voiceCache.addVoiceFile(param.getFilePath());
        }
    }


    /**
     * Uses the external app files directory only when storage is mounted and write permission is
     * granted, and otherwise the internal files directory. Because the choice is stored, later
     * permission changes do not move it.
     */
    private String getVoicePath(){
        if(this.voicePath != null){
            return this.voicePath;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && PermssionUtils.checkPermision(CommonLib.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MLog.i("had WRITE_EXTERNAL_STORAGE permission");
            this.voicePath = CommonLib.getInstance().getContext().getExternalFilesDir(null).getPath();
        } else {
            MLog.i("had not WRITE_EXTERNAL_STORAGE permission");
            this.voicePath = CommonLib.getInstance().getContext().getFilesDir().getPath();
        }
        MLog.i("voice path : " + voicePath);

        return this.voicePath;
    }

    @Override
    public void stopVoiceRecord() {
        recorder.stopVoiceRecord();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void startPlayVoice(String filePath, PlayCallback playCallback) {

        if (TextUtils.isEmpty(filePath)) {
            postError(ErrorCode.RtvRespResultType_VoicePlayParamError, "filePath is null", playCallback);
        } else {
            // Any current playback stops before the file is checked, so a missing file still ends
            // the old playback.
            if (player.isPlaying()) {
                player.stopPlayVoice();
            }

            File file = new File(filePath);
            if (!file.exists()) {
                postError(ErrorCode.RtvRespResultType_VoicePlayParamError, "file is not exist", playCallback);
            } else {
                player.startPlayVoice(filePath, playCallback);
            }

        }

    }

    @Override
    public void startPlayVoiceByUrl(final String url, String fileMd5, final PlayCallback playCallback) {
        if (TextUtils.isEmpty(url)) {
            postError(ErrorCode.RtvRespResultType_VoicePlayParamError, "url is null", playCallback);
        } else {
            // A URL with no slash has no last segment to use as a file name.
            if(!url.contains("/")){
                postError(ErrorCode.RtvRespResultType_VoicePlayParamError, "url is error 1", playCallback);
            }else{
                // The slash is kept, so a URL ending in /a/b.amr gives "/b.amr", and the local
                // path becomes the cache path plus "/b.amr".
                String fileName = url.substring(url.lastIndexOf("/"));
                final String localPath = voiceCache.getCachePath() + fileName;
                MLog.i("play voice file : " + localPath);
                File file = new File(localPath);
                if (file.exists()) {
                    startPlayVoice(localPath, playCallback);
                } else {
                    MLog.i("download voice file : " + localPath);
                    recognitionApi.downloadFile(url, localPath, new HttpRequestCallback() {
                        @Override
                        public void onResult(Object o) {
                            // The path passed in is not used; playback uses the precomputed
                            // localPath.
                            onDownloaded((String) o);
                        }

                        public void onDownloaded(String path) {
                            voiceCache.addVoiceFile(localPath);
                            startPlayVoice(localPath, playCallback);
                        }

                        @Override
                        public void onError(Exception e) {
                            // A download failure goes to MessageDispatch, not to playCallback, so
                            // that callback gets no onError here.
                            MessageDispatch.getInstance().dispatchError(ErrorCode.RtvRespResultType_VoicePlayDownloadError, "download fail : " + url);
                        }
                    });
                }
            }

        }
    }

    @Override
    public void stopPlayVoice() {
        player.stopPlayVoice();
    }

    /**
     * Posts to the main thread; a null callback is skipped.
     */
    private void postError(final int code, final String msg, final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }


}
