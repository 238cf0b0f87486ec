/*
 * Streams recorded audio bytes into one file. Call enable(true) and setFilePath before open, then
 * use either write overload until close. The enable flag is volatile and is checked on each write,
 * so clearing it from another thread stops further writes but leaves the file open until close.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioStrorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the recording to filePath. Open and write failures go to the error callback as error 3;
 * while disabled or not open, writes are dropped.
 */
public class AudioStrorageImpl implements IAudioStrorage {

    private volatile boolean enable = false;

    private String filePath;

    private FileOutputStream outputStream;

    private AudioErrorCallback audioErrorCallback;

    @Override
    public void enable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void open() {
        if (!enable) {
            return;
        }
        // An open file is closed first, so each open starts a new file.
        close();
        try {
            // FileOutputStream truncates any existing file at filePath. A null path throws into
            // the catch and leaves outputStream null, so later writes are skipped.
            outputStream = new FileOutputStream(filePath);
        } catch (Exception e) {
            MLog.e("open file error : " + filePath, e);
            onError("open file error : " + filePath);
        }
    }

    @Override
    public void write(byte[] data) {
        if (enable && outputStream != null) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                MLog.e("write file error", e);
                onError("write file error : " + filePath);
            }
        }
    }

    @Override
    public void write(ByteBuffer data) {
        if (enable && outputStream != null) {
            try {
                // The channel consumes the buffer up to its limit.
                while (data.hasRemaining()) {
                    // The channel writes at the stream's current file position, so byte[] and
                    // ByteBuffer writes stay in call order.
                    outputStream.getChannel().write(data);
                }
            } catch (IOException e) {
                MLog.e("write file error", e);
                onError("write file error : " + filePath);
            }
        }
    }

    @Override
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                MLog.e("close file error", e);
            }
            // Cleared even when close throws, so writes stop and the next open starts clean.
            outputStream = null;
        }
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }

    /**
     * Without a callback, failures are only logged.
     */
    private void onError(String info) {
        if (audioErrorCallback != null) {
            audioErrorCallback.onError(3, info);
        }
    }
}
