/*
 * Records one AMR file at a time. startVoiceRecord opens the shared encoder handle and queues an
 * AudioRecordFileTaskImpl, and RecordSession encodes, counts and reports the PCM that task reads
 * as throttled onVolume posts. When the recorder reports status 1, the session closes the encoder,
 * clears the service's session under the service lock and checks the take. A recorder error or a
 * take shorter than a second deletes the file and posts onError. A kept file gets its duration,
 * then optional gender recognition, then the mode step that may upload it or have it recognised,
 * before onFinish is posted to the main thread.
 */
package com.quadatra.voice.lib.task;

import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.quadatra.speech.recognition.SpeechRecognitionLib;
import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecognitionResult;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.voice.lib.common.api.CloudRecognitionApi;
import com.quadatra.voice.lib.common.api.CloudRecognitionApiImpl;
import com.quadatra.voice.lib.contants.ErrorCode;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceRecordService;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the microphone to an AMR file at the codec's sample rate (AMR-NB at 8000 Hz, AMR-WB at
 * 16000 Hz), then, by the param's mode, uploads it (2) or has it recognised (3), after an
 * optional gender recognition. Every callback runs on the main thread. One recording at a time.
 */
public class RecordServiceImpl implements VoiceRecordService {

    // recordings shorter than this are dropped with 10007
    private static final int MIN_RECORD_TIME_MS = 1000;
    // onVolume comes at most this often
    private static final int VOLUME_INTERVAL_MS = 100;
    // the codec handle of the recorder's encoder
    private static final String CODEC_USER_ID = "voice_file_record";

    /**
     * Single thread, so a queued recorder task waits for any previous one to return.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance shared by every session for the upload and recognition steps after recording.
     */
    private final CloudRecognitionApi cloudApi = new CloudRecognitionApiImpl();
    /**
     * Set under this object's lock once the task is queued and cleared under the same lock at
     * status 1; volatile so stopVoiceRecord and isRecording read it without the lock.
     */
    private volatile RecordSession session;
    /**
     * Guarded by this object's lock in recognizeGender, so the recognition library's init runs at
     * most once per service.
     */
    private boolean speechInited = false;

    @Override
    public synchronized void startVoiceRecord(RecordParam param, RecordCallback callback) {
        // A second start while one is running is refused with onError, and the running session is
        // left untouched; the refused param goes back with the error.
        if (session != null) {
            postError(ErrorCode.RtvRespResultType_VoiceRecordError, "is recording, stop it first", param, callback);
            return;
        }
        MLog.i("start record : " + param.getFilePath() + ", mode : " + param.getMode());
        RecordSession next = new RecordSession(param, callback);
        // session is assigned after start() but still under the lock, and status 1 clears it under
        // the same lock, so a recorder that ends at once cannot have its clearing overwritten by
        // this assignment.
        next.start();
        session = next;
    }

    @Override
    public void stopVoiceRecord() {
        RecordSession current = session;
        // Does nothing once status 1 has cleared the session.
        if (current != null) {
            current.stop();
        }
    }

    /**
     * True from start until the recorder has let go of the microphone; uploading and recognition
     * come after.
     */
    @Override
    public boolean isRecording() {
        return session != null;
    }

    /**
     * One recording: AudioRecordFileTaskImpl reads the microphone on the executor, this encodes
     * its PCM and watches its data, status and errors.
     */
    private class RecordSession implements AudioDataTransform, AudioDataCallback, AudioStatusCallback, AudioErrorCallback {
        private final RecordParam param;
        private final RecordCallback callback;
        private final AudioRecordFileTaskImpl task = new AudioRecordFileTaskImpl();
        /**
         * Read from the codec once at construction, so the recorder, the encoder and the duration
         * maths all use the same rate for this session.
         */
        private final int sampleRate = CodecManager.getInstance().getCodecParam().sampleSizeInHz;
        /**
         * Written by stop() from the caller's thread and read when status 0 arrives.
         */
        private volatile boolean stopRequested = false;
        // the first recorder error, reported when the recorder has stopped
        private volatile String error;
        /**
         * Counts PCM samples from type-2 data only; onRecorded derives the length of the take from
         * it, not from the file.
         */
        private long samples = 0;
        /**
         * Minus the interval so that the very first read already reports a volume.
         */
        private long lastVolumeMs = -VOLUME_INTERVAL_MS;

        RecordSession(RecordParam param, RecordCallback callback) {
            this.param = param;
            this.callback = callback;
        }

        void start() {
            AudioParam audioParam = new AudioParam();
            audioParam.sampleSizeInHz = sampleRate;
            // AudioRecordFileTaskImpl takes 160-sample reads, two to a chunk it encodes
            audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER_160;
            task.setAudioParam(audioParam);
            task.setFilePath(param.getFilePath());
            task.setAudioDataTransform(this);
            task.setAudioDataCallback(this);
            task.setAudioStatusCallback(this);
            task.setAudioErrorCallback(this);
            // Opened before the task is queued so the encoder exists for the first transform call;
            // status 1 closes it.
            CodecManager.getInstance().openEncodeHandler(CODEC_USER_ID, AudioParam.AUDIO_FORMAT_AMR);
            executor.submit(task);
        }

        void stop() {
            stopRequested = true;
            // stopRequested lets status 0 repeat this when the stop comes before the microphone is
            // open.
            task.setRunFlag(false);
        }

        @Override
        public int transform(short[] pcm, byte[] out) {
            // Encodes one chunk of PCM into out through the shared encoder handle and returns the
            // encoder's own result.
            return CodecManager.getInstance().encode(CODEC_USER_ID, pcm, out);
        }

        @Override
        public int transform(ByteAudioData in, short[] out) {
            // the recorder only encodes
            return 0;
        }

        @Override
        public void onData(int type, Object data, int level) {
            // type 2 is each PCM read; the encoded chunks (type 4) are already in the file
            if (type != 2) {
                return;
            }
            // At 8000 Hz with 160-sample reads each read adds 20 ms, so after 50 reads samples is
            // 8000 and timeMs 1000; at 16000 Hz each read adds 10 ms.
            samples += ((short[]) data).length;
            final long timeMs = samples * 1000 / sampleRate;
            // The first read reports at once, then one report comes per 100 ms of recorded audio.
            if (timeMs - lastVolumeMs >= VOLUME_INTERVAL_MS) {
                lastVolumeMs = timeMs;
                final float volume = level;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onVolume((int) timeMs, volume);
                        }
                    }
                });
            }
            // Compared in milliseconds; reaching the limit ends the take through the run flag
            // without stopRequested and without an error, so the file is kept like any other take.
            if (timeMs >= VoiceConstant.MAX_RECORD_AUDIO_FILE_LEN) {
                MLog.i("record reach max time, stop");
                task.setRunFlag(false);
            }
        }

        @Override
        public void onError(int errorCode, String errorInfo) {
            MLog.e("record error : " + errorCode + " : " + errorInfo);
            // Keeps only the first error text; later errors are logged but not reported.
            if (error == null) {
                error = errorInfo;
            }
            task.setRunFlag(false);
        }

        @Override
        public void onStatus(int status, String statusInfo, String context) {
            switch (status) {
                case 0:
                    // a stop that came while the microphone was opening
                    if (stopRequested) {
                        task.setRunFlag(false);
                    }
                    // onStart is posted even when a stop has already come in, and the main looper
                    // runs posts in order, so onStart always comes before the final onFinish or
                    // onError.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onStart(param);
                            }
                        }
                    });
                    break;
                case 1:
                    // the recorder is released and the file closed
                    CodecManager.getInstance().closeEncodeHandler(CODEC_USER_ID);
                    // The encoder is closed before session is cleared, so a new start, which opens
                    // the same handle name, can never have its handle closed by this old session.
                    synchronized (RecordServiceImpl.this) {
                        session = null;
                    }
                    // From here on the session no longer counts as recording, even though upload
                    // or recognition may still be running.
                    onRecorded();
                    break;
                default:
                    break;
            }
        }

        private void onRecorded() {
            // Any recorder error wins over length: the partial file is deleted and onError carries
            // the first error text.
            if (error != null) {
                FileUtil.delete(param.getFilePath());
                postError(ErrorCode.RtvRespResultType_VoiceRecordError, error, param, callback);
                return;
            }
            // For example, 7200 samples at 8000 Hz give 900 ms, which is under the 1000 ms minimum
            // and drops the file.
            long timeMs = samples * 1000 / sampleRate;
            MLog.i("record finish : " + param.getFilePath() + ", " + timeMs + " ms");
            if (timeMs < MIN_RECORD_TIME_MS) {
                FileUtil.delete(param.getFilePath());
                postError(ErrorCode.RtvRespResultType_RecordTimeIsTooShortError, "record time is too short : " + timeMs + " ms", param, callback);
                return;
            }
            VoiceFileInfo info = new VoiceFileInfo();
            info.setFilePath(param.getFilePath());
            // Seconds as a float; 24000 samples at 8000 Hz give 3.0.
            info.setDuration(samples / (float) sampleRate);
            info.setExt1(param.getExt1());
            if (param.isGenderRecognitionFlag()) {
                recognizeGender(info, param, callback);
            } else {
                finishByMode(info, param, callback);
            }
        }
    }

    /**
     * Takes the first gender SpeechRecognitionLib finds in the file; a failed recognition leaves
     * gender at -1. Either way the mode's step follows.
     */
    private void recognizeGender(final VoiceFileInfo info, final RecordParam param, final RecordCallback callback) {
        // The service lock makes two sessions in a row still call init only once.
        synchronized (this) {
            if (!speechInited) {
                // copies the model the recognition reads
                SpeechRecognitionLib.getInstance().init(CommonLib.getInstance().getContext(), null);
                speechInited = true;
            }
        }
        // Preset so that an error leaves gender unknown; only a result replaces it.
        info.setGender(RecognitionConstants.GENDER_UNKOWN);
        RecongnitionParam recongnitionParam = new RecongnitionParam();
        recongnitionParam.setRecognitionType(RecognitionConstants.RecognitionType_file);
        recongnitionParam.setFilePath(info.getFilePath());
        // The file id rides along as the recognition's ext.
        recongnitionParam.setExt(param.getFileId());
        SpeechRecognitionLib.getInstance().startGenderRecongnition(recongnitionParam, new RecognitionCallback() {
            // both callbacks run on the main thread
            private boolean done = false;

            @Override
            public <Result extends RecognitionResult> void onResult(Result recognitionResult) {
                // done lets only the first callback go on to finishByMode; no lock is needed
                // because both run on the main thread.
                if (done) {
                    return;
                }
                done = true;
                info.setGender(((GenderRecognitionResult) recognitionResult).getGender());
                // Recognition is stopped once a gender has been taken.
                SpeechRecognitionLib.getInstance().stopGenderRecongnition();
                finishByMode(info, param, callback);
            }

            @Override
            public void onError(RecognitionError recognitionError) {
                if (done) {
                    return;
                }
                done = true;
                MLog.i("gender recognition fail : " + recognitionError);
                // A failed gender step does not fail the recording; the mode step runs with gender
                // still unknown.
                finishByMode(info, param, callback);
            }
        });
    }

    /**
     * Mode 2 uploads the file for its url, mode 3 has it recognised for its text and url; any
     * other mode finishes with the local file only.
     */
    private void finishByMode(final VoiceFileInfo info, final RecordParam param, final RecordCallback callback) {
        switch (param.getMode()) {
            case VoiceConstant.RECORD_MODE_UPLOAD:
                // The url comes from the upload result; an upload failure posts onError with the
                // upload code, and the local file is not deleted.
                cloudApi.uploadFile(info.getFilePath(), new HttpRequestCallback<CloudRecognitionApi.FileResult>() {
                    @Override
                    public void onResult(CloudRecognitionApi.FileResult result) {
                        info.setUrl(result.getUrl());
                        postFinish(info, callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        postError(ErrorCode.RtvRespResultType_VoiceUploadError, "upload fail : " + e.getMessage(), param, callback);
                    }
                });
                break;
            case VoiceConstant.RECORD_MODE_UPLOAD_DISCERN:
                // The param's language goes to the recognition request; both text and url come
                // from the one result.
                cloudApi.speechDiscern(info.getFilePath(), param.getLanguage(), new HttpRequestCallback<CloudRecognitionApi.FileResult>() {
                    @Override
                    public void onResult(CloudRecognitionApi.FileResult result) {
                        info.setText(result.getText());
                        info.setUrl(result.getUrl());
                        postFinish(info, callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        postError(ErrorCode.RtvRespResultType_VoiceRecognitionFailed, "recognition fail : " + e.getMessage(), param, callback);
                    }
                });
                break;
            default:
                // Modes other than 2 and 3 finish with path, duration, ext1 and any gender only.
                postFinish(info, callback);
                break;
        }
    }

    private void postFinish(final VoiceFileInfo info, final RecordCallback callback) {
        // Posted to the main thread like every other callback; with a null callback the result is
        // dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish(info);
                }
            }
        });
    }

    private void postError(final int code, final String msg, final RecordParam param, final RecordCallback callback) {
        // The param goes back with the error so the caller can tell which recording failed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code, msg, param);
                }
            }
        });
    }
}
