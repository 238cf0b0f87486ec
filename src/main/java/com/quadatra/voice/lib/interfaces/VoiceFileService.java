package com.quadatra.voice.lib.interfaces;

/**
 * Records voice files and plays them, from a local path or from a URL.
 */
public interface VoiceFileService extends VoiceRecordService, VoicePlayService {

    /**
     * Plays the file at url, downloading it first unless it is cached.
     */
    void startPlayVoiceByUrl(String url, String fileMd5, PlayCallback playCallback);
}
