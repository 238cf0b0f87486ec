/*
 * Receives data from a player; the type code tells what kind of object the data argument holds.
 */
package com.norletix.audio.music;

public interface MusicDataCallback {
    int TYPE_BYTE_ARRAY = 1;    // byte[]
    int TYPE_SHORT_ARRAY = 2;   // short[]
    int TYPE_AUDIO_PATH = 3;    // String 音乐文件的全路径
    int TYPE_BYTE_AUDIO_DATA = 4;

    void onData(int type, Object data);
}
