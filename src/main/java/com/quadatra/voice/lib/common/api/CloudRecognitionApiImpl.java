/*
 * Builds one OkHttp request per call and enqueues it, so results arrive later through the given
 * HttpRequestCallback. downloadFile streams the body into the local file, while uploadFile and
 * speechDiscern both go through postFile and differ only in service URL and extra query. Once
 * enqueued, a request ends in one onResult or one onError call.
 */
package com.quadatra.voice.lib.common.api;

import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.quadatra.voice.lib.config.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the file service at ConfigManager's upload and speech-discern URLs. Files go up as the
 * raw request body with their name in the fileName query parameter (recognition adds the
 * language parameter), and the service answers JSON. Every call is asynchronous.
 */
public class CloudRecognitionApiImpl implements CloudRecognitionApi {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private OkHttpClientImpl httpClient = new OkHttpClientImpl();

    @Override
    public void downloadFile(final String url, final String localPath, final HttpRequestCallback<String> callback) {
        Request request;
        try {
            // Building fails right away for a malformed URL; that case is reported through the
            // same callback and nothing is enqueued.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            // not an http or https URL
            callback.onError(e);
            return;
        }
        httpClient.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MLog.e("download fail : " + url, e);
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                IOException error = null;
                try {
                    // Any status outside 200 to 299, such as 404, becomes an IOException and no
                    // file is written.
                    if (!response.isSuccessful()) {
                        error = new IOException("download fail, http code " + response.code() + " : " + url);
                    } else {
                        saveTo(response.body().byteStream(), new File(localPath));
                    }
                } catch (IOException e) {
                    error = e;
                    // a partly written file must not be taken for the voice file later
                    new File(localPath).delete();
                } finally {
                    // Closing the response also closes the body stream saveTo read from, which
                    // saveTo itself leaves open.
                    response.close();
                }
                // The callback runs only after the response is closed, so a slow callback holds no
                // connection.
                if (error != null) {
                    MLog.e("download fail : " + url, error);
                    callback.onError(error);
                } else {
                    callback.onResult(localPath);
                }
            }
        });
    }

    @Override
    public void uploadFile(String filePath, HttpRequestCallback<FileResult> callback) {
        // An empty query leaves the URL ending at the encoded file name.
        postFile(ConfigManager.getInstance().getUploadFileUrl(), filePath, "", callback);
    }

    @Override
    public void speechDiscern(String filePath, int language, HttpRequestCallback<FileResult> callback) {
        // With language 2 and a file a.amr, the URL becomes the discern URL followed by
        // ?fileName=a.amr&language=2.
        postFile(ConfigManager.getInstance().getSpeechDiscernUrl(), filePath, "&language=" + language, callback);
    }

    /**
     * onResult gets only an answer with result 0; an HTTP error, an unreadable answer or another
     * result goes to onError. query is appended to the fileName parameter.
     */
    private void postFile(final String serviceUrl, String filePath, String query, final HttpRequestCallback<FileResult> callback) {
        // Only the last path element is sent as the name; the directories stay local.
        File file = new File(filePath);
        Request request;
        try {
            // URLEncoder writes a space as a plus sign, so a file named my voice.amr is sent as
            // fileName=my+voice.amr.
            request = new Request.Builder()
                    .url(serviceUrl + "?fileName=" + URLEncoder.encode(file.getName(), "UTF-8") + query)
                    .post(RequestBody.create(OCTET_STREAM, file))
                    .build();
        } catch (UnsupportedEncodingException e) {
            // The JDK always supports UTF-8, so this branch exists for the checked exception and
            // is not expected to run.
            callback.onError(e);
            return;
        }
        httpClient.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MLog.e("post file fail : " + serviceUrl, e);
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                FileResult result = null;
                Exception error = null;
                try {
                    if (!response.isSuccessful()) {
                        error = new IOException("http code " + response.code() + " : " + serviceUrl);
                    } else {
                        String body = response.body().string();
                        MLog.i("file service answer : " + body);
                        // Whether the parser returns null or throws on a bad body, the answer ends
                        // in onError through the null check or the catch below.
                        result = DataJsonTranslation.jsonToObject(body, FileResult.class);
                        if (result == null) {
                            error = new IOException("unreadable answer : " + body);
                        } else if (result.getResult() != 0) {
                            // A well-formed answer with a nonzero result, for example 3, is still
                            // a failure and carries the service's message.
                            error = new IOException("result " + result.getResult() + " : " + result.getMsg());
                        }
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    response.close();
                }
                if (error != null) {
                    MLog.e("post file fail : " + serviceUrl, error);
                    callback.onError(error);
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    private static void saveTo(InputStream in, File file) throws IOException {
        // If the directories cannot be made, opening the stream throws FileNotFoundException, an
        // IOException the caller reports.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at the end of the body, so the loop copies it in chunks of up
            // to 4096 bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            // Closed in finally so a failed read or write still releases the file handle before
            // the caller deletes the partial file.
            out.close();
        }
    }
}
