/*
 * Runs one gender recognition at a time on a single worker thread and reports the service's own
 * errors on the main thread. startGenderRecongnition accepts a request only when no earlier Future
 * is still running. It picks a recording, local-file or URL task from the request type and submits
 * it. stopGenderRecongnition detaches that task's callback and cancels its Future with
 * interruption. The last accepted request, the current task and curFuture are shared by start,
 * stop and callbackError.
 */
package com.quadatra.speech.recognition.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.interfaces.SpeechRecognitionService;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.quadatra.speech.recognition.task.FileRecognitionTask;
import com.quadatra.speech.recognition.task.NetFileRecognitionTask;
import com.quadatra.speech.recognition.task.RecognitionBaseTask;
import com.quadatra.speech.recognition.task.RecordRecognitonTask;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SpeechRecognitionServiceImpl implements SpeechRecognitionService {

    /**
     * Holds the file or URL task so that stop can detach its callback; it is null when idle or
     * after stop.
     */
    private RecognitionBaseTask recognitionBaseTask;
    /**
     * Holds the recording task, kept apart from recognitionBaseTask; stop clears it the same way.
     */
    private RecordRecognitonTask recognitionTask;
    /**
     * Future of the submitted task; when it is null or done, a new request may start.
     */
    private Future<?> curFuture;
    private ExecutorService executorService;
    /**
     * Last request passed to start, stored even when it is then rejected for a missing permission
     * or path; stop reads its type to choose which task field to clear.
     */
    private RecongnitionParam recongnitionParam;
    private Handler handler;

    /**
     * The single-thread executor runs submitted work one item at a time, in submission order. The
     * main-looper handler makes error callbacks arrive on the UI thread.
     */
    public SpeechRecognitionServiceImpl() {
        executorService = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void init(Context applicationContext, SpeechParams speechParams) {
        // The model copy goes through the same executor, so a recognition task submitted after
        // init starts only once model.dat is in the files directory. Neither argument is read; the
        // context comes from CommonLib.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                String modelName = "model.dat";
                String modelPath = CommonLib.getInstance().getContext().getFilesDir().getPath() + "/" + modelName;
                FileUtil.copyFilesFassets(CommonLib.getInstance().getContext(), modelName, modelPath);
            }
        });
    }

    @Override
    public void release() {
        // Stopping first cancels any running task; clearing the handler then drops error callbacks
        // that were posted but not yet delivered.
        stopGenderRecongnition();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void startGenderRecongnition(RecongnitionParam recongnitionParam, RecognitionCallback callback) {
        // A Future that is still running makes the request fail with ERROR_IS_RECOGNIZING. Stop
        // sets the field to null, so the next request is accepted at once.
        if (curFuture == null || curFuture.isDone()) {
            // Stored before the type is checked, so an error for this request carries its ext, and
            // a later stop uses its type.
            this.recongnitionParam = recongnitionParam;
            switch (recongnitionParam.getRecognitionType()) {
                case RecognitionConstants.RecognitionType_record:
                    if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                        recognitionTask = new RecordRecognitonTask(recongnitionParam, callback);
                        curFuture = executorService.submit(recognitionTask);
                    } else {
                        MLog.i("had not recrord aduio permission,please request first");
                        callbackError(RecognitionConstants.ERROR_HAVE_NOT_RECORD_PERMISSION, "had not recrord aduio permission,please request first", callback);
                    }
                    break;
                case RecognitionConstants.RecognitionType_file:
                    // Only emptiness is checked here. For a local file,
                    // FileRecognitionTask.execute checks that the file exists.
                    if (!TextUtils.isEmpty(recongnitionParam.getFilePath())) {
                        recognitionBaseTask = new FileRecognitionTask(recongnitionParam.getFilePath());
                        recognitionBaseTask.setRecognitionCallback(callback);
                        recognitionBaseTask.setRecongnitionParam(recongnitionParam);
                        curFuture = executorService.submit(recognitionBaseTask);
                    } else {
                        MLog.i("filePath is empty");
                        callbackError(RecognitionConstants.ERROR_FILE_NOT_EXIST, "filePath is empty", callback);
                    }
                    break;
                case RecognitionConstants.RecognitionType_url:
                    // URL requests take the address from getFilePath and use the same
                    // ERROR_FILE_NOT_EXIST code when it is empty.
                    if (!TextUtils.isEmpty(recongnitionParam.getFilePath())) {
                        recognitionBaseTask = new NetFileRecognitionTask(recongnitionParam.getFilePath());
                        recognitionBaseTask.setRecognitionCallback(callback);
                        recognitionBaseTask.setRecongnitionParam(recongnitionParam);
                        curFuture = executorService.submit(recognitionBaseTask);
                    } else {
                        MLog.i("url is empty");
                        callbackError(RecognitionConstants.ERROR_FILE_NOT_EXIST, "url is empty", callback);
                    }
                    break;
                default:
                    MLog.i("unkown recognition type");
                    callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, "unkown recognition type", callback);
                    break;
            }

        } else {
            MLog.i("recognition is running");
            callbackError(RecognitionConstants.ERROR_IS_RECOGNIZING, "recognition is running,please call  stopGenderRecongnition first", callback);
        }
    }

    /**
     * Posts the error to the main thread, and a null callback makes the post do nothing. ext is
     * read from recongnitionParam as it stands when the runnable runs, not when it is posted.
     */
    private void callbackError(final int errorCode, final String errorInfo, final RecognitionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    RecognitionError recognitionError = new RecognitionError();
                    recognitionError.setErrorCode(errorCode);
                    recognitionError.setErrorInfo(errorInfo);
                    if (recongnitionParam != null) {
                        recognitionError.setExt(recongnitionParam.getExt());
                    }
                    callback.onError(recognitionError);
                }
            }
        });

    }

    /**
     * Can be called with nothing running, because each step is guarded by a null check.
     */
    @Override
    public void stopGenderRecongnition() {
        MLog.i("stopGenderRecongnition start");
        if (recongnitionParam != null) {
            switch (recongnitionParam.getRecognitionType()) {
                case RecognitionConstants.RecognitionType_record:
                    if (recognitionTask != null) {
                        // The callback is cleared on the task object itself, since cancelling the
                        // Future only interrupts the worker thread.
                        recognitionTask.setRecognitionCallback(null);
                        recognitionTask = null;
                    }
                    break;
                case RecognitionConstants.RecognitionType_file:
                case RecognitionConstants.RecognitionType_url:
                    if (recognitionBaseTask != null) {
                        recognitionBaseTask.setRecognitionCallback(null);
                        recognitionBaseTask = null;
                    }
                    break;
            }
        }
        if (curFuture != null) {
            // cancel(true) interrupts the worker thread. FileRecognitionTask.decode checks that
            // flag at the top of each round and then releases its codec.
            curFuture.cancel(true);
            curFuture = null;
        }
        MLog.i("stopGenderRecongnition finish");
    }
}
