/*
 * Downloads a remote audio file into the app's files directory and then runs the inherited file
 * recognition on the local copy. execute calls download, which works synchronously on the calling
 * thread and reports through an HttpRequestCallback. On success the callback stores the local path
 * and calls the parent's execute. On failure it posts an ERROR_DOWNLOAD_FAIL error to the
 * recognition callback. The local path is kept in the shared filePath field so that onStop can
 * delete the copy.
 */
package com.quadatra.speech.recognition.task;

import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetFileRecognitionTask extends FileRecognitionTask {

    protected String url;

    public NetFileRecognitionTask(String url) {
        this.url = url;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // filePath is the local copy, set once the download starts writing it, so stopping removes
        // the downloaded file, whole or partial.
        FileUtil.delete(filePath);
    }

    @Override
    protected void execute() {
        download(new HttpRequestCallback<String>() {
            @Override
            public void onResult(String result) {
                MLog.i("down success :" + result);
                filePath = result;
                // The file has been flushed by now, but the output stream and connection stay open
                // while this runs; they are closed only after it returns.
                NetFileRecognitionTask.super.execute();
            }

            @Override
            public void onError(Exception e) {
                MLog.e("error ", e);
                // This goes through the inherited three-argument callbackError, which posts the
                // error to the main thread, not the private two-argument overload below.
                callbackError(RecognitionConstants.ERROR_DOWNLOAD_FAIL, "downfail error ：" + e.getMessage(), recognitionCallback);
            }
        });
    }

    private void download(HttpRequestCallback<String> httpRequestCallback) {
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        //通过http请求获取远程资源
        String fileName = url.substring(url.lastIndexOf("/"));
        // This local variable shadows the field, and the field is assigned only once the output
        // stream has been opened.
        String filePath = CommonLib.getInstance().getContext().getFilesDir().getPath()+ fileName;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            //设置超时间为5秒
            conn.setReadTimeout(5 * 1000);
            conn.setDoInput(true);
            //设置请求类型为Get类型
            conn.setRequestMethod("GET");
            //连接网络
            conn.connect();
            //判断请求Url是否成功
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Nothing is written for a reply other than 200; the failure reaches execute's
                // onError like any other download error.
                callbackError(new Exception("response code : " + conn.getResponseCode()), httpRequestCallback);
                return;
            }
            InputStream in = conn.getInputStream();

            //下载音频文件路径
            fos = new FileOutputStream(new File(filePath));
            // Kept once the copy exists, so onStop also deletes one that a failed read left partial.
            this.filePath = filePath;
            byte[] buffer = new byte[1024];
            int len = 0;
            // Bytes are copied in chunks of up to 1024 until read returns -1 at the end of the
            // stream.
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            callbackResult(filePath, httpRequestCallback);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callbackError(e, httpRequestCallback);
        } catch (IOException e) {
            e.printStackTrace();
            callbackError(e, httpRequestCallback);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Both helpers do nothing when given a null callback.
     */
    private <T> void callbackResult(T result, HttpRequestCallback<T> httpRequestCallback) {
        if (httpRequestCallback != null) {
            httpRequestCallback.onResult(result);
        }
    }

    private void callbackError(Exception e, HttpRequestCallback httpRequestCallback) {
        if (httpRequestCallback != null) {
            httpRequestCallback.onError(e);
        }
    }
}
