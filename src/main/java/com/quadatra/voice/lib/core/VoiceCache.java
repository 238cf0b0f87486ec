package com.quadatra.voice.lib.core;

/**
 * Keeps the voice files the SDK recorded or downloaded, under a root directory.
 */
public interface VoiceCache {

    /**
     * The directory the cache lives in; set before init.
     */
    void setRootDir(String rootDir);

    void init();

    /**
     * Adds a voice file to the cache; the oldest files go when the cache is full.
     */
    void addVoiceFile(String filePath);

    /**
     * The directory downloaded voice files are saved in.
     */
    String getCachePath();
}
