package com.lib.commonlib.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the asset file named asset to path, replacing what is there. Returns false (and
     * logs) when the asset cannot be read or the file cannot be written.
     */
    public static boolean copyFilesFassets(Context context, String asset, String path) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(asset);
            out = new FileOutputStream(new File(path));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            MLog.e("copy asset " + asset + " to " + path + " fail", e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes the file at path; a null path (nothing was created) does nothing.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).delete();
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
