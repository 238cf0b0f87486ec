package com.norletix.audio.interfaces;

import java.nio.ByteBuffer;

/**
 * Writes recorded audio to a file. Nothing is written unless enabled.
 */
public interface IAudioStrorage {

    void enable(boolean enable);

    void setFilePath(String filePath);

    void open();

    void write(byte[] data);

    /**
     * Writes the bytes between the buffer's position and limit and leaves the position at the limit.
     */
    void write(ByteBuffer data);

    void close();

    void setAudioErrorCallback(AudioErrorCallback audioErrorCallback);
}
