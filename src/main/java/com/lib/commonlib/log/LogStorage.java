/*
 * Mirrors MLog lines into a file named by tag and day, using one single-thread executor. start
 * opens the file and registers with MLog, write queues each formatted line, and stop unregisters
 * and queues the close. The executor runs tasks in the order they are submitted, so the open comes
 * before any line and the close comes after every line queued earlier. Context and tag must be set
 * before start. The day in the file name is fixed at start, so a storage left running past
 * midnight keeps writing to the earlier day's file.
 */
package com.lib.commonlib.log;

import android.content.Context;

import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * While started, appends the MLog lines logged under its tag to a file in
 * files/&lt;logFilePath&gt;/ of the app, one file per tag and day. Lines are written on a
 * thread of their own.
 */
public class LogStorage {

    private Context context;
    private String logFilePath = "Log";
    private String logTag;
    private ExecutorService writerThread;
    private Writer writer;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public synchronized void start() {
        // A second start while running is ignored, so each storage has at most one executor and
        // one writer.
        if (writerThread != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), logFilePath);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        final File file = new File(dir, logTag + "_" + day + ".log");
        writerThread = Executors.newSingleThreadExecutor();
        writerThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Append mode means a restart on the same day adds to the existing file. If
                    // opening fails, writer stays null and every queued line is dropped.
                    writer = new FileWriter(file, true);
                } catch (IOException e) {
                    MLog.e("open log file fail : " + file, e);
                }
            }
        });
        MLog.addStorage(this);
    }

    public synchronized void stop() {
        if (writerThread == null) {
            return;
        }
        // Unregistered before the close is queued; a write that still arrives afterwards finds
        // writerThread null and returns.
        MLog.removeStorage(this);
        writerThread.execute(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    writer = null;
                }
            }
        });
        // shutdown still runs the writes and the close that are already queued before the thread
        // ends.
        writerThread.shutdown();
        writerThread = null;
    }

    /**
     * Called by MLog for every line; keeps only the lines under this storage's tag.
     */
    public synchronized void write(String level, String tag, String msg) {
        // A null logTag keeps lines of every tag.
        if (writerThread == null || (logTag != null && !logTag.equals(tag))) {
            return;
        }
        // The timestamp is taken on the caller's thread, so it records when the line was logged,
        // not when it reached the file.
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + tag + ": " + msg + "\n";
        writerThread.execute(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    try {
                        writer.write(line);
                        // Flushing each line keeps the file current even if the process dies
                        // before stop.
                        writer.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
