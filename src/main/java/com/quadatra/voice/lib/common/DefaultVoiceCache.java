package com.quadatra.voice.lib.common;

import com.lib.commonlib.utils.MLog;
import com.quadatra.voice.lib.core.VoiceCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Downloaded files go to the "voice" directory under the root. Every file added is kept in the
 * order added; past MAX_FILES the oldest is deleted.
 */
public class DefaultVoiceCache implements VoiceCache {

    private static final int MAX_FILES = 100;

    private String rootDir;
    private String cachePath;
    private final LinkedHashSet<String> files = new LinkedHashSet<>();

    @Override
    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Creates the cache directory and takes in the files a previous run left there, oldest first.
     */
    @Override
    public synchronized void init() {
        File dir = new File(rootDir, "voice");
        if (!dir.exists() && !dir.mkdirs()) {
            MLog.e("create voice cache dir fail : " + dir.getPath());
        }
        cachePath = dir.getPath();
        File[] existing = dir.listFiles();
        if (existing != null) {
            List<File> list = new ArrayList<>(Arrays.asList(existing));
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : list) {
                if (file.isFile()) {
                    addVoiceFile(file.getPath());
                }
            }
        }
    }

    @Override
    public synchronized void addVoiceFile(String filePath) {
        // Adding a file again moves it to the newest place.
        files.remove(filePath);
        files.add(filePath);
        while (files.size() > MAX_FILES) {
            String oldest = files.iterator().next();
            files.remove(oldest);
            MLog.i("voice cache full, delete : " + oldest);
            new File(oldest).delete();
        }
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }
}
